/*
 * Drives the converter screen end to end through the Robolectric media shadows. Each job is
 * clicked, its started service is run by hand, and then the test waits for the progress text to
 * vanish. The files written to the app's external Music or Pictures folder are decoded, and the
 * history table is checked for the rows the jobs recorded.
 */
package com.example.audiocover

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaFormat
import android.net.Uri
import android.os.Environment
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.assertIsDisplayed
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp")
class ConverterScreenTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Before
    fun openConverter() {
        compose.click("Converter")
    }

    /**
     * The click only asks for the service, so "Processing: 0%" must already be on screen before
     * runStartedService runs the job. The wait then ends once no progress text remains.
     */
    private fun runJob(button: String) {
        compose.click(button)
        assertTrue(compose.shows("Processing: 0%"))
        runStartedService()
        compose.await { !compose.shows("Processing") }
    }

    @Test
    fun audioConvertsToResampledMonoWavThenM4aWithProgressForEachJob() {
        // One second of 8000 Hz stereo ramps: left 2i, right 2i + 2000, so the mono mix is 2i + 1000.
        val input = Uri.fromFile(File(app.cacheDir, "stereo.raw"))
        registerPcm(input, 8000, 2, ShortArray(16000) { (it / 2 * 2 + it % 2 * 2000).toShort() })
        compose.pick("Tap to select audio file", input)
        compose.onNodeWithText("stereo.raw").assertIsDisplayed()
        compose.click("22050 Hz")
        compose.click("Mono")
        runJob("Convert Audio")

        // Mono 16-bit output at 22050 Hz for one second gives 22050 × 2 = 44100 data bytes. The
        // RIFF size is that plus 36, and the fields at offsets 22, 24 and 40 are the channel
        // count, the sample rate and the data size.
        val wav = outputs(Environment.DIRECTORY_MUSIC, "wav").single().readBytes()
        val header = ByteBuffer.wrap(wav, 0, 44).order(ByteOrder.LITTLE_ENDIAN)
        assertEquals("RIFF", String(wav, 0, 4))
        assertEquals(36 + 44100, header.getInt(4))
        assertEquals(1, header.getShort(22).toInt())
        assertEquals(22050, header.getInt(24))
        assertEquals(44100, header.getInt(40))
        // Output frame k sits at input frame p = 8000k / 22050: linearly 2p + 1000, the last frame held.
        val expected = ShortArray(22050) { (minOf(16000L * it / 22050, 15998L) + 1000).toShort() }
        assertArrayEquals(pcmBytes(expected), wav.copyOfRange(44, wav.size))
        // single() also proves that one job wrote exactly one row.
        assertTrue(historyRows().single().endsWith("|WAV|COMPLETED"))

        // A second job shows its own progress, which clears again, and records its own row.
        compose.click("M4A")
        // The encoder passes the PCM through, so the M4A's length equals the WAV's 44100 data
        // bytes.
        runJob("Convert Audio")
        // Robolectric's encoder and muxer pass the PCM through unchanged.
        assertEquals(44100L, outputs(Environment.DIRECTORY_MUSIC, "m4a").single().length())
        // Rows come newest first, and substringAfter drops the generated input name so that only
        // codec and status are compared.
        assertEquals(listOf("M4A|COMPLETED", "WAV|COMPLETED"), historyRows().map { it.substringAfter('|') })
    }

    @Test
    fun inputWithoutAudioTrackFailsAndClearsProgress() {
        // No track is registered for this file, so the extractor finds no audio and the job must
        // fail.
        compose.pick("Tap to select audio file", Uri.fromFile(File(app.cacheDir, "silent.bin")))
        runJob("Convert Audio")
        assertEquals(listOf("silent.bin|WAV|FAILED"), historyRows())
        // A failed job leaves no WAV behind.
        assertTrue(outputs(Environment.DIRECTORY_MUSIC, "wav").isEmpty())
    }

    @Test
    fun extractAudioWritesOnlyTheAudioTrackToM4a() {
        val input = Uri.fromFile(File(app.cacheDir, "clip.mp4"))
        val source = DataSource.toDataSource(app, input)
        // The video track is filled with 7s. If the output matches the audio bytes exactly, no
        // video data leaked into it.
        ShadowMediaExtractor.addTrack(source, MediaFormat.createVideoFormat("video/avc", 64, 48), ByteArray(900) { 7 })
        val audio = ByteArray(700) { it.toByte() }
        ShadowMediaExtractor.addTrack(source, MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 2), audio)
        compose.pick("Tap to select video file", input)
        compose.click("Extract audio only")
        runJob("Convert Video")
        assertArrayEquals(audio, outputs(Environment.DIRECTORY_MUSIC, "m4a").single().readBytes())
        assertTrue(historyRows().single().endsWith("|AUDIO-EXTRACT|COMPLETED"))
    }

    @Test
    fun imageConvertsToJpegAndShowsInHistory() {
        val png = File(app.cacheDir, "pic.png")
        png.outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        compose.pick("Tap to select image file", Uri.fromFile(png))
        compose.click("Convert Image")
        // No service is run here, so the wait relies on the image job finishing and recording its
        // row without one.
        compose.await { historyRows().isNotEmpty() && !compose.shows("Processing") }

        val jpg = outputs(Environment.DIRECTORY_PICTURES, "jpg").single()
        // A JPEG starts with the bytes FF D8. Read as a little-endian short and masked to 16 bits,
        // they give 0xD8FF.
        assertEquals(0xD8FF, ByteBuffer.wrap(jpg.readBytes()).order(ByteOrder.LITTLE_ENDIAN).getShort().toInt() and 0xFFFF)
        val decoded = BitmapFactory.decodeFile(jpg.path)
        assertEquals(40 to 30, decoded.width to decoded.height)
        compose.click("Dashboard")
        // The dashboard lists the output file's name, with codec and status on a second line.
        compose.onNodeWithText("${jpg.name}").assertIsDisplayed()
        compose.onNodeWithText("JPG · COMPLETED").assertIsDisplayed()
    }
}
