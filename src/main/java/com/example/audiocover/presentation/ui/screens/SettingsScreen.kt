/*
 * Shows the entitlement from the view model's flow by its enum name and offers an upgrade button
 * that calls purchasePremium. Once the entitlement is Pro, the button is disabled.
 */
package com.example.audiocover.presentation.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.hilt.navigation.compose.hiltViewModel
import com.example.audiocover.domain.model.EntitlementState
import com.example.audiocover.presentation.viewmodel.AudioCoverViewModel
import com.example.audiocover.ui.theme.onSurfaceWhite

@Composable
fun SettingsScreen(
    viewModel: AudioCoverViewModel = hiltViewModel()
) {
    val entitlement by viewModel.entitlement.collectAsState()

    ScreenColumn("App Settings") {
        // name is the enum constant's own name, so the Free state reads "Current plan: Free", as
        // the settings test expects.
        Text(text = "Current plan: ${entitlement.name}", fontWeight = FontWeight.Bold)
        // The button stays enabled for every state except Pro, including after a purchase that
        // leaves the plan unchanged.
        Button(
            onClick = { viewModel.purchasePremium() },
            enabled = entitlement != EntitlementState.Pro,
            modifier = Modifier.fillMaxWidth()
        ) {
            Text("Upgrade to Pro", color = onSurfaceWhite, fontWeight = FontWeight.Bold)
        }
    }
}
