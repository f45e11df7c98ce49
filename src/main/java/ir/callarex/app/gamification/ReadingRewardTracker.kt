/*
 * Tracks reading time and completion for one book and reports both as gamification events from a
 * background IO coroutine scope. onResume marks the start of a reading stretch, and onPause adds
 * up its seconds and sends a reading_seconds event once at least a minute has built up. onProgress
 * keeps the highest progression seen and, at 0.85 or more, sends one book_finished event, with a
 * preferences flag stopping it after a successful send. Callers are expected to pair onResume and
 * onPause in that order.
 */
package ir.callarex.app.gamification

import android.content.Context
import android.content.SharedPreferences
import android.os.SystemClock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.time.LocalDate
import java.util.concurrent.atomic.AtomicBoolean

class ReadingRewardTracker(
    private val context: Context,
    private val bookId: Long,
) {
    private val prefs = context.getSharedPreferences("ketabestan_reading_rewards", Context.MODE_PRIVATE)
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Starts at construction, so an onPause with no earlier onResume counts from when the tracker
     * was created.
     */
    private var resumedAt = SystemClock.elapsedRealtime()
    private var accumulatedSeconds = 0L
    private var lastProgress = 0.0
    private val finishSending = AtomicBoolean(false)

    fun onProgress(totalProgression: Double) {
        // Progress only rises: after 0.9, a later 0.5 still leaves 0.9.
        lastProgress = maxOf(lastProgress, totalProgression.coerceIn(0.0, 1.0))
        if (lastProgress < 0.85) return
        val key = "finished_$bookId"
        if (prefs.getBoolean(key, false)) return
        // Lets only one finish send run at a time; later progress updates return here until the
        // flag is cleared.
        if (!finishSending.compareAndSet(false, true)) return
        // The flag is written only after a successful send, so a failed send is tried again on a
        // later progress update; the idempotency key keeps repeated sends from counting twice.
        scope.launch {
            try {
                GamificationEventClient.send(
                    context = context,
                    event = "book_finished",
                    bookId = bookId,
                    idempotencyKey = "book_finished:$bookId",
                    metadata = JSONObject().put("progression", lastProgress),
                ).onSuccess { prefs.edit().putBoolean(key, true).apply() }
            } finally {
                finishSending.set(false)
            }
        }
    }

    fun onResume() {
        resumedAt = SystemClock.elapsedRealtime()
    }

    fun onPause() {
        // Each stretch is clamped to 0..3600 seconds, so a 90-minute stretch adds only 3600.
        val delta = ((SystemClock.elapsedRealtime() - resumedAt) / 1000L).coerceIn(0L, 60L * 60L)
        accumulatedSeconds += delta
        // Short totals carry over to the next pause, e.g. 40 s then 30 s sends 70.
        if (accumulatedSeconds < 60L) return
        val value = accumulatedSeconds
        accumulatedSeconds = 0L
        // The key below combines book, local date and wall-clock minute, so two sends in the same
        // minute share one key.
        val day = LocalDate.now().toString()
        scope.launch {
            GamificationEventClient.send(
                context = context,
                event = "reading_seconds",
                bookId = bookId,
                value = value.toInt(),
                idempotencyKey = "reading:$bookId:$day:${System.currentTimeMillis() / 60_000L}",
                metadata = JSONObject().put("progression", lastProgress),
            )
        }
    }
}
