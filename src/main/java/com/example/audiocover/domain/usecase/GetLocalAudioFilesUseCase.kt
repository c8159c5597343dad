/*
 * Injectable use case that returns AudioRepository's flow of local AudioFile lists directly;
 * unlike the other use cases, it does not suspend.
 */
package com.example.audiocover.domain.usecase

import com.example.audiocover.domain.model.AudioFile
import com.example.audiocover.domain.repository.AudioRepository

import javax.inject.Inject

import kotlinx.coroutines.flow.Flow

class GetLocalAudioFilesUseCase @Inject constructor(
    private val repository: AudioRepository
) {
    operator fun invoke(): Flow<List<AudioFile>> {
        return repository.getLocalAudioFiles()
    }
}
