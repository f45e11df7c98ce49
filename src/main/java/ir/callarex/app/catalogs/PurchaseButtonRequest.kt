/*
 * Builds a Volley POST whose form parameters carry the phone, book id and session token,
 * delivering the response body as a string to the given listener.
 */
package ir.callarex.app.catalogs

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import ir.callarex.app.utils.SessionManager

class PurchaseButtonRequest(
    url: String,
    private val phone: String,
    private val bookId: Int,
    listener: Response.Listener<String>,
    errorListener: Response.ErrorListener
) : StringRequest(Request.Method.POST, url, listener, errorListener) {
    override fun getParams(): Map<String, String> =
        mapOf(
            "phone" to phone,
            "book_id" to bookId.toString(),
            "session_token" to SessionManager.currentToken.orEmpty()
        )
}
