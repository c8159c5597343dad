/*
 * Drives the metadata editor with a real MP3 resource and an 8×8 PNG cover, then reads the saved
 * file back with jaudiotagger to check the title, artist, album and artwork. A second test shows
 * that a file that cannot be parsed as MP3 keeps its bytes and records no history row.
 */
package com.example.audiocover

import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.jaudiotagger.audio.AudioFileIO
import org.jaudiotagger.tag.FieldKey
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp")
class MetadataScreenTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Before
    fun openMetadata() {
        compose.click("Metadata")
    }

    /**
     * Only the title is typed here, so any artist, album or cover must be set before calling this.
     */
    private fun save(file: File, title: String) {
        compose.pick("Tap to select an MP3 file", Uri.fromFile(file))
        compose.onNodeWithText("Title").performTextInput(title)
        compose.click("Save tags")
        // The wait ends once the "Saving tags…" progress text has gone.
        compose.await { !compose.shows("Saving") }
    }

    @Test
    fun saveWritesTitleArtistAlbumAndCoverIntoTheMp3() {
        val song = File(app.cacheDir, "song.mp3")
        // The resource is copied into the cache so that the app writes to a scratch file.
        song.writeBytes(javaClass.getResourceAsStream("/tiny.mp3")!!.readBytes())
        val cover = File(app.cacheDir, "cover.png")
        cover.outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        compose.onNodeWithText("Artist").performTextInput("The Banks")
        compose.onNodeWithText("Album").performTextInput("Low Tide")
        compose.pick("Tap to select a cover image (optional)", Uri.fromFile(cover))
        save(song, "Night Drive")

        compose.await { historyRows().isNotEmpty() }
        // The history row names the file as "Tagged_" plus its name, with ID3-Edit as the codec.
        assertEquals(listOf("Tagged_song.mp3|ID3-Edit|COMPLETED"), historyRows())
        val tag = AudioFileIO.read(song).tag
        assertEquals(listOf("Night Drive", "The Banks", "Low Tide"), listOf(FieldKey.TITLE, FieldKey.ARTIST, FieldKey.ALBUM).map { tag.getFirst(it) })
        // The artwork must be stored byte for byte as the picked PNG, not re-encoded.
        assertArrayEquals(cover.readBytes(), tag.firstArtwork.binaryData)
    }

    @Test
    fun fileThatIsNotAnMp3IsLeftAsItWasWithNoRow() {
        val notes = File(app.cacheDir, "notes.mp3").apply { writeText("not audio at all") }
        save(notes, "Ignored")
        // A file that cannot be parsed keeps its original text, and no row is recorded.
        assertEquals("not audio at all", notes.readText())
        assertEquals(emptyList<String>(), historyRows())
    }
}
