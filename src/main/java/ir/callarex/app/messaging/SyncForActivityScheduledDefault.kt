/*
 * Schedules the next foreground sync for an activity without needing any sync result, so the
 * interval is constant and allowInApp passes through unchanged.
 */
package ir.callarex.app.messaging

import android.app.Activity
import kotlinx.coroutines.CoroutineScope

internal class SyncForActivityScheduledDefault(
    private val activity: Activity,
    private val allowInApp: Boolean,
) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
        // Reschedule with a fixed 300-second poll interval.
        MessagingRuntime.scheduleNextForegroundSync(activity, 300L, allowInApp)
    }
}
