package com.example.audiocover.presentation.ui.screens

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import com.example.audiocover.data.repository.getFileName
import com.example.audiocover.presentation.viewmodel.AudioCoverViewModel
import com.example.audiocover.ui.theme.onSurfaceWhite

@Composable
fun ConverterScreen(
    viewModel: AudioCoverViewModel = hiltViewModel()
) {
    val progress by viewModel.processingProgress.collectAsState()

    var audioUri by remember { mutableStateOf<Uri?>(null) }
    var codec by remember { mutableStateOf("WAV") }
    var bitrateKbps by remember { mutableStateOf(128) }
    var sampleRate by remember { mutableStateOf(44100) }
    var channels by remember { mutableStateOf(2) }

    var videoUri by remember { mutableStateOf<Uri?>(null) }
    var videoFormat by remember { mutableStateOf("MP4") }
    var extractAudio by remember { mutableStateOf(false) }

    var imageUri by remember { mutableStateOf<Uri?>(null) }
    var imageFormat by remember { mutableStateOf("JPG") }
    var quality by remember { mutableStateOf(90f) }

    val audioLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { if (it != null) audioUri = it }
    val videoLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { if (it != null) videoUri = it }
    val imageLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { if (it != null) imageUri = it }

    ScreenColumn("Media Converter") {
        progress?.let { JobProgress("Processing: ${it.toInt()}%", it / 100f) }

        Text(text = "Audio", fontWeight = FontWeight.Bold)
        FilePickerCard(audioUri, "Tap to select audio file") { audioLauncher.launch("audio/*") }
        OptionRow(listOf("WAV", "M4A"), codec, { it }) { codec = it }
        OptionRow(listOf(64, 128, 192, 256), bitrateKbps, { "$it kbps" }) { bitrateKbps = it }
        OptionRow(listOf(22050, 44100, 48000), sampleRate, { "$it Hz" }) { sampleRate = it }
        OptionRow(listOf(1, 2), channels, { if (it == 1) "Mono" else "Stereo" }) { channels = it }
        ActionButton("Convert Audio", audioUri) { viewModel.convert(it, codec, bitrateKbps * 1000, sampleRate, channels) }

        Text(text = "Video", fontWeight = FontWeight.Bold)
        FilePickerCard(videoUri, "Tap to select video file") { videoLauncher.launch("video/*") }
        OptionRow(listOf("MP4", "WEBM", "3GP"), videoFormat, { it }) { videoFormat = it }
        OptionRow(listOf(true), extractAudio, { "Extract audio only" }) { extractAudio = !extractAudio }
        ActionButton("Convert Video", videoUri) { viewModel.convertVideo(it, videoFormat, extractAudio) }

        Text(text = "Image", fontWeight = FontWeight.Bold)
        FilePickerCard(imageUri, "Tap to select image file") { imageLauncher.launch("image/*") }
        OptionRow(listOf("JPG", "PNG", "WEBP"), imageFormat, { it }) { imageFormat = it }
        Text(text = "Quality: ${quality.toInt()}")
        Slider(value = quality, onValueChange = { quality = it }, valueRange = 1f..100f)
        ActionButton("Convert Image", imageUri) { viewModel.convertImage(it, imageFormat, quality.toInt()) }
    }
}

/** A screen's scrolling column under its title. */
@Composable
internal fun ScreenColumn(title: String, content: @Composable ColumnScope.() -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Text(
            text = title,
            style = MaterialTheme.typography.headlineMedium,
            color = MaterialTheme.colorScheme.primary
        )
        content()
    }
}

@Composable
internal fun JobProgress(label: String, fraction: Float) {
    Text(text = label, color = MaterialTheme.colorScheme.secondary)
    LinearProgressIndicator(progress = { fraction }, modifier = Modifier.fillMaxWidth())
}

@Composable
internal fun FilePickerCard(uri: Uri?, hint: String, onClick: () -> Unit) {
    val context = LocalContext.current
    // Looked up once per chosen file, not on every recomposition.
    val name = remember(uri) { uri?.let { getFileName(context, it) } }
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        onClick = onClick
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            Text(text = name ?: "No file selected", color = MaterialTheme.colorScheme.onSurface, fontWeight = FontWeight.Bold, maxLines = 1)
            Text(text = hint, color = MaterialTheme.colorScheme.primary, fontSize = 12.sp)
        }
    }
}

@Composable
internal fun ActionButton(text: String, uri: Uri?, onClick: (Uri) -> Unit) {
    Button(onClick = { uri?.let(onClick) }, enabled = uri != null, modifier = Modifier.fillMaxWidth()) {
        Text(text, color = onSurfaceWhite, fontWeight = FontWeight.Bold)
    }
}

@Composable
private fun <T> OptionRow(options: List<T>, selected: T, label: (T) -> String, onSelect: (T) -> Unit) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        options.forEach { option ->
            FilterChip(selected = option == selected, onClick = { onSelect(option) }, label = { Text(label(option)) })
        }
    }
}
