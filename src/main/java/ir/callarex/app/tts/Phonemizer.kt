package ir.callarex.app.tts

import android.content.Context
import android.util.Log
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * # Phonemizer — A comprehensive wrapper for the eSpeak NG engine (phoneme level).
 *
 * ## General Responsibility
 * This object acts as the sole **intermediary pipeline** between raw Persian text
 * and Piper model input (phoneme IDs).
 *
 * ## Operational Architecture
 * Internal processing is divided into three strict stages:
 *
 * 1. **Initialization** (`initialize`): Installs eSpeak data assets (if needed), then
 *    initializes `espeak-ng` via JNI. The `espeak-ng` and `phonemizer_jni` native
 *    libraries are loaded when the object is first used.
 *
 * 2. **Phoneme extraction** (`phonemizeRaw`): Passes text to the native layer and receives
 *    an array of raw phoneme tokens.
 *
 * 3. **Normalization** (`normalizePhonemes`): Removes control characters, maps the ASCII
 *    length/stress marks to their IPA symbols, drops empty tokens and builds a
 *    **one-item-per-phoneme** list with `" "` separators between tokens. Downstream
 *    mapping is handled by [PhonemeMapper].
 *
 * ## Threading Model
 * Initialization is performed under a [Mutex] (in `initialize`), and phonemization calls
 * are synchronized via `runBlocking { mutex.withLock { ... } }` to prevent concurrent access.
 *
 * ## Notes
 * - [phonemize] initializes the engine lazily if [initialize] has not been called yet.
 * - [shutdown] terminates the native engine.
 */
object Phonemizer {

    private const val TAG = "Phonemizer"

    // ─────────────────────────────────────────────
    // State flags and synchronization
    // ─────────────────────────────────────────────

    @Volatile private var initialized   = false
    /**
     * Holds 0 while the engine is not initialized and at least 1 after a successful init.
     */
    @Volatile private var initializedRate = 0
    @Volatile private var isInitializing = false

    /**
     * Mutex to synchronize access to eSpeak JNI functions.
     * Initialization, phonemization and shutdown never run concurrently.
     */
    private val mutex = Mutex()

    // ─────────────────────────────────────────────
    // Native library loading
    // ─────────────────────────────────────────────

    init {
        // Runs once, on first access to the object. A load failure is only logged, so the object
        // still exists, and later native calls throw UnsatisfiedLinkError.
        try {
            System.loadLibrary("espeak-ng")
            System.loadLibrary("phonemizer_jni")
            Log.d(TAG, "✅ Native libraries loaded successfully.")
        } catch (e: UnsatisfiedLinkError) {
            Log.e(TAG, "❌ Failed to load native libs: ${e.message}", e)
        }
    }

    // ─────────────────────────────────────────────
    // Initialization
    // ─────────────────────────────────────────────

    /**
     * Initializes the eSpeak engine with asset data.
     * This function is idempotent: calling it multiple times has no additional effect.
     *
     * Thread Safety: Safe to call from any dispatcher. The coroutine mutex prevents
     * concurrent native execution within the same device process.
     *
     * @param context Android application context.
     * @param lang Voice language (default: fa for Persian).
     * @return Sample rate on success.
     *         0 if initialization is already in progress.
     *         A negative value on failure (code from nativeInit, or -1 for JNI/IO errors).
     */
    suspend fun initialize(context: Context, lang: String = "fa"): Int = withContext(Dispatchers.IO) {
        // Fast path without taking the lock. A success stores a rate of at least 1, so callers
        // never confuse "already initialized" with the 0 that means "in progress".
        if (initialized) return@withContext initializedRate.coerceAtLeast(1)

        mutex.withLock {
            // Double-check locking to ensure thread safety
            if (initialized) return@withContext initializedRate.coerceAtLeast(1)
            
            if (isInitializing) {
                Log.w(TAG, "⏳ [INIT] Initialization is already in progress on another thread. Skipping.")
                return@withContext 0
            }
            isInitializing = true

            val startTime = System.currentTimeMillis()
            try {
                Log.d(TAG, "⚙️ [INIT] Starting initialization for '$lang' ...")

                // Step 1: Install eSpeak data assets
                val installedRoot: File = EspeakAssetInstaller.installIfNeeded(context)
                Log.d(TAG, "📁 [INIT] eSpeak data path: ${installedRoot.absolutePath}")

                // Step 2: Initialize the engine via JNI
                val effectiveLang = lang.ifBlank { "fa" }
                Log.d(TAG, "🧠 [INIT] Calling nativeInit($effectiveLang)")
                val rate = nativeInit(installedRoot.absolutePath, effectiveLang)
                val duration = System.currentTimeMillis() - startTime

                if (rate >= 0) {
                    initialized = true
                    // nativeInit returning 0 still counts as success, but it is stored as 1 so the
                    // result stays positive. For example, a return of 0 gives 1, and a return of
                    // 22050 gives 22050.
                    initializedRate = rate.coerceAtLeast(1)
                    Log.d(TAG, "✅ [INIT] eSpeak ready (status/rate=$rate) in ${duration}ms.")
                } else {
                    initializedRate = 0
                    Log.e(TAG, "❌ [INIT] nativeInit returned error code ($rate) after ${duration}ms.")
                }
                
                // On success this returns the stored value (always ≥ 1). On failure it returns
                // nativeInit's own negative code unchanged.
                return@withContext if (rate >= 0) initializedRate else rate
            } catch (e: Throwable) {
                initializedRate = 0
                Log.e(TAG, "💥 [INIT] Exception during nativeInit: ${e.message}", e)
                return@withContext -1
            } finally {
                isInitializing = false
            }
        }
    }

    // ─────────────────────────────────────────────
    // Phonemization
    // ─────────────────────────────────────────────

    /**
     * Extracts raw phonemes from text via the native JNI layer.
     * Synchronizes with native components using a thread-safe mutex.
     *
     * @param text Input text in Persian or Arabic.
     * @param lang Language code (for consistency with native layer API).
     * @return Array of extracted phonemes (may include prosodic characters or merged tokens).
     */
    fun phonemizeRaw(text: String, lang: String = "fa"): Array<String> {
        if (!initialized) {
            Log.e(TAG, "🚫 [RAW] Called before initialization — skipped.")
            return emptyArray()
        }
        
        // Blocks the calling thread until the mutex is free, so it waits out an initialize or
        // shutdown running elsewhere. Mutex is not reentrant, so this must not be reached from
        // code already holding it.
        return runBlocking {
            mutex.withLock {
                if (!initialized) {
                    Log.e(TAG, "🚫 [RAW] Engine not initialized — skipped.")
                    return@withLock emptyArray<String>()
                }
                return@withLock try {
                    val rawResult: Array<String> = nativePhonemize(text, lang)
                    Log.d(TAG, "📤 [RAW] eSpeak output (${rawResult.size}): ${rawResult.joinToString(" ")}")
                    rawResult
                } catch (e: Throwable) {
                    Log.e(TAG, "💥 [RAW] Exception in nativePhonemize: ${e.message}", e)
                    emptyArray()
                }
            }
        }
    }

    /**
     * Normalizes the output of [phonemizeRaw].
     *
     * Objectives:
     * - Remove control characters and map `:`, `'`, `,` inside tokens to `ː`, `ˈ`, `ˌ`.
     * - Trim edge whitespaces from tokens and discard empty tokens.
     * - Keep punctuation tokens (`.`, `!`, `?`, `؟`, `؛`, `…`, `«`, `»`) as single items.
     * - Returns a one-item-per-phoneme `List<String>`, with `" "` between tokens except
     *   before punctuation and after the last token.
     *
     * @param rawPhonemes Raw phoneme array from [phonemizeRaw].
     * @return Normalized `List<String>` ready for mapping to Piper IDs (one element per phoneme).
     */
    fun normalizePhonemes(rawPhonemes: Array<String>): List<String> {
        val normalizedList = mutableListOf<String>()
        
        // Punctuation tokens kept whole; no space separator is added before them.
        val unconditionalPunctuation = setOf(".", ",", "!", "?", "؟", "؛", ":", "…", "«", "»")

        // Example: ["sal'A:m", ".", "dZAn"] becomes [s, a, l, ˈ, A, ː, m, ".", " ", dZ, A, n].
        // There is no space before "." and none after the last token.
        for (i in rawPhonemes.indices) {
            val rawToken = rawPhonemes[i]
            // Remove control characters first, then map ASCII length/stress marks to IPA symbols
            val cleaned = rawToken
                .replace("[\\u0000-\\u001F]".toRegex(), "")
                .replace(":", "ː")
                .replace("'", "ˈ")
                .replace(",", "ˌ")
                .trim()
            
            // Skip empty tokens
            if (cleaned.isEmpty()) continue
            
            // A bare ":" or "," token was already mapped to "ː" or "ˌ" above, so it reaches the
            // phoneme branch and is emitted as that single mark.
            if (unconditionalPunctuation.contains(cleaned)) {
                normalizedList.add(cleaned)
            } else {
                // Strategy: Strict one-item-per-phoneme list
                // Try to match known 2-character phonemes first.
                // If no match, split into single characters.
                var j = 0
                while (j < cleaned.length) {
                    val currentChar = cleaned[j]
                    
                    // Check if current char and next char form a valid 2-char phoneme
                    if (j < cleaned.length - 1) {
                        // Greedy left to right: a listed pair at j is taken whole before any
                        // single character, so "tSa" gives "tS", "a". Each listed pair is two
                        // UTF-16 chars, so substring(j, j + 2) covers it.
                        val twoCharToken = cleaned.substring(j, j + 2)
                        val isValid2CharPhoneme = when (twoCharToken) {
                            "tS", "dZ", "dʒ", "tʃ", "q1" -> true
                            else -> false
                        }
                        
                        if (isValid2CharPhoneme) {
                            normalizedList.add(twoCharToken)
                            j += 2
                            continue
                        }
                    }
                    
                    // Default: split into single character
                    normalizedList.add(currentChar.toString())
                    j++
                }
            }
            
            // If this is not the last token, and the next token is not a punctuation mark,
            // add a space separator.
            val isLastToken = i == rawPhonemes.size - 1
            // This looks at the raw next token, trimmed but not cleaned. A raw ":" or ","
            // therefore suppresses the space even though it is emitted as "ː" or "ˌ", and a
            // separator can still be added before a token that cleans to empty and is then
            // skipped.
            val isNextTokenPunctuation = i + 1 < rawPhonemes.size && unconditionalPunctuation.contains(rawPhonemes[i+1].trim())
            
            if (!isLastToken && !isNextTokenPunctuation) {
                normalizedList.add(" ")
            }
        }

        Log.d(TAG, "🔧 [NORM] Normalized (Gold Standard): ${normalizedList.joinToString(" ")}")
        return normalizedList
    }

    /**
     * Single high-level entry point — full pipeline in one function.
     *
     * Execution order:
     * 1. Initialize `Phonemizer` (if needed).
     * 2. [phonemizeRaw] → raw phonemes from eSpeak.
     * 3. [normalizePhonemes] → normalized one-item-per-phoneme `List<String>`.
     * 4. [PhonemeMapper.phonemesToIds] → Piper phoneme IDs.
     *
     * This function is **blocking** and should be called from a background thread.
     *
     * @param text Input text in Persian or Arabic.
     * @param context Android application context.
     * @param lang Language code (default: fa).
     * @return IntArray of Piper phoneme IDs.
     *         Empty array on fatal error.
     */
    fun phonemize(text: String, context: Context, lang: String = "fa"): IntArray {
        return try {
            Log.d(TAG, "🎯 [PIPELINE] phonemize() invoked for '$text'")

            // Lazy initialization if not already initialized
            if (!initialized) {
                // Blocks the caller until initialize finishes. If initialize returns 0 because
                // another init is running, `initialized` stays false and the check below ends the
                // pipeline.
                runBlocking(Dispatchers.IO) {
                    initialize(context, lang)
                }
            }
            // Re-checked because initialize can fail or skip; without it, phonemizeRaw would only
            // log and return an empty array.
            if (!initialized) {
                Log.e(TAG, "❌ [PIPELINE] Engine is not initialized. Aborting pipeline.")
                return IntArray(0)
            }

            val rawPhonemes = phonemizeRaw(text, lang)
            val normalizedList = normalizePhonemes(rawPhonemes)
            
            // PhonemeMapper.phonemesToIds expects Array<String>
            val ids = PhonemeMapper.phonemesToIds(normalizedList.toTypedArray())

            Log.d(TAG, "✅ [PIPELINE] Done → ${ids.size} IDs")
            ids
        } catch (e: Exception) {
            Log.e(TAG, "💥 [PIPELINE] Error: ${e.message}", e)
            IntArray(0)
        }
    }

    // ─────────────────────────────────────────────
    // Shutdown
    // ─────────────────────────────────────────────

    /**
     * Terminates the native engine and clears resources.
     * Subsequent calls to [phonemize] re-initialize the engine.
     * Safe to call multiple times.
     */
    fun shutdown() {
        runBlocking {
            mutex.withLock {
                // Only an initialized engine is terminated, so repeated calls do nothing.
                if (initialized) {
                    try {
                        Log.d(TAG, "🧹 [TERMINATE] Calling nativeTerminate() ...")
                        nativeTerminate()
                        // The flags are cleared only after nativeTerminate returns normally. If it
                        // throws, the engine still counts as initialized.
                        initialized = false
                        initializedRate = 0
                        Log.d(TAG, "✅ [TERMINATE] Done.")
                    } catch (e: Exception) {
                        Log.w(TAG, "⚠️ [TERMINATE] Error: ${e.message}")
                    }
                }
            }
        }
    }

    // Fixed eSpeak NG output sample rate.
    private fun espeak_ng_GetSampleRate(): Int = 22050

    // ─────────────────────────────────────────────
    // Native method declarations (JNI)
    // ─────────────────────────────────────────────

    external fun nativeInit(dataPath: String, lang: String): Int
    external fun nativePhonemize(text: String, lang: String): Array<String>
    external fun nativeTerminate()
}
