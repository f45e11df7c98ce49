/*
 * Registers the device for Firebase push: it starts Firebase when no app exists, fetches the
 * messaging token asynchronously, stores it in shared preferences and asks the runtime to register
 * it. Exceptions during setup are logged, not thrown.
 */
package ir.callarex.app.messaging

import android.content.Context
import android.util.Log
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging

object PushRegistration {
    fun start(context: Context) {
        runCatching {
            // A null from initializeApp means no Firebase configuration was found, so push is
            // skipped and polling is the only channel.
            if (FirebaseApp.getApps(context).isEmpty() && FirebaseApp.initializeApp(context) == null) {
                Log.w("KetabestanPush", "Firebase configuration is missing; polling remains available")
                return
            }
            FirebaseMessaging.getInstance().token
                .addOnSuccessListener { token -> save(context, token) }
                .addOnFailureListener { error ->
                    Log.w("KetabestanPush", "Token registration will retry", error)
                }
        }.onFailure { error ->
            Log.w("KetabestanPush", "Push initialization failed", error)
        }
    }

    fun save(context: Context, token: String) {
        context.getSharedPreferences("ketabestan_messaging", 0)
            .edit()
            .putString("fcm_token", token)
            .apply()
        MessagingRuntime.registerPushNow()
    }
}
