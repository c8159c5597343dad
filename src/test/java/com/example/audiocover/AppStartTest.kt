/*
 * Launches MainActivity on a fixed phone-sized screen. It checks that the app opens on the
 * dashboard, then taps each bottom bar item in turn and asserts the title that its screen shows.
 */
package com.example.audiocover

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp")
class AppStartTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun startsOnDashboardAndEachBottomBarItemOpensItsScreen() {
        compose.onNodeWithText("Audio Dashboard").assertIsDisplayed()
        // mapOf keeps insertion order, so Dashboard comes last and checks that the bar also leads
        // back to the start screen.
        mapOf(
            "Converter" to "Media Converter",
            "Trimmer" to "Precision Trimmer",
            "Metadata" to "Metadata Editor",
            "Settings" to "App Settings",
            "Dashboard" to "Audio Dashboard"
        ).forEach { (item, title) ->
            compose.onNodeWithText(item).performClick()
            compose.onNodeWithText(title).assertIsDisplayed()
        }
    }
}
