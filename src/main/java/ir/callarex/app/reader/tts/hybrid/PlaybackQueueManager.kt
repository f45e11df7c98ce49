/*
 * Plays queued 16-bit mono PCM clips one at a time, each through its own AudioTrack, and reports
 * start, done and error for each clip to a TTS engine listener on the main thread. enqueue tags
 * each clip with the current generation and puts it on an unbounded channel. A single consumer
 * coroutine on the IO dispatcher takes clips in order and drops any clip whose generation is no
 * longer current. stopAll bumps the generation, cancels the running playback job, pauses and
 * flushes the live track and empties the queue, so stale clips and their callbacks are suppressed.
 * close runs stopAll, then cancels the scope and closes the channel, so later enqueue calls report
 * an error.
 */
package ir.callarex.app.reader.tts.hybrid

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.os.SystemClock
import android.util.Log

import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicLong

import kotlin.math.abs
import kotlin.math.sqrt

import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.Channel

import org.readium.navigator.media.tts.TtsEngine
import org.readium.navigator.media.tts.android.AndroidTtsEngine

/**
 * sampleRate sets both the AudioTrack output rate and the fade length, so it must match the rate
 * of the PCM passed to enqueue.
 */
class PlaybackQueueManager(
    private val sampleRate: Int = 22050,
    private val listener: TtsEngine.Listener<AndroidTtsEngine.Error>?
) {

    private val TAG = "PlaybackQueueManager"
    /**
     * Unlimited capacity means trySend in enqueue never fails for lack of space; it fails only
     * after the channel is closed.
     */
    private val channel = Channel<QueuedItem>(Channel.UNLIMITED)
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Written by the playback coroutine and read by stopAll on the caller's thread, so stopAll can
     * silence the clip that is playing.
     */
    @Volatile
    private var currentTrack: AudioTrack? = null

    /**
     * Holds the job for the clip now playing, so stopAll can cancel it from outside the consumer
     * loop.
     */
    @Volatile
    private var playbackJob: Job? = null

    // Bumped by stopAll(); items carrying an older value are skipped or stopped.
    private val generation = AtomicLong(0)

    /**
     * Read once per clip when its track is set up, so a change takes effect from the next clip,
     * not mid-clip.
     */
    @Volatile
    private var playbackConfig: TtsPlaybackConfig = TtsPlaybackConfig.of(1.0, 1.0)

    @Volatile
    private var isPlaying = false

    fun setPlaybackParameters(speed: Double, pitch: Double) {
        playbackConfig = TtsPlaybackConfig.of(speed, pitch)
    }

    data class QueuedItem(
        val id: TtsEngine.RequestId,
        val pcm: ShortArray,
        val generation: Long
    )

    /**
     * The single consumer keeps clips strictly in queue order; it runs until the channel is closed
     * or the scope is cancelled.
     */
    init {
        scope.launch {
            for (item in channel) {
                // Clips queued before the latest stopAll are dropped silently, with no listener
                // callback.
                if (item.generation != generation.get()) {
                    continue
                }

                try {
                    isPlaying = true
                    Log.d(TAG, "▶️ Starting playback for ${item.id} (Size: ${item.pcm.size})")

                    // The generation is checked again on Main because stopAll may run while the
                    // coroutine switches threads.
                    withContext(Dispatchers.Main) {
                        if (item.generation == generation.get()) {
                            listener?.onStart(item.id)
                        }
                    }

                    var playbackCompletedNormally = false
                    // coroutineScope waits for the child; if playPcmBlocking throws, that
                    // exception leaves this block and reaches the catch below.
                    coroutineScope {
                        // LAZY start publishes the job in the field before any audio is written,
                        // so stopAll can cancel it at any point.
                        val playbackJob = launch(start = CoroutineStart.LAZY) {
                            playPcmBlocking(item.pcm, item.generation)
                        }
                        this@PlaybackQueueManager.playbackJob = playbackJob
                        // If stopAll ran before the field was set, it could not see this job, so
                        // the job is cancelled here instead.
                        if (item.generation != generation.get()) {
                            playbackJob.cancel()
                        }
                        playbackJob.start()
                        playbackJob.join()

                        // A job cancelled by stopAll ends as cancelled, and onDone is not sent for
                        // it.
                        if (playbackJob.isCancelled) {
                            Log.d(TAG, "⏹ Playback stopped before completion for ${item.id}")
                        } else {
                            playbackCompletedNormally = true
                        }
                    }

                    // onDone is sent only when the clip played to its end and no stopAll happened
                    // in the meantime.
                    if (playbackCompletedNormally && item.generation == generation.get()) {
                        Log.d(TAG, "⏹ Finished playback for ${item.id}")
                        withContext(Dispatchers.Main) {
                            if (item.generation == generation.get()) {
                                listener?.onDone(item.id)
                            }
                        }
                    }

                } catch (e: CancellationException) {
                    // This branch is checked first because CancellationException is also an
                    // Exception; cancellations therefore make no listener call, and only real
                    // failures reach the error branch.
                    Log.d(TAG, "⏹ Playback coroutine cancelled for ${item.id}")
                } catch (e: Exception) {
                    Log.e(TAG, "💥 Error during playback: ${e.message}", e)
                    withContext(Dispatchers.Main) {
                        if (item.generation == generation.get()) {
                            listener?.onError(item.id, AndroidTtsEngine.Error.Output)
                        }
                    }
                } finally {
                    isPlaying = false
                }
            }
        }
    }

    /**
     * This runs on the caller's thread, so the error callback for an empty or rejected clip also
     * fires on that thread, not on Main.
     */
    fun enqueue(requestId: TtsEngine.RequestId, pcm: ShortArray) {
        if (pcm.isEmpty()) {
            listener?.onError(requestId, AndroidTtsEngine.Error.Output)
            return
        }
        // The clip takes the generation current at call time, so a later stopAll invalidates it.
        val enqueued = channel.trySend(
            QueuedItem(
                id = requestId,
                pcm = pcm,
                generation = generation.get()
            )
        ).isSuccess
        if (!enqueued) {
            listener?.onError(requestId, AndroidTtsEngine.Error.Output)
        }
    }

    /**
     * The fade works on a copy, so the caller's array is not changed.
     */
    private suspend fun playPcmBlocking(pcm: ShortArray, itemGeneration: Long) = withContext(Dispatchers.IO) {
        if (pcm.isEmpty()) return@withContext

        val processedPcm = pcm.copyOf()
        logPcmDiagnostics("before-fade", processedPcm)
        // At 22050 Hz, 22050 * 12 / 1000 = 264 samples are ramped at each end.
        applyFadeInOut(processedPcm, fadeMs = 12)
        logPcmDiagnostics("after-fade", processedPcm)

        val minBufferSize = AudioTrack.getMinBufferSize(
            sampleRate,
            AudioFormat.CHANNEL_OUT_MONO,
            AudioFormat.ENCODING_PCM_16BIT
        )
        // getMinBufferSize returns a negative error code for an unsupported format, so anything up
        // to zero is rejected.
        if (minBufferSize <= 0) {
            throw IllegalStateException("AudioTrack does not support sampleRate=$sampleRate (minBuffer=$minBufferSize)")
        }
        val playbackConfig = playbackConfig
        val bufferSize = TtsPlaybackConfig.bufferSizeBytes(minBufferSize)

        val track = AudioTrack.Builder()
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ASSISTANCE_ACCESSIBILITY)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build()
            )
            .setAudioFormat(
                AudioFormat.Builder()
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setSampleRate(sampleRate)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                    .build()
            )
            .setTransferMode(AudioTrack.MODE_STREAM)
            .setBufferSizeInBytes(bufferSize)
            .build()

        // The track is released before the throw, so its native resources are freed; the consumer
        // then reports an Output error.
        if (track.state != AudioTrack.STATE_INITIALIZED) {
            val state = track.state
            track.release()
            throw IllegalStateException("AudioTrack initialization failed (state=$state, rate=$sampleRate, buffer=$bufferSize)")
        }

        try {
            // The track is published before play so that stopAll can pause and flush it from
            // another thread.
            currentTrack = track
            if (!isActive || itemGeneration != generation.get()) return@withContext

            playbackConfig.applyTo(track)
            track.play()

            // bufferSize is in bytes and the chunk holds shorts, so 8192 bytes gives a 4096-sample
            // chunk; the chunk is never smaller than 1024 samples.
            val chunk = ShortArray(maxOf(bufferSize / 2, 1024))
            var offset = 0
            while (isActive && itemGeneration == generation.get() && offset < processedPcm.size) {
                val toWrite = minOf(chunk.size, processedPcm.size - offset)
                System.arraycopy(processedPcm, offset, chunk, 0, toWrite)
                val written = track.write(chunk, 0, toWrite, AudioTrack.WRITE_BLOCKING)
                if (written < 0) {
                    throw IllegalStateException("AudioTrack.write failed: $written")
                }
                // A write of 0 samples is retried after 4 ms; a positive count advances the offset
                // by the number of samples written.
                if (written == 0) {
                    delay(4L)
                } else {
                    offset += written
                }
            }

            // For mono, frames equal samples, so the head position can be compared directly with
            // the array size.
            val total = processedPcm.size
            val startWaitAt = SystemClock.elapsedRealtime()
            val drainTimeoutMs = playbackConfig.drainTimeoutMs(bufferSize, sampleRate)
            // The loop waits for the play head to reach the last sample, so the tail is not cut
            // off when the track is released; it also ends if the track stops playing.
            while (isActive && itemGeneration == generation.get() && track.playState == AudioTrack.PLAYSTATE_PLAYING) {
                val head = track.playbackHeadPosition
                if (head >= total) break
                // A head that stops short of the end is treated as a failure once the timeout set
                // by the config has passed.
                if (SystemClock.elapsedRealtime() - startWaitAt > drainTimeoutMs) {
                    throw IllegalStateException("AudioTrack tail did not drain. head=$head / total=$total")
                }
                delay(8L)
            }
        } finally {
            // Each cleanup step is wrapped separately, so a failure in pause or flush does not
            // skip release.
            runCatching {
                if (track.playState == AudioTrack.PLAYSTATE_PLAYING) {
                    track.pause()
                }
                track.flush()
            }
            runCatching { track.release() }
            // The field is cleared only if it still points to this track, since stopAll may
            // already have cleared it.
            if (currentTrack === track) {
                currentTrack = null
            }
        }
    }

    /**
     * Applies a linear ramp from silence at the outer edges. With 264 fade samples, pcm[0] gets
     * gain 0 and pcm[132] gets 0.5. The cap of half the length keeps the two ramps from
     * overlapping; a one-sample clip gets zero fade samples and is left unchanged.
     */
    private fun applyFadeInOut(pcm: ShortArray, fadeMs: Int) {
        if (pcm.isEmpty()) return
        val fadeSamples = (sampleRate * fadeMs / 1000)
            .coerceAtLeast(1)
            .coerceAtMost(pcm.size / 2)

        for (i in 0 until fadeSamples) {
            val gain = i.toFloat() / fadeSamples.toFloat()
            val startIndex = i
            val endIndex = pcm.lastIndex - i
            pcm[startIndex] = (pcm[startIndex] * gain).toInt().coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt()).toShort()
            pcm[endIndex] = (pcm[endIndex] * gain).toInt().coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt()).toShort()
        }
    }

    /**
     * Logs the sample count, the peak absolute value, the RMS and the first 12 samples, to show
     * the effect of the fade.
     */
    private fun logPcmDiagnostics(label: String, pcm: ShortArray) {
        if (pcm.isEmpty()) {
            Log.d(TAG, "🔎 PCM[$label] empty")
            return
        }
        var peak = 0
        var sumSquares = 0.0
        val preview = pcm.take(12).map { it.toInt() }
        for (sample in pcm) {
            val s = sample.toInt()
            val abs = abs(s)
            if (abs > peak) peak = abs
            sumSquares += s.toDouble() * s.toDouble()
        }
        // For the samples 3 and -4, RMS = sqrt((9 + 16) / 2), which is about 3.5, and the log
        // shows 3.
        val rms = sqrt(sumSquares / pcm.size.toDouble())
        Log.d(
            TAG,
            "🔎 PCM[$label] samples=${pcm.size}, peak=$peak, rms=${rms.toInt()}, first12=$preview"
        )
    }

    /**
     * The generation is bumped first, so every check already in progress sees the clip as stale.
     * Then the job is cancelled and the track is silenced. Nothing here calls the listener.
     */
    fun stopAll() {
        Log.d(TAG, "🛑 Stopping all playback and clearing queue.")
        generation.incrementAndGet() // This instantly invalidates everything

        playbackJob?.cancel()
        playbackJob = null
        
        runCatching {
            currentTrack?.pause()
            currentTrack?.flush()
        }
        currentTrack = null

        // Clips removed here would also be skipped by the generation check, but draining them
        // frees their PCM arrays at once.
        while (channel.tryReceive().isSuccess) {}
        
        isPlaying = false
    }

    /**
     * After close, the consumer is gone and enqueue reports an Output error for every call, so the
     * instance cannot be reused.
     */
    fun close() {
        stopAll()
        scope.cancel() // Hard cancel the scope to kill the consumer loop immediately
        channel.close()
        Log.d(TAG, "🧹 PlaybackQueueManager closed.")
    }
}
