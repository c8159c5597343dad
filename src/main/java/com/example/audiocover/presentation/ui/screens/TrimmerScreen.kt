/*
 * Lets the user pick an audio file, shows its waveform with a highlighted trim range, and sends
 * that range to the view model for trimming. Choosing a file sets selectedUri, and that one value
 * drives three things: loading the waveform through the view model, reading the duration with
 * getDuration, and enabling the trim button. The trim range is held as two fractions of the whole
 * track. Those fractions are multiplied by the duration in milliseconds both for the second labels
 * and for the trim call.
 */
package com.example.audiocover.presentation.ui.screens

import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RangeSlider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import com.example.audiocover.data.repository.getFileName
import com.example.audiocover.presentation.viewmodel.AudioCoverViewModel
import com.example.audiocover.ui.theme.bananaPrimary
import com.example.audiocover.ui.theme.onSurfaceWhite
import kotlin.random.Random

@Composable
fun TrimmerScreen(
    viewModel: AudioCoverViewModel = hiltViewModel()
) {
    // While this is null the trim button is disabled and the duration is 0. A new value restarts
    // the waveform load and re-reads the duration.
    var selectedUri by remember { mutableStateOf<Uri?>(null) }
    var selectedName by remember { mutableStateOf("No file selected") }
    val context = LocalContext.current

    // startTrim and endTrim are fractions in 0..1 of the track length, not times. The RangeSlider
    // keeps startTrim at or below endTrim.
    var startTrim by remember { mutableStateOf(0f) }
    var endTrim by remember { mutableStateOf(1f) }

    val waveformPoints by viewModel.waveform.collectAsState()
    // GetContent hands back null when the user cancels, so a cancelled pick keeps the previous
    // file and name.
    val audioLauncher = rememberLauncherForActivityResult(contract = ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            selectedUri = uri
            val name = getFileName(context, uri)
            // The fallback label is used when getFileName cannot resolve a name for the URI.
            selectedName = name ?: "Selected Audio File"
        }
    }

    // Keyed on the URI, so picking another file cancels any load still running and starts a new
    // one. The first composition, with a null URI, does nothing.
    LaunchedEffect(selectedUri) {
        selectedUri?.let { uri ->
            viewModel.loadWaveform(uri)
        }
    }

    // Random placeholder bars until a waveform has been loaded.
    val displayedPoints = remember(waveformPoints) {
        if (waveformPoints.isEmpty()) {
            // Forty random heights in 0.1..0.9. They are only regenerated when waveformPoints
            // changes, so dragging the slider does not reshuffle the bars.
            List(40) { Random.nextFloat() * 0.8f + 0.1f }
        } else {
            waveformPoints
        }
    }

    // The duration is read during composition, once per URI. If it is missing or unreadable,
    // durationMs is 0, so every label shows 0s and the trim call gets 0 to 0.
    val durationMs = remember(selectedUri) {
        selectedUri?.let { getDuration(context, it) } ?: 0L
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .padding(horizontal = 16.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.SpaceBetween,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Top section: title, file selector, waveform and trim controls
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = "Precision Trimmer",
                style = MaterialTheme.typography.headlineMedium,
                color = MaterialTheme.colorScheme.primary
            )
            Spacer(modifier = Modifier.height(24.dp))

            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 16.dp),
                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
                onClick = { audioLauncher.launch("audio/*") }
            ) {
                Box(
                    modifier = Modifier.fillMaxWidth().padding(16.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Column(
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Text(
                            text = selectedName,
                            color = MaterialTheme.colorScheme.onSurface,
                            fontWeight = FontWeight.Bold,
                            maxLines = 1,
                        )
                        Spacer(modifier = Modifier.height(4.dp))
                        Text(
                            text = "Tap to select audio file to trim",
                            color = MaterialTheme.colorScheme.primary,
                            fontSize = 12.sp
                        )
                    }
                }
            }

            // Waveform view with fixed height.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(180.dp)
                    .background(MaterialTheme.colorScheme.surface)
                    .padding(8.dp),
                contentAlignment = Alignment.Center
            ) {
                Canvas(modifier = Modifier.fillMaxSize()) {
                    // Each point gets an equal-width slot. For example, 400 px wide with 40 points
                    // gives slots 10 px wide, with bars centred at 5, 15, 25 and so on.
                    val barWidth = size.width / displayedPoints.size
                    val middleY = size.height / 2

                    displayedPoints.forEachIndexed { i, value ->
                        val centerX = barWidth * i + barWidth / 2
                        // Bars grow symmetrically about the vertical middle and fill at most 80%
                        // of the height. They never drop below 8 px, so near-silent points stay
                        // visible.
                        val barHeight = (value * size.height * 0.8f).coerceAtLeast(8f)
                        val top = middleY - barHeight / 2
                        val bottom = middleY + barHeight / 2

                        // The fraction is taken at the slot's left edge, i/size, not its centre.
                        // With 40 bars, the last one sits at 0.975, so it is highlighted only
                        // while endTrim is at least 0.975. The first bar is highlighted only while
                        // startTrim is 0.
                        val fraction = i.toFloat() / displayedPoints.size
                        val isInRange = fraction >= startTrim && fraction <= endTrim

                        drawLine(
                            color = if (isInRange) bananaPrimary else onSurfaceWhite.copy(alpha = 0.3f),
                            start = Offset(centerX, top),
                            end = Offset(centerX, bottom),
                            strokeWidth = 6f
                        )
                    }
                }
            }

            Spacer(modifier = Modifier.height(24.dp))
            Text(text = "Trim Interval Setting", fontWeight = FontWeight.Bold)
            Spacer(modifier = Modifier.height(8.dp))
            // Each drag writes both ends. That recomposes the canvas highlight and the second
            // labels together.
            RangeSlider(
                value = startTrim..endTrim,
                onValueChange = { range ->
                    startTrim = range.start
                    endTrim = range.endInclusive
                },
                valueRange = 0f..1f,
                modifier = Modifier.fillMaxWidth()
            )

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                // Seconds are truncated, not rounded. For example, startTrim 0.25 of a 90500 ms
                // track gives 22625 ms, which shows as 22s.
                val startText = "Start: ${(startTrim * durationMs / 1000f).toInt()}s"
                val endText = "End: ${(endTrim * durationMs / 1000f).toInt()}s"
                Text(text = startText, color = MaterialTheme.colorScheme.secondary)
                Text(text = endText, color = MaterialTheme.colorScheme.secondary)
            }
        }

        Button(
            onClick = {
                selectedUri?.let { uri ->
                    val startMs = (startTrim * durationMs).toLong()
                    val endMs = (endTrim * durationMs).toLong()
                    viewModel.trim(uri, startMs, endMs)
                }
            },
            enabled = selectedUri != null,
            modifier = Modifier
                .fillMaxWidth()
                .height(50.dp),
            colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.primary)
        ) {
            Text("Trim and Save Now", color = onSurfaceWhite, fontWeight = FontWeight.Bold)
        }
    }
}

/**
 * Returns the track length in milliseconds from the duration metadata string. It returns null when
 * the key is absent, when the source cannot be opened, or when the text does not parse as a Long.
 */
fun getDuration(context: Context, uri: Uri): Long? {
    val retriever = MediaMetadataRetriever()
    return try {
        retriever.setDataSource(context, uri)
        val length = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
        length?.toLong()
    } catch (_: Exception) {
        null
    } finally {
        // Runs on success and on every caught failure, so the retriever is released on both paths
        // before the result is returned.
        retriever.release()
    }
}
