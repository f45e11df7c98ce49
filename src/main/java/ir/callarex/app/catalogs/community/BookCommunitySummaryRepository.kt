/*
 * Fetches a book's community summary over HTTP and keeps recent results in a five-minute in-memory
 * cache keyed by the trimmed book id. A call to load first tries the cache. If that misses, it
 * either queues its callback behind a request already running for that id or starts a Volley GET
 * itself. The response is parsed, successful results are cached, and finishRequest hands the
 * result, or null, to every waiting callback at once.
 */
package ir.callarex.app.catalogs.community

import android.content.Context
import android.net.Uri
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import ir.callarex.app.utils.SessionManager
import org.json.JSONObject
import java.util.concurrent.ConcurrentHashMap

/** Loads and caches community summaries for books, merging concurrent requests per book. */
object BookCommunitySummaryRepository {
    private const val BASE_URL = "https://books.example/api/book_community.php"
    private const val REQUEST_TAG = "book-community-summary"
    /**
     * Five minutes is 300,000 ms.
     */
    private const val CACHE_AGE_MS = 5 * 60_000L

    private data class Cached(val summary: BookCommunitySummary, val createdAt: Long)

    private val cache = ConcurrentHashMap<String, Cached>()
    private val inFlightLock = Any()
    /**
     * Guarded by inFlightLock, this maps a book id to its waiting callbacks. An entry exists only
     * between the first load that starts a request and finishRequest.
     */
    private val inFlight = mutableMapOf<String, MutableList<(BookCommunitySummary?) -> Unit>>()

    @Volatile
    private var sharedQueue: RequestQueue? = null

    /**
     * This uses double-checked creation so that only one queue is built. The application context
     * is used so that the queue does not keep an Activity alive.
     */
    private fun requestQueue(context: Context): RequestQueue {
        sharedQueue?.let { return it }
        return synchronized(this) {
            sharedQueue ?: Volley.newRequestQueue(context.applicationContext).also { sharedQueue = it }
        }
    }

    /**
     * A null or blank id empties the whole cache. Requests already running are not cancelled and
     * will still write their results.
     */
    fun clear(bookId: String? = null) {
        if (bookId.isNullOrBlank()) cache.clear() else cache.remove(bookId)
    }

    fun load(
        context: Context,
        bookId: String,
        force: Boolean = false,
        onResult: (BookCommunitySummary?) -> Unit
    ) {
        val cleanId = bookId.trim()
        if (cleanId.isBlank()) {
            onResult(null)
            return
        }

        val cached = cache[cleanId]
        // When force is true the cache is skipped. For an entry made at 0 ms, a call at 299,999 ms
        // is served from the cache, while a call at 300,000 ms fetches again.
        if (!force && cached != null && System.currentTimeMillis() - cached.createdAt < CACHE_AGE_MS) {
            onResult(cached.summary)
            return
        }

        // Join an already running request for the same book instead of starting another one
        synchronized(inFlightLock) {
            val callbacks = inFlight[cleanId]
            if (callbacks != null) {
                callbacks += onResult
                return
            }
            inFlight[cleanId] = mutableListOf(onResult)
        }

    // If reading the phone throws, the parameter is sent as an empty value.
    val phone = runCatching { SessionManager.currentPhone }.getOrNull().orEmpty()
    val url = Uri.parse(BASE_URL).buildUpon()
            .appendQueryParameter("action", "summary")
            .appendQueryParameter("book_id", cleanId)
            .appendQueryParameter("phone", phone)
            .build()
            .toString()

        StringRequest(
            Request.Method.GET, url,
            Response.Listener { response ->
                val summary = runCatching { parse(JSONObject(response)) }.getOrNull()
                // Only parsed successes are cached, so a failure or a success:false reply leads
                // the next load to request again.
                if (summary != null) cache[cleanId] = Cached(summary, System.currentTimeMillis())
                finishRequest(cleanId, summary)
            },
            Response.ErrorListener { finishRequest(cleanId, null) }
        ).apply {
            tag = REQUEST_TAG
            setShouldCache(true)
            requestQueue(context).add(this)
        }
    }

    private fun finishRequest(bookId: String, result: BookCommunitySummary?) {
        // The entry is removed under the lock, but the callbacks run outside it. A callback that
        // calls load again therefore starts a new request instead of joining this finished one. An
        // exception in one callback is swallowed so the rest still run.
        val callbacks = synchronized(inFlightLock) { inFlight.remove(bookId)?.toList().orEmpty() }
        callbacks.forEach { callback -> runCatching { callback(result) } }
    }

    private fun parse(root: JSONObject): BookCommunitySummary? {
        // A missing or false success yields null. Missing settings or summary objects fall back to
        // the field defaults.
        if (!root.optBoolean("success", false)) return null
        val settings = root.optJSONObject("settings") ?: JSONObject()
        val summary = root.optJSONObject("summary") ?: JSONObject()
        val topReview = summary.optJSONObject("top_review")
        val topExcerpt = summary.optJSONObject("top_excerpt")
        val starsJson = summary.optJSONObject("star_counts") ?: JSONObject()
        return BookCommunitySummary(
            enabled = settings.optBoolean("community_enabled", true),
            ratingsEnabled = settings.optBoolean("ratings_enabled", true),
            reviewsEnabled = settings.optBoolean("reviews_enabled", true),
            excerptsEnabled = settings.optBoolean("excerpts_enabled", true),
            averageRating = summary.optDouble("average_rating", 0.0),
            ratingCount = summary.optInt("rating_count", 0),
            starCounts = (5 downTo 1).map { starsJson.optInt(it.toString(), 0) },
            reviewCount = summary.optInt("review_count", 0),
            excerptCount = summary.optInt("excerpt_count", 0),
            recommendPercent = summary.optInt("recommend_percent", 0),
            topReviewText = topReview?.optString("text")?.takeIf { it.isNotBlank() },
            topReviewUser = topReview?.optString("user_name")?.takeIf { it.isNotBlank() },
            topExcerptText = topExcerpt?.optString("excerpt_text")?.takeIf { it.isNotBlank() },
            topExcerptChapter = topExcerpt?.optString("chapter_title")?.takeIf { it.isNotBlank() }
        )
    }
}
