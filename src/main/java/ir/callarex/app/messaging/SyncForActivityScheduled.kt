/*
 * Schedules the next foreground sync after a messaging sync, passing the activity, the result's
 * pollAfterSeconds and the allowInApp flag straight to the runtime scheduler.
 */
package ir.callarex.app.messaging

import android.app.Activity
import kotlinx.coroutines.CoroutineScope

internal class SyncForActivityScheduled(
    private val activity: Activity,
    private val result: MessagingSync,
    private val allowInApp: Boolean,
) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
        // Reschedule using the poll interval returned by the sync.
        MessagingRuntime.scheduleNextForegroundSync(activity, result.pollAfterSeconds, allowInApp)
    }
}
