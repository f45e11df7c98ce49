/*
 * Posts a form to the author community endpoint, adding the session phone, token and device id to
 * every request. It returns the parsed JSON only when both the HTTP status and the reply's success
 * flag hold.
 */
package ir.callarex.app.authors

import ir.callarex.app.profile.DeviceUtils
import ir.callarex.app.utils.SessionManager
import okhttp3.FormBody
import okhttp3.Request
import org.json.JSONObject

// Blocking request to the author community API; throws when the reply is not JSON or not successful.
internal fun AuthorCommunityActivity.apiCall(
    action: String,
    params: Map<String, String>
): JSONObject {
    // A missing phone or token is sent as an empty string rather than left out.
    val builder = FormBody.Builder()
        .add("action", action)
        .add("phone", SessionManager.currentPhone.orEmpty())
        .add("session_token", SessionManager.currentToken.orEmpty())
        .add("device_id", DeviceUtils.deviceId(this))
    // Caller params are appended after the fixed fields, so a repeated key such as action is sent
    // twice rather than replaced.
    params.forEach { (k, v) -> builder.add(k, v) }

    // execute blocks the calling thread until the reply arrives, and use closes the response
    // afterwards.
    client.newCall(
        Request.Builder()
            .url("https://bookshelf.example/api/author_community_api.php")
            .post(builder.build())
            .header("Accept", "application/json")
            .build()
    ).execute().use { response ->
        val data = runCatching { JSONObject(response.body?.string().orEmpty()) }
            .getOrElse { throw IllegalStateException("پاسخ نامعتبر سرور") }
        // A 200 reply whose success is false or absent still throws, with the server's message
        // when it has one.
        if (!response.isSuccessful || !data.optBoolean("success")) {
            throw IllegalStateException(data.optString("message", "عملیات ناموفق بود."))
        }
        return data
    }
}
