/*
 * Accepts three link forms and returns the token only when it is exactly 64 lowercase hex
 * characters, otherwise an empty string.
 */
package ir.callarex.app.commerce

import android.net.Uri
import kotlin.text.Regex

object GiftLinks {
    // Extracts a 64-character hex gift token from the supported web and app link forms.
    fun token(uri: Uri?): String {
        val raw = uri ?: return ""
        val scheme = raw.scheme?.lowercase()
        val host = raw.host?.lowercase()
        val value = when {
            // Port -1 means the URI gave no port, so both the default and an explicit 443 pass.
            scheme == "https"
                && host == "bookshop.example"
                && raw.port in setOf(-1, 443)
                && raw.path == "/api/gift.php" -> raw.getQueryParameter("token")
            // A trailing slash is dropped, so /gifts/<token>/ also works.
            scheme == "https"
                && host == "bookshop.example"
                && raw.port in setOf(-1, 443)
                && raw.path.orEmpty().startsWith("/gifts/") ->
                raw.path?.removePrefix("/gifts/")?.removeSuffix("/")
            scheme == "ketabestan" && host == "gift" ->
                raw.path?.removePrefix("/")
            else -> null
        }.orEmpty()
        // Uppercase hex or extra path segments fail this whole-string match.
        return value.takeIf { it.matches(Regex("[a-f0-9]{64}")) }.orEmpty()
    }
}
