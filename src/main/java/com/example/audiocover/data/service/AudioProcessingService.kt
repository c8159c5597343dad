package com.example.audiocover.data.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import android.net.Uri
import android.os.IBinder
import android.util.Log
import dagger.hilt.android.AndroidEntryPoint
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch

/**
 * Runs the trim, audio convert and video convert jobs that AudioRepositoryImpl starts, one at a
 * time off the main thread, as a foreground service that stops itself after each job.
 */
@AndroidEntryPoint(Service::class)
class AudioProcessingService : Hilt_AudioProcessingService() {

    companion object {
        private const val TAG = "AudioProcessingService"
        private const val CHANNEL_ID = "media_processing"
        private const val NOTIFICATION_ID = 1
        private const val TIMEOUT_US = 10_000L

        // No replay, so a new job never sees an earlier job's values; emit suspends rather than
        // drop a value while a collector is behind.
        private val _progressFlow = MutableSharedFlow<Float>(extraBufferCapacity = 64)

        /** 0..100 as the running job advances, 100f once its file is complete, -1f on failure. */
        val progressFlow = _progressFlow.asSharedFlow()
    }

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO.limitedParallelism(1))
    private var lastPercent = -1

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val manager = getSystemService(NotificationManager::class.java)
        manager?.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "Media processing", NotificationManager.IMPORTANCE_LOW)
        )
        val notification = Notification.Builder(this, CHANNEL_ID)
            .setContentTitle("Processing media")
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .build()
        startForeground(NOTIFICATION_ID, notification)

        scope.launch {
            val outputPath = intent?.getStringExtra("outputPath")
            try {
                val input = Uri.parse(intent?.getStringExtra("inputUri") ?: throw IOException("No input"))
                val output = File(outputPath ?: throw IOException("No output path"))
                lastPercent = -1
                when (intent.action) {
                    "ACTION_TRIM" -> trim(input, output, intent.getLongExtra("startMs", 0L), intent.getLongExtra("endMs", 0L))
                    "ACTION_CONVERT" -> convert(
                        input, output, intent.getStringExtra("codec") ?: "WAV", intent.getIntExtra("bitrate", 128_000),
                        intent.getIntExtra("sampleRate", 44100), intent.getIntExtra("channels", 2),
                        intent.getLongExtra("durationMs", 0L)
                    )
                    "ACTION_VIDEO_CONVERT" -> convertVideo(
                        input, output, intent.getStringExtra("format") ?: "MP4", intent.getBooleanExtra("extractAudio", false)
                    )
                    else -> throw IOException("Unknown action ${intent.action}")
                }
                _progressFlow.emit(100f)
            } catch (e: Exception) {
                Log.e(TAG, "Job failed", e)
                outputPath?.let { File(it).delete() }
                _progressFlow.emit(-1f)
            } finally {
                stopSelf(startId)
            }
        }
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    // Emits each whole percent once; 100 is left for the finished file.
    private suspend fun report(done: Long, total: Long) {
        if (total <= 0) return
        val percent = (done * 100 / total).coerceIn(0, 99).toInt()
        if (percent != lastPercent) {
            lastPercent = percent
            _progressFlow.emit(percent.toFloat())
        }
    }

    /** Writes a WAV holding exactly the PCM frames from startMs to endMs, counted in decoded frames. */
    private suspend fun trim(input: Uri, output: File, startMs: Long, endMs: Long) {
        WavWriter(output).use { wav ->
            var position = 0L
            decode(input) { rate, channels, samples ->
                wav.rate = rate
                wav.channels = channels
                val startFrame = startMs * rate / 1000
                val endFrame = endMs * rate / 1000
                val frames = samples.size / channels
                val from = (startFrame - position).coerceIn(0, frames.toLong()).toInt()
                val to = (endFrame - position).coerceIn(0, frames.toLong()).toInt()
                if (to > from) wav.write(samples.copyOfRange(from * channels, to * channels))
                position += frames
                report(position - startFrame, endFrame - startFrame)
                position < endFrame
            }
        }
    }

    /** Decodes, resamples to sampleRate, remixes to channels, and writes WAV or AAC in MPEG-4. */
    private suspend fun convert(
        input: Uri, output: File, codec: String, bitrate: Int, sampleRate: Int, channels: Int, durationMs: Long
    ) {
        val wav = if (codec.uppercase() == "WAV") WavWriter(output).apply { rate = sampleRate; this.channels = channels } else null
        val aac = if (wav == null) AacWriter(output, sampleRate, channels, bitrate) else null
        var resampler: Resampler? = null
        var decoded = 0L
        try {
            decode(input) { rate, inChannels, samples ->
                val r = resampler ?: Resampler(rate, inChannels, sampleRate, channels).also { resampler = it }
                val out = r.process(samples)
                wav?.write(out)
                aac?.write(out)
                decoded += samples.size / inChannels
                report(decoded, durationMs * rate / 1000)
                true
            }
            val tail = resampler?.process(ShortArray(0), last = true) ?: ShortArray(0)
            wav?.write(tail)
            aac?.write(tail)
            aac?.finish()
        } finally {
            wav?.close()
            aac?.release()
        }
    }

    /** Copies the tracks, unchanged, into the chosen container; with extractAudio the audio track alone into MPEG-4. */
    private suspend fun convertVideo(input: Uri, output: File, format: String, extractAudio: Boolean) {
        val extractor = MediaExtractor()
        try {
            extractor.setDataSource(this, input, null)
            val tracks = (0 until extractor.trackCount).filter {
                !extractAudio || extractor.getTrackFormat(it).getString(MediaFormat.KEY_MIME)?.startsWith("audio/") == true
            }.let { if (extractAudio) it.take(1) else it }
            if (tracks.isEmpty()) throw IOException("No track to copy in $input")
            val container = when {
                extractAudio -> MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4
                format.uppercase() == "WEBM" -> MediaMuxer.OutputFormat.MUXER_OUTPUT_WEBM
                format.uppercase() == "3GP" -> MediaMuxer.OutputFormat.MUXER_OUTPUT_3GPP
                else -> MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4
            }
            val muxer = MediaMuxer(output.absolutePath, container)
            try {
                var durationUs = 0L
                val muxerTracks = tracks.associateWith { track ->
                    val trackFormat = extractor.getTrackFormat(track)
                    if (trackFormat.containsKey(MediaFormat.KEY_DURATION)) {
                        durationUs = maxOf(durationUs, trackFormat.getLong(MediaFormat.KEY_DURATION))
                    }
                    extractor.selectTrack(track)
                    muxer.addTrack(trackFormat)
                }
                muxer.start()
                val buffer = ByteBuffer.allocate(1 shl 20)
                val info = MediaCodec.BufferInfo()
                while (true) {
                    buffer.clear()
                    val size = extractor.readSampleData(buffer, 0)
                    if (size < 0) break
                    val flags = if (extractor.sampleFlags and MediaExtractor.SAMPLE_FLAG_SYNC != 0) MediaCodec.BUFFER_FLAG_KEY_FRAME else 0
                    info.set(0, size, extractor.sampleTime, flags)
                    muxer.writeSampleData(muxerTracks.getValue(extractor.sampleTrackIndex), buffer, info)
                    report(extractor.sampleTime, durationUs)
                    extractor.advance()
                }
                muxer.stop()
            } finally {
                muxer.release()
            }
        } finally {
            extractor.release()
        }
    }

    /**
     * Decodes the input's first audio track to 16-bit PCM. [sink] gets the output's sample rate,
     * its channel count and each chunk of interleaved samples, and returns false to stop early.
     */
    private suspend fun decode(input: Uri, sink: suspend (Int, Int, ShortArray) -> Boolean) {
        val extractor = MediaExtractor()
        try {
            extractor.setDataSource(this, input, null)
            val track = (0 until extractor.trackCount).firstOrNull {
                extractor.getTrackFormat(it).getString(MediaFormat.KEY_MIME)?.startsWith("audio/") == true
            } ?: throw IOException("No audio track in $input")
            val format = extractor.getTrackFormat(track)
            extractor.selectTrack(track)
            var rate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE)
            var channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
            val codec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME)!!)
            try {
                codec.configure(format, null, null, 0)
                codec.start()
                val info = MediaCodec.BufferInfo()
                var inputDone = false
                while (true) {
                    if (!inputDone) {
                        val index = codec.dequeueInputBuffer(TIMEOUT_US)
                        if (index >= 0) {
                            val buffer = codec.getInputBuffer(index)!!.apply { clear() }
                            val size = extractor.readSampleData(buffer, 0)
                            if (size < 0) {
                                codec.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                                inputDone = true
                            } else {
                                codec.queueInputBuffer(index, 0, size, extractor.sampleTime, 0)
                                extractor.advance()
                            }
                        }
                    }
                    val index = codec.dequeueOutputBuffer(info, TIMEOUT_US)
                    if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        rate = codec.outputFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE)
                        channels = codec.outputFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
                    } else if (index >= 0) {
                        val buffer = codec.getOutputBuffer(index)!!
                        buffer.position(info.offset).limit(info.offset + info.size)
                        val samples = ShortArray(info.size / 2)
                        buffer.order(ByteOrder.nativeOrder()).asShortBuffer().get(samples)
                        codec.releaseOutputBuffer(index, false)
                        val more = samples.isEmpty() || sink(rate, channels, samples)
                        if (!more || info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) break
                    }
                }
                codec.stop()
            } finally {
                codec.release()
            }
        } finally {
            extractor.release()
        }
    }

    /** Linear resampling and channel remixing over a stream of interleaved 16-bit chunks. */
    private class Resampler(
        private val inRate: Int, private val inChannels: Int, private val outRate: Int, private val outChannels: Int
    ) {
        private var carry = ShortArray(0) // the previous chunk's last frame, already remixed
        private var base = 0L // input frame index of the first frame in the current window
        private var next = 0L // index of the next output frame

        fun process(input: ShortArray, last: Boolean = false): ShortArray {
            val frames = carry + remix(input)
            val count = frames.size / outChannels
            // A window of count input frames gives at most count * outRate / inRate + 2 output frames.
            val out = ShortArray(((count.toLong() * outRate / inRate + 2) * outChannels).toInt())
            var size = 0
            while (true) {
                val exact = next * inRate
                val i = (exact / outRate - base).toInt()
                val fraction = (exact % outRate).toDouble() / outRate
                if (i + 1 >= count && !(last && i < count)) break
                for (c in 0 until outChannels) {
                    val a = frames[i * outChannels + c]
                    val b = if (i + 1 < count) frames[(i + 1) * outChannels + c] else a
                    out[size++] = (a + (b - a) * fraction).toInt().toShort()
                }
                next++
            }
            if (count > 0) {
                carry = frames.copyOfRange((count - 1) * outChannels, count * outChannels)
                base += count - 1
            }
            return out.copyOf(size)
        }

        private fun remix(input: ShortArray): ShortArray {
            if (inChannels == outChannels) return input
            val frames = input.size / inChannels
            return ShortArray(frames * outChannels) { n ->
                val frame = n / outChannels
                if (outChannels == 1) {
                    ((0 until inChannels).sumOf { input[frame * inChannels + it].toInt() } / inChannels).toShort()
                } else {
                    input[frame * inChannels + minOf(n % outChannels, inChannels - 1)]
                }
            }
        }
    }

    /** 16-bit PCM after a 44-byte gap; the RIFF header is filled in on close, once the size is known. */
    private class WavWriter(file: File) : AutoCloseable {
        private val out = RandomAccessFile(file, "rw").apply { setLength(0); seek(44) }
        var rate = 0
        var channels = 1

        fun write(samples: ShortArray) {
            val bytes = ByteBuffer.allocate(samples.size * 2).order(ByteOrder.LITTLE_ENDIAN)
            bytes.asShortBuffer().put(samples)
            out.write(bytes.array())
        }

        override fun close() {
            val dataSize = (out.length() - 44).toInt()
            val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
                .put("RIFF".toByteArray()).putInt(36 + dataSize).put("WAVE".toByteArray())
                .put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(channels.toShort())
                .putInt(rate).putInt(rate * channels * 2).putShort((channels * 2).toShort()).putShort(16)
                .put("data".toByteArray()).putInt(dataSize)
            out.seek(0)
            out.write(header.array())
            out.close()
        }
    }

    /** Encodes 16-bit PCM to AAC and muxes it into an MPEG-4 file. */
    private class AacWriter(file: File, private val rate: Int, private val channels: Int, bitrate: Int) {
        private val codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC)
        private val muxer = MediaMuxer(file.absolutePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
        private val info = MediaCodec.BufferInfo()
        private var track = -1
        private var queuedFrames = 0L

        init {
            val format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, rate, channels)
            format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate)
            format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC)
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
            codec.start()
        }

        fun write(samples: ShortArray) {
            val bytes = ByteBuffer.allocate(samples.size * 2).order(ByteOrder.nativeOrder())
            bytes.asShortBuffer().put(samples)
            while (bytes.hasRemaining()) {
                val index = codec.dequeueInputBuffer(TIMEOUT_US)
                if (index >= 0) {
                    val buffer = codec.getInputBuffer(index)!!.apply { clear() }
                    val size = minOf(buffer.remaining(), bytes.remaining())
                    buffer.put(bytes.array(), bytes.position(), size)
                    bytes.position(bytes.position() + size)
                    codec.queueInputBuffer(index, 0, size, queuedFrames * 1_000_000 / rate, 0)
                    queuedFrames += size / (2 * channels)
                }
                drain(untilEnd = false)
            }
        }

        fun finish() {
            var index = -1
            while (index < 0) {
                index = codec.dequeueInputBuffer(TIMEOUT_US)
                if (index < 0) drain(untilEnd = false)
            }
            codec.queueInputBuffer(index, 0, 0, queuedFrames * 1_000_000 / rate, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
            drain(untilEnd = true)
            muxer.stop()
        }

        fun release() {
            codec.release()
            muxer.release()
        }

        private fun drain(untilEnd: Boolean) {
            while (true) {
                val index = codec.dequeueOutputBuffer(info, TIMEOUT_US)
                if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    track = muxer.addTrack(codec.outputFormat)
                    muxer.start()
                } else if (index >= 0) {
                    if (info.size > 0 && info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG == 0) {
                        muxer.writeSampleData(track, codec.getOutputBuffer(index)!!, info)
                    }
                    codec.releaseOutputBuffer(index, false)
                    if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) return
                } else if (!untilEnd) {
                    return
                }
            }
        }
    }
}
