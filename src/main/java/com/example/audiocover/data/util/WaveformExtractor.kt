package com.example.audiocover.data.util

import android.content.Context
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.net.Uri
import android.util.Log
import java.nio.ByteBuffer
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Produces exactly TARGET_SAMPLES amplitudes in [0, 1]; a flat list of 0.5 is returned when there
 * is no audio track, nothing is decoded, or any step fails.
 */
object WaveformExtractor {
    private const val TAG = "WaveformExtractor"
    private const val TARGET_SAMPLES = 100

    /**
     * Runs on the IO dispatcher because extractor and codec calls block.
     */
    suspend fun extractWaveform(context: Context, uri: Uri): List<Float> = withContext(Dispatchers.IO) {
        val extractor = MediaExtractor()
        var codec: MediaCodec? = null
        try {
            extractor.setDataSource(context, uri, null)
            
            // Select the first audio track
            var audioIndex = -1
            var format: MediaFormat? = null
            for (i in 0 until extractor.trackCount) {
                val trackFormat = extractor.getTrackFormat(i)
                // A track without a MIME type is treated as non-audio.
                val mime = trackFormat.getString(MediaFormat.KEY_MIME) ?: ""
                if (mime.startsWith("audio/")) {
                    audioIndex = i
                    format = trackFormat
                    break
                }
            }

            if (audioIndex == -1 || format == null) {
                Log.e(TAG, "No audio track found in $uri")
                return@withContext List(TARGET_SAMPLES) { 0.5f }
            }

            extractor.selectTrack(audioIndex)
            val mime = format.getString(MediaFormat.KEY_MIME) ?: ""
            codec = MediaCodec.createDecoderByType(mime)
            codec.configure(format, null, null, 0)
            codec.start()

            val bufferInfo = MediaCodec.BufferInfo()
            val rawAmplitudes = mutableListOf<Float>()
            var isInputEOS = false
            var isOutputEOS = false
            var decodedFrameCount = 0
            // Caps the number of decoded output buffers that are analyzed.
            val maxFramesToDecode = 15000 

            // Runs until the decoder hands back its end-of-stream buffer, so the frames it still
            // holds when the input ends are drained too.
            while (!isOutputEOS && decodedFrameCount < maxFramesToDecode) {
                // Timeout is 500 microseconds; a negative index means no input buffer is free yet,
                // or the input has ended, and the loop goes on to drain output.
                val inputBufferIndex = if (isInputEOS) -1 else codec.dequeueInputBuffer(500)
                if (inputBufferIndex >= 0) {
                    val inputBuffer: ByteBuffer? = codec.getInputBuffer(inputBufferIndex)
                    if (inputBuffer != null) {
                        val sampleSize = extractor.readSampleData(inputBuffer, 0)
                        if (sampleSize < 0) {
                            codec.queueInputBuffer(inputBufferIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                            isInputEOS = true
                        } else {
                            val presentationTimeUs = extractor.sampleTime
                            codec.queueInputBuffer(inputBufferIndex, 0, sampleSize, presentationTimeUs, 0)
                            extractor.advance()
                        }
                    }
                }

                var outputBufferIndex = codec.dequeueOutputBuffer(bufferInfo, 500)
                // Negative return codes, such as try-again or format-changed, end this drain pass.
                while (outputBufferIndex >= 0) {
                    val outputBuffer: ByteBuffer? = codec.getOutputBuffer(outputBufferIndex)
                    if (outputBuffer != null) {
                        // Extract max (peak) amplitude for this window of decoded samples.
                        var maxVal = 0
                        
                        // Reads one 16-bit sample per step of 8 over the buffer's sample count.
                        for (i in 0 until bufferInfo.size / 2 step 8) {
                            if (outputBuffer.remaining() >= 2) {
                                // Widened to Int before abs, so -32768 becomes 32768 instead of
                                // overflowing a Short.
                                val sample = outputBuffer.getShort(bufferInfo.offset + i * 2).toInt()
                                val absVal = abs(sample)
                                if (absVal > maxVal) {
                                    maxVal = absVal
                                }
                            } else {
                                break
                            }
                        }
                        // One peak per output buffer, so an empty buffer adds 0.
                        rawAmplitudes.add(maxVal.toFloat())
                        decodedFrameCount++
                    }
                    // Every dequeued index goes back to the codec, even when its buffer is null,
                    // or the decoder runs out of output buffers.
                    codec.releaseOutputBuffer(outputBufferIndex, false)
                    if (bufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) isOutputEOS = true
                    outputBufferIndex = codec.dequeueOutputBuffer(bufferInfo, 500)
                }
            }

            // Stop and release failures are only logged, so the amplitudes already collected are
            // still returned.
            try {
                codec.stop()
                codec.release()
            } catch (e: Exception) {
                Log.e(TAG, "Error stopping codec", e)
            }
            extractor.release()

            // Downsample to exact TARGET_SAMPLES length
            if (rawAmplitudes.isNotEmpty()) {
                val downsampled = mutableListOf<Float>()
                val sizeFactor = rawAmplitudes.size / TARGET_SAMPLES.toFloat()
                for (i in 0 until TARGET_SAMPLES) {
                    // With 250 peaks, sizeFactor is 2.5 and i = 3 picks index 7; with 40 peaks,
                    // indices repeat (0, 0, 0, 1, ...).
                    val index = (i * sizeFactor).toInt().coerceIn(0, rawAmplitudes.size - 1)
                    downsampled.add(rawAmplitudes[index])
                }
                
                // Normalize the downsampled list to [0.0, 1.0]
                val maxVal = downsampled.maxOrNull() ?: 1f
                // An all-zero list keeps divisor 1 so it stays zeros instead of dividing by zero.
                val baseMax = if (maxVal > 0f) maxVal else 1f
                return@withContext downsampled.map { it / baseMax }
            }

            return@withContext List(TARGET_SAMPLES) { 0.5f }
        } catch (e: Exception) {
            Log.e(TAG, "Error extracting waveform from $uri", e)
            try {
                // The decoder, once created, is released too; a failing second release is ignored
                // so the fallback list is still returned.
                extractor.release()
                codec?.release()
            } catch (ex: Exception) {}
            return@withContext List(TARGET_SAMPLES) { 0.5f }
        }
    }
}
