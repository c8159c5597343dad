package com.example.audiocover.presentation.navigation

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable

// Route and bottom-bar label of each destination, in bar order; the first is the start.
val destinations = listOf(
    "dashboard" to "Dashboard",
    "converter" to "Converter",
    "trimmer" to "Trimmer",
    "metadata" to "Metadata",
    "settings" to "Settings"
)

@Composable
fun NavGraph(navController: NavHostController, modifier: Modifier = Modifier) {
    NavHost(navController, startDestination = destinations.first().first, modifier = modifier) {
        composable("dashboard", content = ComposableSingletonsNavGraph.dashboardDestination)
        composable("converter", content = ComposableSingletonsNavGraph.converterDestination)
        composable("trimmer", content = ComposableSingletonsNavGraph.trimmerDestination)
        composable("metadata", content = ComposableSingletonsNavGraph.metadataDestination)
        composable("settings", content = ComposableSingletonsNavGraph.settingsDestination)
    }
}
