/*
 * Builds the app's dark Material 3 scheme, overriding only primary and onPrimary so every other
 * colour role keeps the darkColorScheme default.
 */
package com.example.audiocover.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// A dark banana yellow, so white text on it stays readable.
val bananaPrimary = Color(0xFF9E7700)
/**
 * Also used directly for button text in the settings screen.
 */
val onSurfaceWhite = Color(0xFFFFFFFF)

@Composable
fun AudioCoverTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = darkColorScheme(primary = bananaPrimary, onPrimary = onSurfaceWhite),
        content = content
    )
}
