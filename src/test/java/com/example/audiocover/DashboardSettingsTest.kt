/*
 * Checks three things: the dashboard's media library through a fake MediaStore and a simulated
 * permission grant, the ordering and replacement rules of the history DAO on an in-memory Room
 * database, and that the upgrade button leaves the plan unchanged.
 */
package com.example.audiocover

import android.Manifest
import android.content.ContentValues
import android.content.pm.PackageManager
import android.provider.MediaStore
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.room.Room
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.audiocover.data.database.AudioDatabase
import com.example.audiocover.data.database.ConversionEntity
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.fakes.FakeMediaProvider

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp")
class DashboardSettingsTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun libraryListsMediaStoreAudioOnceThePermissionIsGranted() {
        // The fake provider must be registered under the MediaStore authority before the insert,
        // or the resolver has nowhere to store the row.
        Robolectric.setupContentProvider(FakeMediaProvider::class.java, MediaStore.AUTHORITY)
        app.contentResolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, ContentValues().apply {
            put(MediaStore.Audio.Media.DISPLAY_NAME, "river.mp3")
            put(MediaStore.Audio.Media.ARTIST, "The Banks")
            put(MediaStore.Audio.Media.DURATION, 125_000L)
            put(MediaStore.Audio.Media.IS_MUSIC, 1)
        })
        // The row already exists, so an empty list here shows that the library is not read before
        // the permission is granted.
        compose.onNodeWithText("No audio files found").assertIsDisplayed()

        // The Dashboard asked for the permission when it opened; the user grants it.
        val request = shadowOf(compose.activity).lastRequestedPermission
        // The dashboard must have requested exactly READ_MEDIA_AUDIO on opening.
        assertEquals(listOf(Manifest.permission.READ_MEDIA_AUDIO), request.requestedPermissions.toList())
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO)
        // The permission is granted in the shadow first, and then the activity's result callback
        // is called directly, as the OS would after the dialog.
        @Suppress("DEPRECATION")
        compose.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        compose.await { compose.shows("river.mp3") }
        // A duration of 125000 ms is 125 seconds, shown as 2:05.
        compose.onNodeWithText("The Banks · 2:05").assertIsDisplayed()
    }

    @Test
    fun historyIsNewestFirstAndTheSameIdReplacesItsRow() = runBlocking {
        // The in-memory database is separate from the app's file, so the rows here never reach
        // historyRows.
        val dao = Room.inMemoryDatabaseBuilder(app, AudioDatabase::class.java).build().audioDao()
        dao.insertJob(ConversionEntity("a", "old.wav", "WAV", "FAILED", 1))
        dao.insertJob(ConversionEntity("b", "new.png", "PNG", "COMPLETED", 2))
        // Re-inserting id "a" must leave one row with the new status. Timestamp 2 sorts before 1,
        // so new.png comes first.
        dao.insertJob(ConversionEntity("a", "old.wav", "WAV", "COMPLETED", 1))
        assertEquals(listOf("new.png COMPLETED", "old.wav COMPLETED"), dao.getHistory().first().map { "${it.inputName} ${it.status}" })
    }

    @Test
    fun upgradeGoesThroughTheBillingStandInAndThePlanStaysFree() {
        compose.click("Settings")
        compose.onNodeWithText("Current plan: Free").assertIsDisplayed()
        compose.click("Upgrade to Pro")
        compose.waitForIdle()
        // The purchase call sets the entitlement back to Free, so the label is unchanged after the
        // UI settles.
        compose.onNodeWithText("Current plan: Free").assertIsDisplayed()
    }
}
