/*
 * Holds one conversion job's input name, target codec, progress, status and timestamp.
 */
package com.example.audiocover.domain.model

data class ConversionJob(
    val id: String,
    val inputName: String,
    val targetCodec: String,
    val progress: Float,
    val status: String,
    val timestamp: Long
)
