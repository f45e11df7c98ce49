/*
 * Posts one gamification event for the signed-in user to a fixed HTTP endpoint and returns the
 * parsed JSON reply as a Result. send reads phone and session token from the "user_session"
 * preferences, builds the request body, posts it on the IO dispatcher, and treats any reply
 * without success=true as a failure; every exception ends up in the Result and is logged, not
 * thrown.
 */
package ir.callarex.app.gamification

import android.content.Context
import android.util.Log
import ir.callarex.app.profile.DeviceUtils
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

object GamificationEventClient {

    private const val TAG = "KETABESTAN_GAME"

    private const val ENDPOINT =
        "https://books.example/api/gamification_event.php"

    suspend fun send(
        context: Context,
        event: String,
        bookId: Long? = null,
        value: Int = 1,
        idempotencyKey: String = UUID.randomUUID().toString(),
        metadata: JSONObject = JSONObject()
    ): Result<JSONObject> = withContext(Dispatchers.IO) {

        runCatching {
            val prefs = context.getSharedPreferences(
                "user_session",
                android.content.Context.MODE_PRIVATE
            )

            val phone = prefs.getString("phone", null).orEmpty()
            val sessionToken = prefs.getString("session_token", null).orEmpty()

            // A missing or blank phone fails the Result with IllegalArgumentException before any
            // network call; a blank session token is still sent.
            require(phone.isNotBlank()) {
                "کاربر وارد حساب نشده است"
            }

            val requestJson = JSONObject().apply {
                put("phone", phone)
                put("session_token", sessionToken)
                put("device_id", DeviceUtils.deviceId(context))
                put("event", event)
                put("value", value)
                put("idempotency_key", idempotencyKey)

                // When bookId is null the key is left out entirely rather than sent as JSON null.
                if (bookId != null) {
                    put("book_id", bookId)
                }

                put("metadata", metadata)
            }

            val connection = URL(ENDPOINT).openConnection() as HttpURLConnection

            connection.requestMethod = "POST"
            connection.connectTimeout = 12_000
            connection.readTimeout = 20_000
            connection.doOutput = true
            connection.setRequestProperty(
                "Content-Type",
                "application/json; charset=utf-8"
            )

            val responseText = try {
                connection.outputStream.use { output ->
                    output.write(
                        requestJson.toString().toByteArray(Charsets.UTF_8)
                    )
                }

                val responseCode = connection.responseCode

                // Non-2xx replies are read from errorStream so the server's JSON message can still
                // reach the caller.
                if (responseCode in 200..299) {
                    connection.inputStream
                } else {
                    connection.errorStream
                }.bufferedReader(Charsets.UTF_8).use {
                    it.readText()
                }

            } finally {
                // Runs whether writing, reading or responseCode throws.
                connection.disconnect()
            }

            val json = JSONObject(responseText)

            // A reply with no "success" field counts as false; error throws IllegalStateException
            // with the server message, or the built-in fallback text when "message" is absent.
            if (!json.optBoolean("success")) {
                error(
                    json.optString(
                        "message",
                        "خطای ثبت فعالیت"
                    )
                )
            }

            Log.d(TAG, "event=$event response=$json")
            json
        }.onFailure { throwable ->
            Log.w(TAG, "event=$event failed", throwable)
        }
    }
}
