/*
 * Shared helpers for the screen tests. They register PCM with the media shadows, click and answer
 * pickers, run the service the app started, poll the UI while idling the main looper, and read
 * results from the app's history database and output folders. pick, await and shows work on the
 * same compose rule as the tests.
 */
package com.example.audiocover

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import com.example.audiocover.data.service.AudioProcessingService
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource

typealias AppRule = AndroidComposeTestRule<*, MainActivity>

val app: Application get() = ApplicationProvider.getApplicationContext()

/**
 * Each sample takes two little-endian bytes, so 1000 is written as E8 03.
 */
fun pcmBytes(samples: ShortArray): ByteArray =
    ByteBuffer.allocate(samples.size * 2).order(ByteOrder.LITTLE_ENDIAN).apply { asShortBuffer().put(samples) }.array()

/** Registers a 16-bit PCM track (and its duration) for the extractor and retriever shadows. */
fun registerPcm(uri: Uri, rate: Int, channels: Int, samples: ShortArray) {
    val source = DataSource.toDataSource(app, uri)
    ShadowMediaExtractor.addTrack(source, MediaFormat.createAudioFormat("audio/raw", rate, channels), pcmBytes(samples))
    // Duration is frames over rate. For example, 16000 stereo samples at 8000 Hz are 8000 frames,
    // which is 1000 ms.
    val durationMs = samples.size / channels * 1000L / rate
    ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, durationMs.toString())
}

// Scrolls to the node first where it sits in a scrolling column (the bottom bar does not).
fun AppRule.click(text: String): SemanticsNodeInteraction =
    onNodeWithText(text).apply { runCatching { performScrollTo() } }.performClick()

/** Clicks [picker], then answers the picker it opened with [uri]. */
fun AppRule.pick(picker: String, uri: Uri) {
    click(picker)
    // The result is sent to the intent that this click started. If the click started no activity,
    // there is no request to answer.
    val request = shadowOf(activity).nextStartedActivityForResult
    shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
    waitForIdle()
}

/** Runs the service the app asked to start, as the OS would. */
fun runStartedService() {
    val intent = shadowOf(app).nextStartedService
    // The service is created and given one start command on the test thread, with flags 0 and
    // start id 1.
    Robolectric.buildService(AudioProcessingService::class.java, intent).create().startCommand(0, 1)
}

/**
 * The condition is polled for up to 10 seconds. Each poll first idles the main looper so that
 * posted work and flow updates run.
 */
fun AppRule.await(condition: () -> Boolean) = waitUntil(10_000) {
    shadowOf(Looper.getMainLooper()).idle()
    condition()
}

/**
 * Matching by substring lets "Processing" match "Processing: 0%" or any other percentage.
 */
fun AppRule.shows(text: String) = onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

/** The history rows as "inputName|targetCodec|status", newest first, from the app's database file. */
fun historyRows(): List<String> {
    val path = app.getDatabasePath("audiocover_db")
    // The database file is created only once something is written, so a missing file means no
    // rows.
    if (!path.exists()) return emptyList()
    // The read-only connection sorts rows by timestamp, newest first.
    SQLiteDatabase.openDatabase(path.path, null, SQLiteDatabase.OPEN_READONLY).use { db ->
        db.rawQuery("SELECT inputName, targetCodec, status FROM conversion_history ORDER BY timestamp DESC", null).use { c ->
            return List(c.count) { c.moveToPosition(it); "${c.getString(0)}|${c.getString(1)}|${c.getString(2)}" }
        }
    }
}

/**
 * Files are filtered by extension in the app's external folder of the given type. The !! throws if
 * that folder or its listing is unavailable.
 */
fun outputs(dir: String, extension: String): List<File> =
    app.getExternalFilesDir(dir)!!.listFiles()!!.filter { it.name.endsWith(".$extension") }
