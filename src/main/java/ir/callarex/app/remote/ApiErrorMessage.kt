/*
 * Turns a failure into a user-facing message. For HTTP errors it prefers the server's JSON
 * message, then a fixed text per status code. For other errors it uses the caller's fallback or
 * the exception's own message.
 */
package ir.callarex.app.remote

import java.io.IOException

import org.json.JSONObject

import retrofit2.HttpException

fun Throwable.apiErrorMessage(fallback: String): String {
    if (this is HttpException) {
        // Reading the error body can throw, and any failure yields an empty string.
        val raw = runCatching { response()?.errorBody()?.string().orEmpty() }.getOrDefault("")
        val serverMessage = runCatching {
            // An empty or non-JSON body makes JSONObject throw, which gives an empty message and
            // falls through to the status-code mapping.
            JSONObject(raw).optString("message").trim()
        }.getOrDefault("")
        if (serverMessage.isNotEmpty()) return serverMessage
        return when (code()) {
            401 -> "نشست شما معتبر نیست؛ دوباره وارد حساب شوید."
            403 -> "اجازه انجام این عملیات وجود ندارد."
            404 -> "اطلاعات واردشده با حساب مطابقت ندارد."
            409 -> "این اطلاعات قبلاً برای حساب دیگری ثبت شده است."
            422 -> "اطلاعات درخواست معتبر نیست."
            429 -> "تعداد درخواست\u200cها زیاد است؛ کمی بعد دوباره تلاش کنید."
            in 500..599 -> "سرور موقتاً قادر به انجام درخواست نیست."
            else -> fallback
        }
    }
    if (this is IOException) return fallback
    // A null or blank message also returns the fallback.
    return message?.trim()?.takeIf { it.isNotEmpty() } ?: fallback
}
