/*
 * Injectable use case that forwards all five conversion settings unchanged to
 * AudioRepository.convertAudio and returns its Float flow, so callers invoke the instance like a
 * function.
 */
package com.example.audiocover.domain.usecase

import android.net.Uri

import com.example.audiocover.domain.repository.AudioRepository

import javax.inject.Inject

import kotlinx.coroutines.flow.Flow

class ConvertAudioUseCase @Inject constructor(
    private val repository: AudioRepository
) {
    suspend operator fun invoke(
        inputUri: Uri,
        codec: String,
        bitrate: Int,
        sampleRate: Int,
        channels: Int
    ): Flow<Float> {
        return repository.convertAudio(inputUri, codec, bitrate, sampleRate, channels)
    }
}
