/*
 * Keeps five composable destination lambdas, each typed as animated navigation content that
 * renders one screen with no arguments. The NavBackStackEntry each lambda receives goes unused, so
 * no route arguments reach the screens.
 */
package com.example.audiocover.presentation.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry

import com.example.audiocover.presentation.ui.screens.ConverterScreen
import com.example.audiocover.presentation.ui.screens.DashboardScreen
import com.example.audiocover.presentation.ui.screens.MetadataScreen
import com.example.audiocover.presentation.ui.screens.SettingsScreen
import com.example.audiocover.presentation.ui.screens.TrimmerScreen

// Destination content for each navigation route, shared as singleton composable lambdas.
internal object ComposableSingletonsNavGraph {
    /**
     * As a stored val in an object, this lambda is created once and the same instance is returned
     * on every access.
     */
    internal val dashboardDestination: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
        DashboardScreen()
    }

    internal val converterDestination: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
        ConverterScreen()
    }

    internal val trimmerDestination: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
        TrimmerScreen()
    }

    internal val metadataDestination: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
        MetadataScreen()
    }

    internal val settingsDestination: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
        SettingsScreen()
    }
}
