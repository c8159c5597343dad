/*
 * Injectable use case forwarding a trim to AudioRepository.trimAudio; it does not check that
 * startMs is before endMs.
 */
package com.example.audiocover.domain.usecase

import android.net.Uri

import com.example.audiocover.domain.repository.AudioRepository

import javax.inject.Inject

import kotlinx.coroutines.flow.Flow

class TrimAudioUseCase @Inject constructor(
    private val repository: AudioRepository
) {
    suspend operator fun invoke(inputUri: Uri, startMs: Long, endMs: Long): Flow<Float> {
        return repository.trimAudio(inputUri, startMs, endMs)
    }
}
