/*
 * Drives the trimmer screen. The first test sets the range slider's two thumbs by semantics and
 * checks that the WAV it writes holds exactly the chosen frames. The second renders the screen
 * natively and compares the bar pixels in the two halves of the waveform band to show that the
 * bars follow the file's loudness.
 */
package com.example.audiocover

import android.net.Uri
import android.os.Environment
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.graphics.toPixelMap
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp")
class TrimmerScreenTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun trimWritesExactlyTheChosenSpanToWav() {
        // One second of 8000 Hz mono; 0.25..0.75 of it is frames 2000 until 6000.
        val samples = ShortArray(8000) { (it - 4000).toShort() }
        val input = Uri.fromFile(File(app.cacheDir, "ramp.raw"))
        registerPcm(input, 8000, 1, samples)
        compose.click("Trimmer")
        compose.pick("Tap to select audio file to trim", input)
        // SetProgress takes a fraction of the slider's range, so 0.25 of one second is 0.25 s,
        // which is frame 2000.
        compose.onNodeWithContentDescription("Range start", useUnmergedTree = true)
            .performSemanticsAction(SemanticsActions.SetProgress) { it(0.25f) }
        compose.onNodeWithContentDescription("Range end", useUnmergedTree = true)
            .performSemanticsAction(SemanticsActions.SetProgress) { it(0.75f) }
        compose.click("Trim and Save Now")
        runStartedService()
        // The test waits for the history row instead of the progress text.
        compose.await { historyRows().isNotEmpty() }

        val output = outputs(Environment.DIRECTORY_MUSIC, "wav").single()
        assertEquals(listOf("${output.name}|WAV|COMPLETED"), historyRows())
        val wav = output.readBytes()
        val header = ByteBuffer.wrap(wav, 0, 44).order(ByteOrder.LITTLE_ENDIAN)
        assertEquals(8000, header.getInt(24))
        assertEquals(1, header.getShort(22).toInt())
        // The 4000 mono 16-bit frames give 8000 data bytes.
        assertEquals(8000, header.getInt(40))
        // copyOfRange is end-exclusive, so frames 2000 through 5999 must be kept exactly.
        assertArrayEquals(pcmBytes(samples.copyOfRange(2000, 6000)), wav.copyOfRange(44, wav.size))
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun waveformBarsFollowTheFilesAmplitudes() {
        // Loud first half, silent second half: the right half's bars shrink to their floor. The
        // first eighth of each 256-sample codec buffer is silent too, so each bar must look past it.
        val input = Uri.fromFile(File(app.cacheDir, "half.raw"))
        // Samples 0 to 8191 are loud except for the first 32 of every 256, and all later samples
        // are zero.
        registerPcm(input, 8000, 1, ShortArray(16384) { if (it < 8192 && it % 256 >= 32) 20000 else 0 })
        compose.click("Trimmer")
        compose.pick("Tap to select audio file to trim", input)
        // The waveform loads in the background; until then the bars are random placeholders.
        compose.await {
            // The waveform band lies between the picker card's bottom edge and the top of the
            // label below it.
            val top = compose.onNodeWithText("Tap to select audio file to trim").fetchSemanticsNode().boundsInRoot.bottom.toInt()
            val bottom = compose.onNodeWithText("Trim Interval Setting").fetchSemanticsNode().boundsInRoot.top.toInt()
            val pixels = compose.onRoot().captureToImage().toPixelMap()
            // Counts the pixels in the band that have strong red and little blue.
            fun barPixels(xs: IntRange) = xs.sumOf { x -> (top until bottom).count { y -> pixels[x, y].let { it.red > 0.4f && it.blue < 0.2f } } }
            val right = barPixels(pixels.width / 2 until pixels.width)
            // Bars keep a floor, so the right half must still draw some pixels, while the loud
            // left half must draw more than five times as many.
            right > 0 && barPixels(0 until pixels.width / 2) > 5 * right
        }
    }
}
