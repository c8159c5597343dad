/*
 * Injectable use case passing the nullable title, artist, album and cover arguments untouched to
 * AudioRepository.editMetadata and returning its Boolean result as is.
 */
package com.example.audiocover.domain.usecase

import android.net.Uri

import com.example.audiocover.domain.repository.AudioRepository

import javax.inject.Inject

class EditMetadataUseCase @Inject constructor(
    private val repository: AudioRepository
) {
    suspend operator fun invoke(
        inputUri: Uri,
        title: String?,
        artist: String?,
        album: String?,
        coverUri: Uri?
    ): Boolean {
        return repository.editMetadata(inputUri, title, artist, album, coverUri)
    }
}
