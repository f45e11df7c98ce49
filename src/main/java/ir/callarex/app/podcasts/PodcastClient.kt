/*
 * Talks to the podcast backend with form-encoded POSTs and keeps playback positions. call attaches
 * session credentials from the user_session preferences when a token exists, adds the caller's
 * values, and throws on an HTTP failure or a false success flag. Positions are stored locally in
 * the podcast_progress preferences, keyed by episode id. For logged-in users, position prefers the
 * server copy and falls back to the local value on any failure.
 */
package ir.callarex.app.podcasts

import android.content.Context
import ir.callarex.app.profile.DeviceUtils
import java.util.concurrent.TimeUnit
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

class PodcastClient(context: Context) {
    private val context = context.applicationContext
    private val http = OkHttpClient.Builder().connectTimeout(12, TimeUnit.SECONDS).readTimeout(25, TimeUnit.SECONDS).build()
    /**
     * Logged in means a non-blank session_token; a missing key reads as empty, so the user counts
     * as logged out.
     */
    fun loggedIn(): Boolean = context.getSharedPreferences("user_session", Context.MODE_PRIVATE).getString("session_token", "").orEmpty().isNotBlank()
    fun call(action: String, values: Map<String, String> = emptyMap()): JSONObject {
        val prefs = context.getSharedPreferences("user_session", Context.MODE_PRIVATE)
        val body = FormBody.Builder().add("action", action).apply {
            // Credentials are added before the caller's values, so a caller key with the same name
            // is appended as a second field rather than replacing them.
            if (loggedIn()) { add("phone", prefs.getString("phone", "").orEmpty()); add("session_token", prefs.getString("session_token", "").orEmpty()); add("device_id", DeviceUtils.deviceId(context)) }
            values.forEach { (key, value) -> add(key, value) }
        }.build()
        http.newCall(Request.Builder().url("https://podcasts.example/api/podcasts_api.php").post(body).build()).execute().use { response ->
            val json = JSONObject(response.body?.string().orEmpty())
            // A non-JSON body already makes the JSONObject constructor throw; here the server
            // message, or a default text, is thrown as an IllegalStateException.
            if (!response.isSuccessful || !json.optBoolean("success")) error(json.optString("message", "مرکز پادکست پاسخ نداد."))
            return json
        }
    }
    // HomeFragment's producer shelf: a plain GET of a JSON file under the same api folder.
    fun json(path: String): JSONObject = http.newCall(Request.Builder().url("https://podcasts.example/api/$path").build()).execute().use { JSONObject(it.body?.string().orEmpty()) }
    fun localPosition(id: Long): Long = context.getSharedPreferences("podcast_progress", Context.MODE_PRIVATE).getLong(id.toString(), 0)
    fun saveLocal(id: Long, seconds: Long) { context.getSharedPreferences("podcast_progress", Context.MODE_PRIVATE).edit().putLong(id.toString(), seconds).apply() }
    /**
     * Sends only when logged in, and errors from call propagate to the caller.
     */
    fun saveRemote(id: Long, seconds: Long) { if (loggedIn()) call("progress_save", mapOf("episode_id" to id.toString(), "position_seconds" to seconds.toString())) }
    fun position(id: Long): Long {
        if (!loggedIn()) return localPosition(id)
        // Uses the first item's position_seconds, and an item lacking that key yields 0. An empty
        // items list, a missing items array or any call error falls back to the local value.
        return runCatching { call("progress", mapOf("episode_id" to id.toString())).getJSONArray("items").optJSONObject(0)?.optLong("position_seconds") ?: localPosition(id) }.getOrElse { localPosition(id) }
    }
}
