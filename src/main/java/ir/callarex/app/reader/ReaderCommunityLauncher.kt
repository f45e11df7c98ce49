/*
 * Opens the community page for the current book. It sends one GET request through Volley and
 * starts BookCommunityActivity on its reviews tab when the reply reports success with a positive
 * book id; any other reply shows a toast. Only one request runs at a time, tracked in `request`.
 * The queue is created lazily and reused until dispose, which cancels the request and stops the
 * queue. setLoading(true) is called before sending, and setLoading(false) only if the fragment
 * still has a view when the reply arrives.
 */
package ir.callarex.app.reader

import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import ir.callarex.app.R
import ir.callarex.app.catalogs.community.BookCommunityActivity
import kotlin.text.Charsets
import org.json.JSONObject
import org.readium.r2.shared.publication.Publication

class ReaderCommunityLauncher(
    private val fragment: Fragment
) {
    /**
     * Created on first open and reset to null by dispose.
     */
    private var queue: RequestQueue? = null
    /**
     * Non-null while a request is in flight; cleared by either callback or by dispose.
     */
    private var request: StringRequest? = null

    fun open(publication: Publication, setLoading: (Boolean) -> Unit) {
        // A second tap while a request is pending is ignored, so there is no duplicate request or
        // activity launch.
        if (request != null) return

        // A null identifier or title is sent as an empty parameter. The Uri builder encodes both
        // values.
        val endpoint = Uri.parse("https://books.example/api/book_community.php")
            .buildUpon()
            .appendQueryParameter("action", "summary")
            .appendQueryParameter("book_id", publication.metadata.identifier.orEmpty())
            .appendQueryParameter("book_title", publication.metadata.title.orEmpty())
            .build()
            .toString()

        // The queue uses the application context, so it does not hold on to the fragment's
        // activity.
        val requestQueue = queue ?: Volley.newRequestQueue(
            fragment.requireContext().applicationContext
        ).also { queue = it }

        setLoading(true)
        val newRequest = StringRequest(
            Request.Method.GET,
            endpoint,
            { response ->
                request = null
                // If the fragment is detached or its view is gone, the reply is dropped and
                // setLoading(false) is never called.
                if (!fragment.isAdded || fragment.view == null) return@StringRequest

                setLoading(false)
                val json = runCatching { JSONObject(response) }.getOrNull()
                val book = json?.optJSONObject("book")
                // A missing book object or a missing or non-numeric id falls back to 0, which
                // sends the flow to the error branch.
                val id = book?.optInt("id", 0) ?: 0

                if (json != null && json.optBoolean("success") && id > 0) {
                    fragment.startActivity(
                        Intent(
                            fragment.requireContext(),
                            BookCommunityActivity::class.java
                        )
                            .putExtra("community_book_id", id.toString())
                            .putExtra(
                                "community_book_title",
                                book?.optString("title") ?: ""
                            )
                            .putExtra(
                                "community_book_cover",
                                book?.optString("cover_url") ?: ""
                            )
                            .putExtra("community_initial_tab", "reviews")
                    )
                } else {
                    // A null or blank server message falls back to the generic connection error
                    // string.
                    showError(json?.optString("message"))
                }
            },
            { error ->
                request = null
                if (!fragment.isAdded || fragment.view == null) return@StringRequest

                setLoading(false)
                // The error body is decoded as UTF-8 to pull out a server message. Timeouts and
                // errors with no response give null, and then the generic message.
                val body = error.networkResponse?.data
                    ?.let { String(it, Charsets.UTF_8) }
                showError(body?.let { runCatching { JSONObject(it).optString("message") }.getOrNull() })
            }
        ).apply {
            setShouldCache(false)
            // Each attempt times out after 15 seconds, with zero retries and a backoff multiplier
            // of 1.
            retryPolicy = DefaultRetryPolicy(15_000, 0, 1f)
        }
        requestQueue.add(newRequest)
        request = newRequest
    }

    private fun showError(message: String?) {
        Toast.makeText(
            fragment.requireContext(),
            message?.takeIf(String::isNotBlank)
                ?: fragment.getString(R.string.community_connection_error),
            Toast.LENGTH_LONG
        ).show()
    }

    /**
     * Once cancelled, the request delivers neither callback, so setLoading is left as is. The next
     * open builds a fresh queue.
     */
    fun dispose() {
        request?.cancel()
        request = null
        queue?.stop()
        queue = null
    }
}
