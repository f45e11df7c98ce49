package ir.callarex.app.midgard

import android.content.Context
import kotlinx.coroutines.delay

/**
 * The activity's narration voice. The runtime config picks the mode: "recorded" plays the server's
 * clips through [MidgardRecordedNarrator]; any other mode (the on-device voice of "legacy") is read
 * as text only, each segment held as long as a missing clip would be, and reported as a fallback.
 * Every callback is optional, so each screen passes only the ones it draws.
 */
class MidgardCinematicNarrator(context: Context) {
    private val recorded = MidgardRecordedNarrator(context)
    @Volatile private var stopped = false

    /**
     * Throws when the runtime config cannot be read or the feature is switched off; callers wrap
     * it in runCatching. The group of the recorded clips is cacheKey, else stageId, else "intro".
     */
    suspend fun narrate(
        segments: List<String>,
        cacheKey: String? = null,
        stageId: String? = null,
        onSegmentStart: (suspend (Int, String) -> Unit)? = null,
        onSegmentStarted: (suspend (Int, String) -> Unit)? = null,
        onProgress: ((String, Int) -> Unit)? = null,
        onPreparationProgress: ((Int, Int) -> Unit)? = null,
        onFallback: ((String, Int) -> Unit)? = null,
    ) {
        stopped = false
        val mode = recorded.mode()
        suspend fun started(index: Int, text: String) {
            onSegmentStart?.invoke(index, text)
            onSegmentStarted?.invoke(index, text)
        }
        if (mode == "recorded") {
            recorded.narrate(
                cacheKey ?: stageId ?: "intro",
                segments,
                onSegment = { index, text -> started(index, text); onProgress?.invoke(text, index) },
                onProgress = { done, total -> onPreparationProgress?.invoke(done, total) },
            )
            return
        }
        segments.forEachIndexed { index, text ->
            if (stopped) return
            started(index, text)
            // Without a fallback handler the text is reported as ordinary progress.
            onFallback?.invoke(text, index) ?: onProgress?.invoke(text, index)
            onPreparationProgress?.invoke(index, segments.size)
            // Same reading time as a segment whose clip is missing: 65 ms a character, 6 to 35 s.
            delay((text.length * 65L).coerceIn(6_000, 35_000))
            onPreparationProgress?.invoke(index + 1, segments.size)
        }
    }

    /** The shape of the activity's per-segment extensions (a suspend segment callback, progress counts). */
    suspend fun narrate(segments: List<String>, cacheKey: String? = null, onSegment: suspend (Int, String) -> Unit, onProgress: (Int, Int) -> Unit) =
        narrate(segments, cacheKey, onSegmentStarted = onSegment, onPreparationProgress = onProgress)

    fun stop() {
        stopped = true
        recorded.stop()
    }
}
