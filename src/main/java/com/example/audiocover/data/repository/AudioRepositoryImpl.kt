/*
 * Bridges the app's domain layer to storage, the billing manager and a background processing
 * service for audio, video, image, trim and tag jobs. Audio, video and trim requests start the
 * service at call time, then return a flow that relays the service's shared progress values until
 * a terminal value arrives, writing one history row on success or failure. Image conversion and
 * tag editing run in-process, and every finished job is stored through the same DAO insert that
 * feeds the history flow. Local audio listing is a one-shot MediaStore query delivered as a single
 * flow emission.
 */
package com.example.audiocover.data.repository

import android.content.Context
import android.content.Intent
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore

import com.example.audiocover.data.database.AudioDao
import com.example.audiocover.data.database.ConversionEntity
import com.example.audiocover.data.service.AudioProcessingService
import com.example.audiocover.domain.model.ConversionJob
import com.example.audiocover.domain.model.EntitlementState
import com.example.audiocover.domain.repository.AudioRepository

import dagger.hilt.android.qualifiers.ApplicationContext

import java.io.File

import javax.inject.Inject
import javax.inject.Singleton

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.transformWhile

/**
 * One application-wide instance built by Hilt; it keeps no mutable state of its own, so all job
 * state lives in the DAO, the billing manager and the processing service.
 */
@Singleton
class AudioRepositoryImpl @Inject constructor(
    private val audioDao: AudioDao,
    private val billingManager: BillingManager,
    @ApplicationContext private val context: Context
) : AudioRepository {

    override fun getConversionHistory(): Flow<List<ConversionJob>> {
        // Each emission from the DAO becomes a fresh list of jobs; progress is always set to 1f
        // here because the entity carries no progress, so failed rows also read as 1f.
        return audioDao.getHistory().map { entities ->
            entities.map { entity ->
                ConversionJob(
                    id = entity.id,
                    inputName = entity.inputName,
                    targetCodec = entity.targetCodec,
                    progress = 1f,
                    status = entity.status,
                    timestamp = entity.timestamp
                )
            }
        }
    }

    override suspend fun saveConversionJob(job: ConversionJob) {
        // Only id, name, codec, status and timestamp are persisted; the job's progress value is
        // dropped.
        audioDao.insertJob(
            ConversionEntity(
                id = job.id,
                inputName = job.inputName,
                targetCodec = job.targetCodec,
                status = job.status,
                timestamp = job.timestamp
            )
        )
    }

    override fun getEntitlementState(): Flow<EntitlementState> {
        // Passes the billing manager's flow through unchanged, so collectors see its updates
        // directly.
        return billingManager.entitlement
    }

    override suspend fun purchasePremium(): Boolean {
        // The result is always true; the call returns normally only if simulatePremiumPurchase
        // does not throw.
        billingManager.simulatePremiumPurchase()
        return true
    }

    // Starts the processing service and relays its progress, recording the outcome in the history
    override suspend fun convertAudio(
        inputUri: Uri,
        codec: String,
        bitrate: Int,
        sampleRate: Int,
        channels: Int
    ): Flow<Float> {
        val outputDir = context.getExternalFilesDir(Environment.DIRECTORY_MUSIC)
        // The millisecond timestamp keeps names distinct, e.g. codec "MP3" at time 12345 gives
        // "converted_12345.mp3".
        val outputFileName = "converted_${System.currentTimeMillis()}.${codec.lowercase()}"
        val outputFile = File(outputDir, outputFileName)

        // An unreadable duration is sent as 0 rather than leaving the extra out.
        val durationMs = getDuration(context, inputUri) ?: 0L

        val intent = Intent(context, AudioProcessingService::class.java).apply {
            action = "ACTION_CONVERT"
            putExtra("inputUri", inputUri.toString())
            putExtra("outputPath", outputFile.absolutePath)
            putExtra("durationMs", durationMs)
            putExtra("codec", codec)
            putExtra("bitrate", bitrate)
            putExtra("sampleRate", sampleRate)
            putExtra("channels", channels)
        }
        // The service starts as soon as this function runs, before anyone collects the returned
        // flow.
        context.startForegroundService(intent)

        // This flow is cold: its body, including the history write, runs only while a caller
        // collects it.
        return kotlinx.coroutines.flow.flow {
            emit(0f)

            // transformWhile forwards each value and stops after the first -1 or value of 100 or
            // more, so that terminal value still reaches the collect block; e.g. service values 40
            // then 100 yield 0, 40, 100 downstream and then the flow completes.
            AudioProcessingService.progressFlow.transformWhile { emit(it); it != -1f && it < 100f }.collect { progress ->
                if (progress == -1f) {
                    // A failure row uses the source's display name, or "audio_track" when none can
                    // be found, because no output file is known to exist.
                    val failedJob = ConversionJob(
                        id = java.util.UUID.randomUUID().toString(),
                        inputName = getFileName(context, inputUri) ?: "audio_track",
                        targetCodec = codec,
                        progress = 0f,
                        status = "FAILED",
                        timestamp = System.currentTimeMillis()
                    )
                    saveConversionJob(failedJob)
                    // return@collect only leaves the lambda for this value; nothing follows
                    // because transformWhile has already stopped upstream.
                    emit(-1f)
                    return@collect
                }

                emit(progress)
                // The completion row is written after 100 has been emitted, so it is saved only if
                // the collector is still active at that point.
                if (progress >= 100f) {
                    val job = ConversionJob(
                        id = java.util.UUID.randomUUID().toString(),
                        inputName = outputFileName,
                        targetCodec = codec,
                        progress = 1f,
                        status = "COMPLETED",
                        timestamp = System.currentTimeMillis()
                    )
                    saveConversionJob(job)
                }
            }
        }
    }

    override suspend fun convertVideo(inputUri: Uri, format: String, extractAudio: Boolean): Flow<Float> {
        val outputDir = context.getExternalFilesDir(
            if (extractAudio) Environment.DIRECTORY_MUSIC else Environment.DIRECTORY_MOVIES
        )
        // Audio extraction always writes an m4a file into the music folder; otherwise the
        // requested format names the extension and the movies folder is used.
        val extension = if (extractAudio) "m4a" else format.lowercase()
        val outputFile = File(outputDir, "converted_${System.currentTimeMillis()}.$extension")

        val intent = Intent(context, AudioProcessingService::class.java).apply {
            action = "ACTION_VIDEO_CONVERT"
            putExtra("inputUri", inputUri.toString())
            putExtra("outputPath", outputFile.absolutePath)
            putExtra("format", format)
            putExtra("extractAudio", extractAudio)
        }
        context.startForegroundService(intent)

        return kotlinx.coroutines.flow.flow {
            emit(0f)
            // Same relay and stop rule as convertAudio: progress ends at -1 or at 100 or more.
            AudioProcessingService.progressFlow.transformWhile { emit(it); it != -1f && it < 100f }.collect { progress ->
                if (progress == -1f) {
                    // Extraction jobs are labelled "AUDIO-EXTRACT" in history in place of the
                    // container format.
                    val failedJob = ConversionJob(
                        id = java.util.UUID.randomUUID().toString(),
                        inputName = getFileName(context, inputUri) ?: "video_track",
                        targetCodec = if (extractAudio) "AUDIO-EXTRACT" else format,
                        progress = 0f,
                        status = "FAILED",
                        timestamp = System.currentTimeMillis()
                    )
                    saveConversionJob(failedJob)
                    emit(-1f)
                    return@collect
                }
                emit(progress)
                if (progress >= 100f) {
                    val job = ConversionJob(
                        id = java.util.UUID.randomUUID().toString(),
                        inputName = outputFile.name,
                        targetCodec = if (extractAudio) "AUDIO-EXTRACT" else format,
                        progress = 1f,
                        status = "COMPLETED",
                        timestamp = System.currentTimeMillis()
                    )
                    saveConversionJob(job)
                }
            }
        }
    }

    override suspend fun convertImage(inputUri: Uri, format: String, quality: Int): Flow<Float> {
        // No service is involved; decoding, encoding and the history write all happen inside this
        // flow when it is collected.
        return kotlinx.coroutines.flow.flow {
            emit(0f)
            try {
                // A missing stream or bytes BitmapFactory cannot decode both lead to the
                // exception, which the catch below turns into -1.
                val bitmap = context.contentResolver.openInputStream(inputUri)?.use { inputStream ->
                    android.graphics.BitmapFactory.decodeStream(inputStream)
                } ?: throw Exception("Failed to decode image")

                val extension = format.lowercase()
                // Matching ignores case: "png" and "webp" map to their formats and any other name
                // falls back to JPEG, while the file extension still comes from the given name.
                val compressFormat = when (format.uppercase()) {
                    "PNG" -> android.graphics.Bitmap.CompressFormat.PNG
                    "WEBP" -> {
                        // WEBP_LOSSY exists from API 30 (R); older devices use the deprecated WEBP
                        // constant.
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
                            android.graphics.Bitmap.CompressFormat.WEBP_LOSSY
                        } else {
                            @Suppress("DEPRECATION")
                            android.graphics.Bitmap.CompressFormat.WEBP
                        }
                    }
                    else -> android.graphics.Bitmap.CompressFormat.JPEG
                }

                val outputDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
                val outputFile = File(outputDir, "converted_${System.currentTimeMillis()}.$extension")

                // quality is passed straight to Bitmap.compress, which expects 0 to 100 and
                // ignores it for PNG.
                java.io.FileOutputStream(outputFile).use { out ->
                    bitmap.compress(compressFormat, quality, out)
                }

                // Record in conversion history
                val job = ConversionJob(
                    id = java.util.UUID.randomUUID().toString(),
                    inputName = outputFile.name,
                    targetCodec = format.uppercase(),
                    progress = 1f,
                    status = "COMPLETED",
                    timestamp = System.currentTimeMillis()
                )
                // The history row is saved before 100 is emitted, so a collector that sees 100 can
                // already find the job in history.
                saveConversionJob(job)

                emit(100f)
            } catch (e: Exception) {
                // Failures here emit -1 but write no FAILED history row, unlike the service-backed
                // jobs.
                e.printStackTrace()
                emit(-1f)
            }
        }
    }

    override suspend fun trimAudio(inputUri: Uri, startMs: Long, endMs: Long): Flow<Float> {
        val outputDir = context.getExternalFilesDir(Environment.DIRECTORY_MUSIC)
        val outputFile = File(outputDir, "trimmed_${System.currentTimeMillis()}.wav")

        // The service receives the span length, e.g. startMs 5000 and endMs 20000 give durationMs
        // 15000.
        val durationMs = endMs - startMs

        val intent = Intent(context, AudioProcessingService::class.java).apply {
            action = "ACTION_TRIM"
            putExtra("inputUri", inputUri.toString())
            putExtra("outputPath", outputFile.absolutePath)
            putExtra("durationMs", durationMs)
            putExtra("startMs", startMs)
            putExtra("endMs", endMs)
        }
        context.startForegroundService(intent)

        return kotlinx.coroutines.flow.flow {
            emit(0f)

            // Same relay and stop rule as the other service jobs; trims are always recorded as
            // WAV.
            AudioProcessingService.progressFlow.transformWhile { emit(it); it != -1f && it < 100f }.collect { progress ->
                if (progress == -1f) {
                    val failedJob = ConversionJob(
                        id = java.util.UUID.randomUUID().toString(),
                        inputName = "Trimmed_${getFileName(context, inputUri) ?: "track"}",
                        targetCodec = "WAV",
                        progress = 0f,
                        status = "FAILED",
                        timestamp = System.currentTimeMillis()
                    )
                    saveConversionJob(failedJob)
                    emit(-1f)
                    return@collect
                }

                emit(progress)
                if (progress >= 100f) {
                    val job = ConversionJob(
                        id = java.util.UUID.randomUUID().toString(),
                        inputName = outputFile.name,
                        targetCodec = "WAV",
                        progress = 1f,
                        status = "COMPLETED",
                        timestamp = System.currentTimeMillis()
                    )
                    saveConversionJob(job)
                }
            }
        }
    }

    override suspend fun editMetadata(
        inputUri: Uri,
        title: String?,
        artist: String?,
        album: String?,
        coverUri: Uri?
    ): Boolean {
        // Any exception from copying, tagging or writing back makes the whole call return false.
        return try {
            // jAudioTagger works on files, so the content is copied to a local temp file.
            val tmpFile = File(context.cacheDir, "tagging_temp_${System.currentTimeMillis()}.mp3")
            // If the provider returns no stream, the temp file is never created and the read below
            // throws, ending in false.
            context.contentResolver.openInputStream(inputUri)?.use { inputStream ->
                tmpFile.outputStream().use { outputStream ->
                    inputStream.copyTo(outputStream)
                }
            }

            // Read via jAudioTagger
            val audioFile = org.jaudiotagger.audio.AudioFileIO.read(tmpFile)
            // Creates and attaches a default tag when the file has none, so the setField calls
            // always have a target.
            val tag = audioFile.tagOrCreateAndSetDefault

            // Null arguments leave the existing field untouched; only supplied values are
            // overwritten.
            title?.let { tag.setField(org.jaudiotagger.tag.FieldKey.TITLE, it) }
            artist?.let { tag.setField(org.jaudiotagger.tag.FieldKey.ARTIST, it) }
            album?.let { tag.setField(org.jaudiotagger.tag.FieldKey.ALBUM, it) }

            if (coverUri != null) {
                val coverTmp = File(context.cacheDir, "cover_temp_${System.currentTimeMillis()}.jpg")
                context.contentResolver.openInputStream(coverUri)?.use { inputCover ->
                    coverTmp.outputStream().use { outCover -> inputCover.copyTo(outCover) }
                }

                val artwork = org.jaudiotagger.tag.images.ArtworkFactory.createArtworkFromFile(coverTmp)
                // Existing artwork is removed first so the file ends up with just the new cover.
                tag.deleteArtworkField()
                tag.setField(artwork)

                coverTmp.delete()
            }

            // commit writes the changes to the temp copy only; the source stays unchanged until
            // the copy-back below.
            audioFile.commit()

            // Write the tagged file back over the source Uri, truncating it first
            context.contentResolver.openOutputStream(inputUri, "rwt")?.use { os ->
                tmpFile.inputStream().use { inputStream ->
                    inputStream.copyTo(os)
                }
            }

            // Runs only after a successful write-back, since an exception skips straight to the
            // catch.
            tmpFile.delete()

            // Insert job into Conversion History
            val resultJob = ConversionJob(
                id = java.util.UUID.randomUUID().toString(),
                inputName = "Tagged_${getFileName(context, inputUri) ?: "track"}",
                targetCodec = "ID3-Edit",
                progress = 1f,
                status = "COMPLETED",
                timestamp = System.currentTimeMillis()
            )
            // History gets a "Tagged_" name with codec "ID3-Edit", falling back to "track" when
            // the display name is unavailable.
            saveConversionJob(resultJob)
            true
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    override fun getLocalAudioFiles(): Flow<List<com.example.audiocover.domain.model.AudioFile>> {
        // Emits exactly once with the full list; the query runs when the flow is collected.
        return kotlinx.coroutines.flow.flow {
            val files = mutableListOf<com.example.audiocover.domain.model.AudioFile>()
            val projection = arrayOf(
                MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.DISPLAY_NAME,
                MediaStore.Audio.Media.SIZE,
                MediaStore.Audio.Media.DURATION,
                MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.ALBUM,
                MediaStore.Audio.Media.DATA
            )

            // Restricts results to entries MediaStore flags as music, excluding rows whose
            // IS_MUSIC is 0.
            val selection = "${MediaStore.Audio.Media.IS_MUSIC} != 0"
            // Newest additions come first.
            val sortOrder = "${MediaStore.Audio.Media.DATE_ADDED} DESC"

            // A query failure is logged and whatever was collected before it, possibly an empty
            // list, is still emitted.
            try {
                context.contentResolver.query(
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    projection,
                    selection,
                    null,
                    sortOrder
                )?.use { cursor ->
                    val idColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID)
                    val nameColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DISPLAY_NAME)
                    val sizeColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.SIZE)
                    val durationColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION)
                    val artistColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST)
                    val titleColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE)
                    val albumColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM)
                    val dataColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA)

                    while (cursor.moveToNext()) {
                        val id = cursor.getLong(idColumn)
                        // Null text columns become "Unknown" and a null path becomes an empty
                        // string, so AudioFile never receives null for these.
                        val name = cursor.getString(nameColumn) ?: "Unknown"
                        val size = cursor.getLong(sizeColumn)
                        val duration = cursor.getLong(durationColumn)
                        val artist = cursor.getString(artistColumn) ?: "Unknown"
                        val title = cursor.getString(titleColumn) ?: "Unknown"
                        val album = cursor.getString(albumColumn) ?: "Unknown"
                        val path = cursor.getString(dataColumn) ?: ""

                        // Builds a per-item URI from the row id, e.g. id 42 becomes the external
                        // audio URI with "/42" appended.
                        val contentUri = android.net.Uri.withAppendedPath(
                            MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                            id.toString()
                        )

                        files.add(
                            com.example.audiocover.domain.model.AudioFile(
                                id = id.toString(),
                                name = name,
                                uri = contentUri,
                                size = size,
                                duration = duration,
                                artist = artist,
                                title = title,
                                album = album,
                                path = path
                            )
                        )
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            emit(files)
        }
    }

    // Reads the duration in ms via MediaMetadataRetriever
    private fun getDuration(context: Context, uri: Uri): Long? {
        // The retriever is released in the finally block whether or not extraction succeeds.
        val retriever = MediaMetadataRetriever()
        return try {
            retriever.setDataSource(context, uri)
            val time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
            // Returns null when the key is absent; a non-numeric value throws and is caught below,
            // also giving null.
            time?.toLong()
        } catch (e: Exception) {
            null
        } finally {
            retriever.release()
        }
    }
}

/**
 * Resolves a display name for a URI, preferring the provider's DISPLAY_NAME and otherwise falling
 * back to the last path segment.
 */
fun getFileName(context: Context, uri: Uri): String? {
    var result: String? = null
    // Only content URIs are queried; any other scheme goes straight to the path fallback.
    if (uri.scheme == "content") {
        val cursor = context.contentResolver.query(uri, null, null, null, null)
        cursor?.use {
            if (it.moveToFirst()) {
                val index = it.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME)
                if (index != -1) {
                    result = it.getString(index)
                }
            }
        }
    }
    // Also covers content URIs whose query gave no row or no DISPLAY_NAME column.
    if (result == null) {
        result = uri.path
        // e.g. a path of "/music/song.mp3" yields "song.mp3"; a null path leaves the result null.
        val cut = result?.lastIndexOf('/')
        if (cut != null && cut != -1) {
            result = result?.substring(cut + 1)
        }
    }
    return result
}
