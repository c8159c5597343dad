/*
 * Describes one audio item; artist, title and album default to "Unknown", and path defaults to
 * empty.
 */
package com.example.audiocover.domain.model

import android.net.Uri

data class AudioFile(
    val id: String,
    val name: String,
    val uri: Uri,
    val size: Long,
    val duration: Long,
    val artist: String = "Unknown",
    val title: String = "Unknown",
    val album: String = "Unknown",
    val path: String = ""
)
