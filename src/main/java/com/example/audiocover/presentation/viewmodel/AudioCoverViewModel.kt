/*
 * Holds the screen state for audio, video and image conversion, trimming, metadata editing and the
 * premium entitlement, each exposed as a read-only state flow. At construction it starts
 * collecting the conversion history, the device's local audio files and the entitlement state. The
 * processing actions share one pattern: progress is set to a starting value, the operation's
 * progress flow is collected into it, and when that flow completes progress goes back to null and
 * history is reloaded. Because every job writes the same progress flow, only one progress value is
 * ever visible at a time.
 */
package com.example.audiocover.presentation.viewmodel

import android.content.Context
import android.net.Uri

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.example.audiocover.data.util.WaveformExtractor
import com.example.audiocover.domain.model.AudioFile
import com.example.audiocover.domain.model.ConversionJob
import com.example.audiocover.domain.model.EntitlementState
import com.example.audiocover.domain.repository.AudioRepository
import com.example.audiocover.domain.usecase.ConvertAudioUseCase
import com.example.audiocover.domain.usecase.EditMetadataUseCase
import com.example.audiocover.domain.usecase.GetLocalAudioFilesUseCase
import com.example.audiocover.domain.usecase.TrimAudioUseCase

import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext

import javax.inject.Inject

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

@HiltViewModel
class AudioCoverViewModel @Inject constructor(
    private val repository: AudioRepository,
    private val convertAudioUseCase: ConvertAudioUseCase,
    private val trimAudioUseCase: TrimAudioUseCase,
    private val editMetadataUseCase: EditMetadataUseCase,
    private val getLocalAudioFilesUseCase: GetLocalAudioFilesUseCase,
    @ApplicationContext private val context: Context
) : ViewModel() {

    private val _history = MutableStateFlow<List<ConversionJob>>(emptyList())
    val history = _history.asStateFlow()

    private val _localAudioFiles = MutableStateFlow<List<AudioFile>>(emptyList())
    val localAudioFiles = _localAudioFiles.asStateFlow()

    private val _waveform = MutableStateFlow<List<Float>>(emptyList())
    val waveform = _waveform.asStateFlow()

    /**
     * Null means no job is in progress. Any non-null value is the latest progress reported by the
     * job that is running.
     */
    private val _processingProgress = MutableStateFlow<Float?>(null)
    val processingProgress = _processingProgress.asStateFlow()

    /**
     * Shows Pro until the repository's entitlement flow emits its first value in init.
     */
    private val _entitlement = MutableStateFlow(EntitlementState.Pro) // Default to Pro
    val entitlement = _entitlement.asStateFlow()

    init {
        loadHistory()
        loadLocalAudioFiles()
        viewModelScope.launch {
            // Each value the repository emits replaces the current entitlement for as long as
            // viewModelScope is active.
            repository.getEntitlementState().collect { _entitlement.value = it }
        }
    }

    /**
     * The previous waveform stays visible until extraction for the new uri returns and replaces
     * the whole list.
     */
    fun loadWaveform(uri: Uri) {
        viewModelScope.launch {
            _waveform.value = WaveformExtractor.extractWaveform(context, uri)
        }
    }

    /**
     * Each call launches a new collection that writes into the same state flow. A later emission
     * simply replaces the list.
     */
    fun loadLocalAudioFiles() {
        viewModelScope.launch {
            getLocalAudioFilesUseCase().collect { _localAudioFiles.value = it }
        }
    }

    fun loadHistory() {
        viewModelScope.launch {
            repository.getConversionHistory().collect { _history.value = it }
        }
    }

    /**
     * Progress is set to 0 before collecting, so the UI shows a job as started before the first
     * value arrives.
     */
    fun convert(uri: Uri, codec: String, bitrate: Int, sampleRate: Int, channels: Int) {
        viewModelScope.launch {
            _processingProgress.value = 0f
            convertAudioUseCase(uri, codec, bitrate, sampleRate, channels).collect {
                _processingProgress.value = it
            }
            // Runs only after the progress flow completes, so reloading history picks up the
            // finished job.
            _processingProgress.value = null
            loadHistory()
        }
    }

    fun convertVideo(uri: Uri, format: String, extractAudio: Boolean) {
        viewModelScope.launch {
            _processingProgress.value = 0f
            repository.convertVideo(uri, format, extractAudio).collect {
                _processingProgress.value = it
            }
            _processingProgress.value = null
            loadHistory()
        }
    }

    fun convertImage(uri: Uri, format: String, quality: Int) {
        viewModelScope.launch {
            _processingProgress.value = 0f
            repository.convertImage(uri, format, quality).collect {
                _processingProgress.value = it
            }
            _processingProgress.value = null
            loadHistory()
        }
    }

    fun trim(uri: Uri, startMs: Long, endMs: Long) {
        viewModelScope.launch {
            _processingProgress.value = 0f
            trimAudioUseCase(uri, startMs, endMs).collect {
                _processingProgress.value = it
            }
            _processingProgress.value = null
            loadHistory()
        }
    }

    fun saveMetadata(uri: Uri, title: String, artist: String, album: String, coverUri: Uri?) {
        viewModelScope.launch {
            // This is a fixed value because the metadata use case reports no progress. It stays at
            // 50 until the call returns.
            _processingProgress.value = 50f
            editMetadataUseCase(uri, title, artist, album, coverUri)
            _processingProgress.value = null
            loadHistory()
        }
    }

    /**
     * This call is fire-and-forget. Any change in entitlement reaches the UI through the collector
     * started in init.
     */
    fun purchasePremium() {
        viewModelScope.launch { repository.purchasePremium() }
    }
}
