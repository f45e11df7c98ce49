/*
 * Sends form-encoded POST requests for a named action to one game runtime URL and returns the
 * parsed JSON reply. Stored session credentials, the caller's values and the action name are
 * merged into the form fields. The call runs on the IO dispatcher and throws IllegalStateException
 * when the HTTP status fails or the reply's success flag is not true. All instances share one
 * lazily built OkHttpClient.
 */
package ir.callarex.app.midgard

import android.content.Context
import ir.callarex.app.network.KetabestanDns
import ir.callarex.app.network.TrafficStatsSocketFactory
import ir.callarex.app.profile.DeviceUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import java.util.concurrent.TimeUnit

class GameRuntimeClient(context: Context) {
    private val app = context.applicationContext
    private val session = app.getSharedPreferences("user_session", Context.MODE_PRIVATE)

    /**
     * The preferences are read on every call, so a changed session applies from the next request
     * on. Missing keys are sent as empty strings.
     */
    fun credentials(): Map<String, String> = mapOf(
        "phone" to (session.getString("phone", "") ?: ""),
        "session_token" to (session.getString("session_token", "") ?: ""),
        "device_id" to DeviceUtils.deviceId(app)
    )

    suspend fun request(action: String, values: Map<String, String> = emptyMap()): JSONObject =
        withContext(Dispatchers.IO) {
            // Later maps win on duplicate keys. A caller's "phone" replaces the stored one, and
            // "action" always overrides both.
            val payload = credentials() + values + mapOf("action" to action)
            val body = FormBody.Builder().apply { payload.forEach { add(it.key, it.value) } }.build()
            http.newCall(Request.Builder().url(URL).post(body).build())
                .execute().use { response ->
                    JSONObject(response.body?.string().orEmpty()).also { json ->
                        if (!response.isSuccessful || !json.optBoolean("success"))
                            throw IllegalStateException(json.optString("message", "ارتباط بازی برقرار نشد."))
                    }
                }
        }

    companion object {
        const val URL = "https://library-app.example/api/game_runtime.php"

        /**
         * کلاینت مشترک ارتباط با زیرساخت بازی.
         */
        private val http: OkHttpClient by lazy {
            // The call timeout caps the whole call at 35 seconds, beyond the separate connect and
            // read limits.
            OkHttpClient.Builder()
                .dns(KetabestanDns)
                .socketFactory(TrafficStatsSocketFactory())
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(25, TimeUnit.SECONDS)
                .callTimeout(35, TimeUnit.SECONDS)
                .build()
        }
    }
}
