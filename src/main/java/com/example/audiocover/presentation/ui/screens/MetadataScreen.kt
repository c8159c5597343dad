/*
 * Collects an MP3 document, three tag strings and an optional cover image in remembered local
 * state, then passes them all to the view model's saveMetadata when the save button is pressed.
 * The view model's processingProgress flow drives a progress bar. The bar is shown only while that
 * value is non-null. The fields use remember, not rememberSaveable, so they survive recomposition
 * but are lost if the screen leaves the composition.
 */
package com.example.audiocover.presentation.ui.screens

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.hilt.navigation.compose.hiltViewModel
import com.example.audiocover.presentation.viewmodel.AudioCoverViewModel

@Composable
fun MetadataScreen(
    viewModel: AudioCoverViewModel = hiltViewModel()
) {
    val progress by viewModel.processingProgress.collectAsState()
    var fileUri by remember { mutableStateOf<Uri?>(null) }
    var coverUri by remember { mutableStateOf<Uri?>(null) }
    var title by remember { mutableStateOf("") }
    var artist by remember { mutableStateOf("") }
    var album by remember { mutableStateOf("") }

    // OpenDocument grants write access, which is needed to write the tags back over the file.
    val fileLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { if (it != null) fileUri = it }
    // Both launchers ignore a null result, so cancelling a picker keeps the earlier choice.
    val coverLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { if (it != null) coverUri = it }

    ScreenColumn("Metadata Editor") {
        FilePickerCard(fileUri, "Tap to select an MP3 file") { fileLauncher.launch(arrayOf("audio/mpeg")) }
        OutlinedTextField(value = title, onValueChange = { title = it }, label = { Text("Title") }, modifier = Modifier.fillMaxWidth())
        OutlinedTextField(value = artist, onValueChange = { artist = it }, label = { Text("Artist") }, modifier = Modifier.fillMaxWidth())
        OutlinedTextField(value = album, onValueChange = { album = it }, label = { Text("Album") }, modifier = Modifier.fillMaxWidth())
        FilePickerCard(coverUri, "Tap to select a cover image (optional)") { coverLauncher.launch("image/*") }
        // Progress arrives as a percentage and is scaled to a fraction, so 40 becomes 0.4f.
        progress?.let { JobProgress("Saving tags…", it / 100f) }
        // The tag strings are read when the button is clicked and are passed even when blank,
        // while coverUri stays null if no image was picked.
        ActionButton("Save tags", fileUri) { viewModel.saveMetadata(it, title, artist, album, coverUri) }
    }
}
