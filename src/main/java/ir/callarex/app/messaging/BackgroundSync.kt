/*
 * Runs one background sync: registers push, then fetches and processes a sync, and reports whether
 * either step threw.
 */
package ir.callarex.app.messaging

import android.util.Log

internal suspend fun backgroundSync(onComplete: (resultFailure: Boolean) -> Unit) {
    var resultFailure = false
    try {
        try {
            // A push-registration failure skips the sync too, since both calls share one try.
            MessagingRuntime.client.registerPush(); MessagingRuntime.processSync(MessagingRuntime.client.sync(), null, false)
        } catch (e: Exception) {
            Log.w("KetabestanMessaging", "Background sync will retry", e); resultFailure = true
        }
    } finally {
        // Runs even after an error, so the syncing flag is cleared before the callback fires.
        MessagingRuntime.syncing.set(false); onComplete(resultFailure)
    }
}
