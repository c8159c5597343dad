/*
 * Declares the operations the use cases depend on: listing local audio, converting audio, video
 * and images, trimming, tagging, recording conversion history and checking or buying premium
 * access. Reads come back as Flows, while the media operations are suspend calls.
 */
package com.example.audiocover.domain.repository

import android.net.Uri

import com.example.audiocover.domain.model.AudioFile
import com.example.audiocover.domain.model.ConversionJob
import com.example.audiocover.domain.model.EntitlementState

import kotlinx.coroutines.flow.Flow

interface AudioRepository {
    fun getLocalAudioFiles(): Flow<List<AudioFile>>
    /**
     * Each media operation suspends and then returns a Flow<Float>, whose values reach the caller
     * only once that flow is collected.
     */
    suspend fun convertAudio(inputUri: Uri, codec: String, bitrate: Int, sampleRate: Int, channels: Int): Flow<Float>
    suspend fun editMetadata(inputUri: Uri, title: String?, artist: String?, album: String?, coverUri: Uri?): Boolean
    suspend fun trimAudio(inputUri: Uri, startMs: Long, endMs: Long): Flow<Float>
    suspend fun convertVideo(inputUri: Uri, format: String, extractAudio: Boolean): Flow<Float>
    suspend fun convertImage(inputUri: Uri, format: String, quality: Int): Flow<Float>
    suspend fun saveConversionJob(job: ConversionJob)
    fun getConversionHistory(): Flow<List<ConversionJob>>
    fun getEntitlementState(): Flow<EntitlementState>
    suspend fun purchasePremium(): Boolean
}
