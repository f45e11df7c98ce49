/*
 * Runs one sync for an activity, records its time, processes the result and shows the outcome or
 * the failure on the main thread.
 */
package ir.callarex.app.messaging

import android.app.Activity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun runSyncForActivity(activity: Activity, allowInApp: Boolean) {
    try {
        val sync = MessagingRuntime.client.sync()
        MessagingRuntime.lastSyncAt = System.currentTimeMillis()
        MessagingRuntime.processSync(sync, activity, allowInApp)
        withContext(Dispatchers.Main) { showSyncResult(activity, sync, allowInApp) }
    } catch (e: Exception) {
        withContext(Dispatchers.Main) { showSyncFailure(activity, allowInApp) }
    } finally {
        // Clearing the flag in finally frees it for the next sync, even after a failure.
        MessagingRuntime.syncing.set(false)
    }
}
