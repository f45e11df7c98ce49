/*
 * Routes speech requests either to the wrapped Android system engine or to an on-device Persian
 * pipeline. Text with no Persian language code and no Arabic-script characters goes straight to
 * the system engine. All other text is normalized, phonemized and run through a Piper ONNX model
 * on an IO coroutine, and the PCM is enqueued on a PlaybackQueueManager on the main thread. A
 * generation counter, bumped by stop(), tags every request and any look-ahead PCM, so output from
 * a stopped request is dropped instead of played. A non-null listener must be set before Persian
 * audio can play, because setListener creates the playback queue.
 */
package ir.callarex.app.reader.tts.hybrid

import android.content.Context
import android.util.Log
import ir.callarex.app.tts.PhonemeMapper
import ir.callarex.app.tts.Phonemizer
import ir.callarex.app.tts.PiperOnnxModel
import java.io.File
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.readium.navigator.media.tts.TtsEngine
import org.readium.navigator.media.tts.TtsPreloadingEngine
import org.readium.navigator.media.tts.android.AndroidTtsEngine
import org.readium.navigator.media.tts.android.AndroidTtsPreferences
import org.readium.navigator.media.tts.android.AndroidTtsSettings
import org.readium.r2.shared.ExperimentalReadiumApi
import org.readium.r2.shared.util.Language

/**
 * Universal Hybrid TTS Engine:
 * - Non-Farsi → AndroidTtsEngine (system fallback)
 * - Farsi text → Phonemizer → PiperOnnxModel → PlaybackQueueManager
 *
 * Dynamically switches based on language, supports real-time controls.
 */
@OptIn(ExperimentalReadiumApi::class)
class HybridTtsEngine(
    private val context: Context,
    private val systemEngine: AndroidTtsEngine,
    private val modelFile: File,
    private val configFile: File,
    private val sampleRate: Int
) : TtsEngine<
        AndroidTtsSettings,
        AndroidTtsPreferences,
        AndroidTtsEngine.Error,
        AndroidTtsEngine.Voice
        >, TtsPreloadingEngine {

    // Application context handed to Phonemizer for both initialization and phonemization.
    private val appContext = context.applicationContext
    // SupervisorJob keeps one failed synthesis job from cancelling the scope or the other jobs,
    // and all jobs run on the IO dispatcher.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    // Serializes lazy initialization, so concurrent speak calls never run initOnce at the same
    // time.
    private val initMutex = Mutex()
    // Allows one synthesis at a time on the shared model, and close() also takes it before closing
    // the model.
    private val synthesisMutex = Mutex()
    // Jobs launched by speak that stop() may need to cancel; each job removes itself when it
    // completes.
    private val activeJobs = ConcurrentHashMap.newKeySet<Job>()
    // Incremented by every stop(); a request captures it at start and discards its results if it
    // has changed since.
    private val generation = AtomicLong(0)
    @Volatile private var closed = false
    @Volatile private var initialized = false
    // Normalized look-ahead text from prepareNext, or null when none is pending or the text was
    // not Persian.
    @Volatile private var nextPersianText: String? = null
    // PCM synthesized ahead for the next request; the next Persian speak clears it whether or not
    // it matches.
    @Volatile private var prepared: PreparedPcm? = null
    private var listener: TtsEngine.Listener<AndroidTtsEngine.Error>? = null
    // Created lazily by getPiperModel and only touched while synthesisMutex is held.
    private var piperModel: PiperOnnxModel? = null

    // ---------------------------------------------------------------------
    // 🔹 Settings & State
    // ---------------------------------------------------------------------
    private val _settings = MutableStateFlow(
        systemEngine.settings.value.let { base ->
            base.copy(
                speed = TtsPlaybackConfig.clamp(base.speed),
                pitch = TtsPlaybackConfig.clamp(base.pitch)
            )
        },
    )
    // Speed and pitch are clamped at construction; submitPreferences later replaces the value with
    // the system engine's resulting settings.
    override val settings: StateFlow<AndroidTtsSettings> = _settings
    override val voices: Set<AndroidTtsEngine.Voice>
        get() = systemEngine.voices

    // ---------------------------------------------------------------------
    // 🔹 Audio & Playback
    // ---------------------------------------------------------------------
    private var playbackQueue: PlaybackQueueManager? = null

    // ---------------------------------------------------------------------
    // 🔹 Lifecycle
    // ---------------------------------------------------------------------
    override fun close() {
        Log.d(TAG, "🧹 close() called on HybridTtsEngine")
        // Later calls return at once, so repeated close() is harmless.
        if (closed) return
        closed = true
        // Stopping first bumps the generation and cancels jobs, so no further PCM is enqueued.
        stop()
        scope.launch {
            // Waiting for the lock lets a synthesis that still holds it finish before the model is
            // closed.
            synthesisMutex.withLock {
                try {
                    piperModel?.close()
                } catch (_: Exception) {
                }
                piperModel = null
            }
            // Cancelled only after the model is released, so the coroutine doing the release is
            // not cut short.
            scope.cancel()
        }
        // The system engine and queue are closed right away on the calling thread without waiting
        // for the model.
        runCatching { systemEngine.close() }
        runCatching { playbackQueue?.close() }
        playbackQueue = null
    }

    // ---------------------------------------------------------------------
    // 🔹 Preload / Look-ahead TTS support
    // ---------------------------------------------------------------------
    override fun prepareNext(text: String?, language: Language?) {
        // Only Persian text is kept for look-ahead synthesis
        nextPersianText = text
            ?.let { normalizeInputText(it) }
            ?.takeIf { it.isNotBlank() && (isPersianLanguage(language) || countPersianChars(it) > 0) }
    }

    override fun stop() {
        Log.d(TAG, "⏹ stop() called on HybridTtsEngine")
        // Bumped before cancelling so a job that misses cancellation still fails its generation
        // checks and drops its PCM.
        generation.incrementAndGet()
        nextPersianText = null
        prepared = null
        // Takes a snapshot and clears the set, so jobs that finish and remove themselves cannot
        // disturb the loop.
        activeJobs.toList().also { activeJobs.clear() }.forEach { job ->
            runCatching { job.cancel() }
        }
        playbackQueue?.stopAll()
        systemEngine.stop()
    }

    override fun setListener(listener: TtsEngine.Listener<AndroidTtsEngine.Error>?) {
        // The queue reports to the listener it was made with, so another listener gets a new one.
        if (listener !== this.listener) {
            runCatching { playbackQueue?.close() }
            playbackQueue = null
        }
        this.listener = listener
        // The system engine gets the same listener, so both paths report to the same callbacks.
        systemEngine.setListener(listener)

        // attach PlaybackQueueManager when listener sets
        if (listener != null && playbackQueue == null) {
            // The queue and the Piper model are both built with sampleRate, so the PCM is played
            // at the rate it was produced.
            playbackQueue = PlaybackQueueManager(sampleRate, listener)
            // apply current playback params
            playbackQueue?.setPlaybackParameters(_settings.value.speed, _settings.value.pitch)
            Log.d(TAG, "🎧 PlaybackQueueManager attached to listener.")
        }
    }

    override fun submitPreferences(preferences: AndroidTtsPreferences) {
        // normalize incoming preferences using same shared clamp as settings
        val effectivePreferences = preferences.copy(
            speed = preferences.speed?.let { TtsPlaybackConfig.clamp(it) },
            pitch = preferences.pitch?.let { TtsPlaybackConfig.clamp(it) }
        )
        // The system engine resolves the clamped preferences, and its settings become this
        // engine's settings.
        systemEngine.submitPreferences(effectivePreferences)
        _settings.value = systemEngine.settings.value
        // The Persian playback path follows the same speed and pitch as the system path.
        playbackQueue?.setPlaybackParameters(_settings.value.speed, _settings.value.pitch)
    }

    // ---------------------------------------------------------------------
    // 🔹 Core Flow
    // ---------------------------------------------------------------------
    override fun speak(requestId: TtsEngine.RequestId, text: String, language: Language?) {
        // After close(), requests are ignored without any listener callback.
        if (closed) return

        // Captured before any work, so a stop() during synthesis makes this request's output
        // stale.
        val requestGeneration = generation.get()
        // Look-ahead text snapshot taken when this request starts
        val hintedNextText = nextPersianText

        val cleanText = normalizeInputText(text)
        val persianCount = countPersianChars(cleanText)
        Log.d(TAG, "🗣️ speak() called — id=${requestId.value}, lang=${language?.code}, textLength=${cleanText.length}, persianChars=$persianCount, sample='${cleanText.take(80)}'")

        // Blank input finishes at once, and onDone fires on the calling thread.
        if (cleanText.isBlank()) {
            Log.w(TAG, "⚠️ Empty text received.")
            listener?.onDone(requestId)
            return
        }

        // A single Arabic-script character is enough; text tagged "en" that contains one such
        // letter still takes the Persian pipeline.
        val persian = isPersianLanguage(language) || persianCount > 0

        if (!persian) {
            Log.d(TAG, "🟢 Using AndroidTTS for non-Farsi text.")
            // The original text is passed on, not the normalized one.
            systemEngine.speak(requestId, text, language)
            return
        }

        Log.d(TAG, "🟣 Using Hybrid Persian TTS pipeline.")

        val currentJob = scope.launch {
            try {
                // lazy initialization: ensure the phonemizer is ready only when
                // we actually need to synthesize Farsi audio.
                initMutex.withLock {
                    // If setup failed, initialized stays false, so every later Persian request
                    // tries initialization again.
                    if (!initialized) initOnce()
                }

                if (!initialized) {
                    Log.e(TAG, "🚫 HybridTTS not initialized.")
                    withContext(Dispatchers.Main) {
                        listener?.onError(requestId, AndroidTtsEngine.Error.Synthesis)
                    }
                    return@launch
                }

                // Checked both before and after taking the lock, because stop() may cancel the job
                // while it waits.
                if (!isActive) return@launch
                synthesisMutex.withLock {
                    if (!isActive) return@launch
                    // Reuse the look-ahead PCM when it matches this request; otherwise synthesize now.
                    val cached = prepared
                        ?.takeIf { it.generation == requestGeneration && it.text == cleanText }
                    // Cleared whether or not it matched, so stale look-ahead audio never survives
                    // past one request.
                    prepared = null
                    val currentPcm = cached?.pcm ?: synthesizePcm(cleanText)
                    ensureActive()

                    withContext(Dispatchers.Main) {
                        ensureActive()
                        // Rechecked on the main thread right before enqueueing, since stop() or
                        // close() may have run during synthesis.
                        if (requestGeneration == generation.get() && !closed) {
                            // A missing queue throws here; the outer catch reports it as a
                            // Synthesis error.
                            val queue = playbackQueue
                                ?: error("Required value was null.")
                            // Enqueue the actual current PCM
                            queue.enqueue(requestId, currentPcm)
                        }
                    }

                    // After enqueuing current audio, synthesize the look-ahead text and
                    // keep it only if the same generation is still active.
                    val nextText = hintedNextText
                    // Look-ahead runs only if prepareNext had supplied text when this request
                    // began.
                    if (nextText == null || requestGeneration != generation.get()) return@launch

                    // The lock is still held, so the next speak waits for this look-ahead before
                    // checking the cache.
                    try {
                        val pcm = synthesizePcm(nextText)
                        ensureActive()
                        if (requestGeneration == generation.get() && !closed) {
                            // Tagged with the generation so that a later stop() makes the cached
                            // PCM unusable.
                            prepared = PreparedPcm(requestGeneration, nextText, pcm)
                        }
                    } catch (error: CancellationException) {
                        throw error
                    } catch (e: Exception) {
                        // The failure is only logged; the next speak finds no cache and
                        // synthesizes the text itself.
                        Log.w(TAG, "Look-ahead synthesis failed; next request will retry", e)
                    }
                }

            } catch (error: CancellationException) {
                // Cancellation is rethrown so that stopping is never reported to the listener as
                // an error.
                throw error
            } catch (e: Throwable) {
                // Any other failure, including a failed check in synthesizePcm, reaches the
                // listener as a Synthesis error on the main thread.
                Log.e(TAG, "💥 [HYBRID_SYNTH] ${e.message}", e)
                withContext(Dispatchers.Main) {
                    listener?.onError(requestId, AndroidTtsEngine.Error.Synthesis)
                }
            }
        }
        activeJobs.add(currentJob)
        // If the job has already finished, invokeOnCompletion runs the handler at once, so the job
        // is still removed.
        currentJob.invokeOnCompletion { activeJobs.remove(currentJob) }
    }



    // ---------------------------------------------------------------------
    // 🔹 Helpers

    private fun getPiperModel(): PiperOnnxModel =
        piperModel ?: PiperOnnxModel(modelFile, sampleRate).also { piperModel = it }
    // ---------------------------------------------------------------------
    private fun normalizeInputText(text: String): String {
        // Convert common zero-width characters to space and collapse whitespace.
        return text.replace('\u200C', ' ')
            .replace('\u200F', ' ')
            .replace('\u200E', ' ')
            .replace(Regex("\\s+"), " ")
            .trim()
    }

    // For example, "fa-IR" gives true, "en" gives false, and a null language becomes "" and gives
    // false.
    private fun isPersianLanguage(language: org.readium.r2.shared.util.Language?): Boolean {
        val code = language?.code?.lowercase() ?: ""
        return code.startsWith("fa") || code.startsWith("fas") || code.startsWith("per") || code.startsWith("prs")
    }

    // Counts UTF-16 chars in the Arabic, Arabic Supplement, Arabic Extended-A and Arabic
    // Presentation Forms blocks; "Hi سلام" gives 4, so Arabic text also counts.
    private fun countPersianChars(text: String): Int {
        return text.count { c ->
            val codePoint = c.code
            (codePoint in 0x0600..0x06FF) ||
            (codePoint in 0x0750..0x077F) ||
            (codePoint in 0x08A0..0x08FF) ||
            (codePoint in 0xFB50..0xFDFF) ||
            (codePoint in 0xFE70..0xFEFF)
        }
    }

    // Sets initialized to true only when both Phonemizer and PhonemeMapper succeed; otherwise it
    // logs and leaves the flag false without throwing.
    private suspend fun initOnce() {
        if (initialized) return
        Log.d(TAG, "⚙️ [INIT] Starting HybridTtsEngine initialization...")
        try {
            val rate = Phonemizer.initialize(appContext, "fa")
            // A non-positive rate is a failure that returns early, while a mapper failure throws
            // and ends up in the catch below.
            if (rate <= 0) {
                initialized = false
                Log.e(TAG, "❌ [INIT] Phonemizer initialization failed. rate=$rate")
                return
            }
            if (!PhonemeMapper.initialize(configFile)) {
                throw IllegalStateException("Downloaded Piper configuration could not be initialized")
            }
            initialized = true
            Log.d(TAG, "✅ [INIT] Phonemizer + Mapper initialized successfully. rate=$rate")
        } catch (e: Throwable) {
            initialized = false
            Log.e(TAG, "💥 [INIT_ERROR] ${e.message}", e)
        }
    }

    // Checks for cancellation after each step, and throws IllegalStateException when phonemization
    // yields no IDs or the model yields no samples.
    private suspend fun synthesizePcm(text: String): ShortArray {
        coroutineContext.ensureActive()
        val ids = Phonemizer.phonemize(text, appContext, "fa")
        coroutineContext.ensureActive()
        check(ids.isNotEmpty()) { "No phoneme IDs produced" }
        val pcm = getPiperModel().infer(ids)
        coroutineContext.ensureActive()
        check(pcm.isNotEmpty()) { "Piper produced no PCM" }
        return pcm
    }

    // Cached PCM keyed by generation and normalized text; speak reuses it only when both match.
    private data class PreparedPcm(val generation: Long, val text: String, val pcm: ShortArray)

    companion object { private const val TAG = "HybridTTS" }
}
