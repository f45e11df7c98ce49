/*
 * Fetches a shared prelaunch JSON document over HTTP with Volley, keeps a successful result for
 * one minute, and answers which books are marked coming soon. load queues callbacks so overlapping
 * callers share one request, and finish stores the result and drains that queue. book searches the
 * response by id or app_id. bindBadge styles a badge view and shows it only when the matching book
 * has is_coming_soon set to true. All shared state lives in this singleton's plain fields.
 */
package ir.callarex.app.catalogs

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.os.SystemClock
import android.view.Gravity
import android.view.View
import android.widget.TextView
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import ir.callarex.app.R
import org.json.JSONObject

object PrelaunchRuntime {
    /**
     * Holds the last successful response; a failed request does not clear it.
     */
    private var cached: JSONObject? = null
    private var loadedAt = 0L
    private var loading = false
    private var queue: RequestQueue? = null
    private val waiting = mutableListOf<(JSONObject?) -> Unit>()

    // Reuses a cached response for one minute; concurrent callers share a single request.
    fun load(context: Context, force: Boolean = false, done: (JSONObject?) -> Unit) {
        // Example: loaded at 10,000 ms, a call at 65,000 ms sees 55,000 < 60,000 and gets the
        // cached value, while a call at 71,000 ms starts a new request.
        if (!force && cached != null && SystemClock.elapsedRealtime() - loadedAt < 60_000) {
            done(cached)
            return
        }
        waiting += done
        // A caller arriving while a request is in flight only queues its callback; that request's
        // result is delivered to every queued caller.
        if (loading) return
        loading = true
        // The queue is created lazily from the application context and reused by later loads.
        val ready = queue ?: Volley.newRequestQueue(context.applicationContext).also { queue = it }
        val request = StringRequest(
            Request.Method.GET,
            "https://books.example/api/prelaunch.php",
            { response ->
                finish(runCatching {
                    // Unparseable responses and responses without success true both become null.
                    JSONObject(response).takeIf { it.optBoolean("success") }
                }.getOrNull())
            },
            { finish(null) }
        )
        // The HTTP cache is bypassed, so each refresh goes to the network.
        request.setShouldCache(false)
        ready.add(request)
    }

    /**
     * On failure loadedAt stays unchanged, so the next call retries. Waiting callbacks then
     * receive null even if an older cached value exists.
     */
    private fun finish(value: JSONObject?) {
        if (value != null) {
            cached = value
            loadedAt = SystemClock.elapsedRealtime()
        }
        loading = false
        // The callbacks are copied and cleared before they run, so one that calls load again
        // queues into a fresh list and starts a new request.
        val callbacks = waiting.toList()
        waiting.clear()
        callbacks.forEach { it(value) }
    }

    /**
     * Returns the first entry whose id or app_id equals the reference, or null when data or its
     * books array is missing.
     */
    fun book(data: JSONObject?, reference: String): JSONObject? {
        val books = data?.optJSONArray("books") ?: return null
        for (index in 0 until books.length()) {
            val item = books.optJSONObject(index) ?: continue
            if (item.optString("id") == reference || item.optString("app_id") == reference) {
                return item
            }
        }
        return null
    }

    fun bindBadge(view: TextView, reference: String) {
        val density = view.resources.displayMetrics.density
        view.setBackgroundResource(R.drawable.bg_coming_soon_badge)
        view.setTextColor(Color.rgb(16, 27, 19))
        view.textSize = 11f
        view.setTypeface(view.typeface, Typeface.BOLD)
        view.includeFontPadding = false
        view.gravity = Gravity.CENTER
        val horizontal = (12 * density).toInt()
        val vertical = (4 * density).toInt()
        view.setPadding(horizontal, vertical, horizontal, vertical)
        view.rotation = -8f
        view.elevation = 3 * density
        // The tag records which reference the view currently shows; the callback ignores results
        // for any older reference.
        view.tag = reference
        // Stays hidden until an answer arrives, and also when the fetch fails or the book is not
        // found.
        view.visibility = View.GONE
        load(view.context) { data ->
            if (view.tag != reference) return@load
            view.visibility = if (book(data, reference)?.optBoolean("is_coming_soon") == true) {
                View.VISIBLE
            } else {
                View.GONE
            }
        }
    }

    /**
     * parseColor throws on malformed input, and that case returns the fallback.
     */
    fun color(raw: String, fallback: Int): Int {
        return runCatching { Color.parseColor(raw) }.getOrElse { fallback }
    }
}
