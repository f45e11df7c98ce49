/*
 * Sends a blocking form POST to the commerce endpoint with the stored session fields and device
 * id, then returns the parsed JSON reply or throws when the server reports failure.
 */
package ir.callarex.app.commerce

import android.content.Context
import ir.callarex.app.profile.DeviceUtils
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import java.util.concurrent.TimeUnit

class CommerceClient(context: Context) {
    private val context = context.applicationContext
    private val http = OkHttpClient.Builder().connectTimeout(15, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS).build()

    /**
     * Runs on the caller's thread, so keep it off the main thread; extra values are added after
     * the fixed fields, so a repeated key is sent twice.
     */
    fun call(action: String, values: Map<String, String> = emptyMap()): JSONObject {
        val session = context.getSharedPreferences("user_session", Context.MODE_PRIVATE)
        val body = FormBody.Builder()
            .add("action", action)
            .add("phone", session.getString("phone", "").orEmpty())
            .add("session_token", session.getString("session_token", "").orEmpty())
            .add("device_id", DeviceUtils.deviceId(context))
            .apply { values.forEach { (key, value) -> add(key, value) } }
            .build()
        val request = Request.Builder().url("https://bookshop.example/api/commerce_api.php").post(body).build()
        http.newCall(request).execute().use { response ->
            val json = JSONObject(response.body?.string().orEmpty())
            if (!json.optBoolean("success")) error(json.optString("message", "درخواست انجام نشد."))
            return json
        }
    }
}
