/*
 * Registers for push now and logs any failure without throwing it to the caller.
 */
package ir.callarex.app.messaging

import android.util.Log

fun registerPushNow() {
    runCatching { MessagingRuntime.client.registerPush() }
        .onFailure { Log.w("KetabestanPush", "Token upload will retry", it) }
}
