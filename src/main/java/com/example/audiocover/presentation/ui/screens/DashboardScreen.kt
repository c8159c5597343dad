package com.example.audiocover.presentation.ui.screens

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.hilt.navigation.compose.hiltViewModel
import com.example.audiocover.presentation.viewmodel.AudioCoverViewModel

@Composable
fun DashboardScreen(
    viewModel: AudioCoverViewModel = hiltViewModel()
) {
    val context = LocalContext.current
    val localFiles by viewModel.localAudioFiles.collectAsState()
    val history by viewModel.history.collectAsState()
    val permission = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        Manifest.permission.READ_MEDIA_AUDIO
    } else {
        Manifest.permission.READ_EXTERNAL_STORAGE
    }
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) viewModel.loadLocalAudioFiles()
    }

    LaunchedEffect(Unit) {
        if (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED) {
            viewModel.loadLocalAudioFiles()
        } else {
            permissionLauncher.launch(permission)
        }
    }

    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        item {
            Text(
                text = "Audio Dashboard",
                style = MaterialTheme.typography.headlineMedium,
                color = MaterialTheme.colorScheme.primary
            )
        }
        item { Text(text = "Local Audio Library", fontWeight = FontWeight.Bold) }
        if (localFiles.isEmpty()) {
            item { Text(text = "No audio files found", color = MaterialTheme.colorScheme.secondary) }
        }
        items(localFiles) { file ->
            DashboardRow(file.name, "${file.artist} · ${"%d:%02d".format(file.duration / 60000, file.duration / 1000 % 60)}")
        }
        item { Text(text = "Conversion History", fontWeight = FontWeight.Bold) }
        if (history.isEmpty()) {
            item { Text(text = "No conversions yet", color = MaterialTheme.colorScheme.secondary) }
        }
        items(history) { job ->
            DashboardRow(job.inputName, "${job.targetCodec} · ${job.status}")
        }
    }
}

@Composable
private fun DashboardRow(title: String, detail: String) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)
    ) {
        Column(modifier = Modifier.padding(12.dp)) {
            Text(text = title, color = MaterialTheme.colorScheme.onSurface, fontWeight = FontWeight.Bold, maxLines = 1)
            Text(text = detail, color = MaterialTheme.colorScheme.primary)
        }
    }
}
