/*
 * Creates, lists, edits and deletes a reader's private excerpts of a book by calling one remote
 * endpoint through a single shared Volley queue. Writes go through post as form-encoded POSTs, and
 * loadMine reads with a GET. Both pass the body to parseResponse, which turns text that is not
 * JSON into a synthetic failure object. Network errors become a failure message through
 * errorMessage. Every request carries one tag, so cancel drops all pending calls at once, and a
 * successful write clears BookCommunitySummaryRepository before the caller's callback runs.
 */
package ir.callarex.app.reader

import android.content.Context
import android.net.Uri

import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley

import ir.callarex.app.catalogs.community.BookCommunitySummaryRepository

import org.json.JSONArray
import org.json.JSONObject
import org.readium.r2.shared.publication.Locator

object ReaderExcerptClient {

    /**
     * A single endpoint serves every operation; the action parameter picks which one runs.
     */
    private const val API_URL =
        "https://reader-service.example/api/book_community.php"

    /**
     * Shared by all requests so that cancel can find them.
     */
    private const val REQUEST_TAG =
        "reader-excerpts"

    /**
     * One excerpt as listed by loadMine; sourceProgress is a percentage or null, while locatorJson
     * and updatedAt are empty strings when the server sent null or left them out.
     */
    data class ReaderExcerpt(
        val id: Long,
        val text: String,
        val chapterTitle: String,
        val sourceProgress: Double?,
        val locatorJson: String,
        val createdAt: String,
        val updatedAt: String
    )

    /**
     * Outcome handed to every callback; message holds the server's text or a fixed fallback, and
     * value can be null even when success is true, as with updates and deletes.
     */
    data class Result<T>(
        val value: T? = null,
        val message: String,
        val success: Boolean
    )

    /**
     * Volatile so the unlocked read in queue sees a queue published by another thread.
     */
    @Volatile
    private var requestQueue: RequestQueue? = null

    private fun queue(
        context: Context
    ): RequestQueue {
        // Fast path without locking; once the queue exists, every later call returns here.
        val existing = requestQueue
        if (existing != null) return existing

        // The field is checked again under the lock, so two threads racing past the fast path
        // create only one queue. The application context keeps the queue from holding on to the
        // caller's activity.
        return synchronized(this) {
            requestQueue
                ?: Volley.newRequestQueue(context.applicationContext)
                    .also { requestQueue = it }
        }
    }

    fun cancel(
        context: Context
    ) {
        // Drops every request from this client that has not yet been delivered; if no queue exists
        // yet, one is created first.
        queue(context).cancelAll(REQUEST_TAG)
    }

    fun createPrivateExcerpt(
        context: Context,
        bookReference: String,
        bookTitle: String,
        phone: String,
        locator: Locator,
        onResult: (Result<Long?>) -> Unit
    ) {
        // The highlight is trimmed and may end up empty; it is still sent.
        val text = locator.text.highlight.orEmpty().trim()
        // The 0..1 fraction becomes a clamped percentage string. For example, 0.5 gives "50.0" and
        // 1.2 gives "100.0". With no progression the field is sent empty.
        val sourceProgress = locator.locations.totalProgression
            ?.times(100.0)
            ?.coerceIn(0.0, 100.0)
            ?.toString()
            ?: ""

        val params = mapOf(
            "action" to "submit_excerpt",
            "book_id" to bookReference,
            "book_title" to bookTitle,
            "phone" to phone,
            "excerpt_text" to text,
            "chapter_title" to locator.title.orEmpty(),
            "source_progress" to sourceProgress,
            "locator_json" to locator.toJSON().toString(),
            "visibility" to "private",
            "source" to "reader"
        )

        post(
            context = context,
            params = params
        ) { data ->
            val success = data.optBoolean("success", false)
            if (success) {
                // The repository is cleared only on success, and before onResult, so anything the
                // callback triggers does not see the cleared state later than the write.
                BookCommunitySummaryRepository.clear()
            }

            // An excerpt_id that is missing or not positive gives a null value, even when success
            // is true.
            onResult(
                Result(
                    value = data.optLong("excerpt_id", 0L).takeIf { it > 0L },
                    message = data.optString(
                        "message",
                        "بریده ذخیره شد."
                    ),
                    success = success
                )
            )
        }
    }

    fun loadMine(
        context: Context,
        bookReference: String,
        bookTitle: String,
        phone: String,
        onResult: (Result<List<ReaderExcerpt>>) -> Unit
    ) {
        // Uri builds the query so the title and phone are percent-encoded.
        val url = Uri.parse(API_URL)
            .buildUpon()
            .appendQueryParameter(
                "action",
                "my_excerpts"
            )
            .appendQueryParameter(
                "book_id",
                bookReference
            )
            .appendQueryParameter(
                "book_title",
                bookTitle
            )
            .appendQueryParameter(
                "phone",
                phone
            )
            .build()
            .toString()

        // A body that is not JSON arrives as a failure object, so the list is empty rather than
        // null; only a network error gives a null value.
        val request = StringRequest(
            Request.Method.GET,
            url,
            { response ->
                parseResponse(response) { data ->
                    val excerpts =
                        data.optJSONArray("excerpts")
                            ?.toReaderExcerpts()
                            ?: emptyList()

                    onResult(
                        Result(
                            value = excerpts,
                            message = data.optString(
                                "message",
                                ""
                            ),
                            success = data.optBoolean(
                                "success",
                                false
                            )
                        )
                    )
                }
            },
            { error ->
                onResult(
                    Result(
                        value = null,
                        message = errorMessage(
                            error.networkResponse?.data
                        ),
                        success = false
                    )
                )
            }
        )

        // Without the tag, cancel could not reach this request.
        request.tag = REQUEST_TAG
        queue(context).add(request)
    }

    fun updateMine(
        context: Context,
        bookReference: String,
        bookTitle: String,
        phone: String,
        excerptId: Long,
        text: String,
        chapterTitle: String,
        onResult: (Result<Unit?>) -> Unit
    ) {
        // Unlike createPrivateExcerpt, the text and chapter title are sent exactly as given,
        // without trimming.
        val params = mapOf(
            "action" to "update_my_excerpt",
            "book_id" to bookReference,
            "book_title" to bookTitle,
            "phone" to phone,
            "excerpt_id" to excerptId.toString(),
            "excerpt_text" to text,
            "chapter_title" to chapterTitle
        )

        post(
            context = context,
            params = params
        ) { data ->
            val success = data.optBoolean("success", false)
            if (success) {
                BookCommunitySummaryRepository.clear()
            }

            onResult(
                Result(
                    value = null,
                    message = data.optString(
                        "message",
                        "بریده ویرایش شد."
                    ),
                    success = success
                )
            )
        }
    }

    fun deleteMine(
        context: Context,
        bookReference: String,
        bookTitle: String,
        phone: String,
        excerptId: Long,
        onResult: (Result<Unit?>) -> Unit
    ) {
        val params = mapOf(
            "action" to "delete_my_excerpt",
            "book_id" to bookReference,
            "book_title" to bookTitle,
            "phone" to phone,
            "excerpt_id" to excerptId.toString()
        )

        post(
            context = context,
            params = params
        ) { data ->
            val success = data.optBoolean("success", false)
            // Cleared only on success, as in the other writes.
            if (success) {
                BookCommunitySummaryRepository.clear()
            }

            onResult(
                Result(
                    value = null,
                    message = data.optString(
                        "message",
                        "بریده حذف شد."
                    ),
                    success = success
                )
            )
        }
    }

    private fun post(
        context: Context,
        params: Map<String, String>,
        onParsed: (JSONObject) -> Unit
    ) {
        // The error listener builds a JSON failure object, so callers handle network errors and
        // server-reported failures through the same onParsed path.
        val request = object : StringRequest(
            Request.Method.POST,
            API_URL,
            { response ->
                parseResponse(
                    response = response,
                    onParsed = onParsed
                )
            },
            { error ->
                onParsed(
                    JSONObject()
                        .put("success", false)
                        .put(
                            "message",
                            errorMessage(
                                error.networkResponse?.data
                            )
                        )
                )
            }
        ) {
            // Volley form-encodes this map as the POST body; a mutable copy of the captured params
            // is returned.
            override fun getParams(): Map<String, String> {
                return params.toMutableMap()
            }
        }

        request.tag = REQUEST_TAG
        queue(context).add(request)
    }

    private fun parseResponse(
        response: String,
        onParsed: (JSONObject) -> Unit
    ) {
        // Only building the JSONObject is guarded. A body that is not a JSON object becomes
        // success=false with a fixed message.
        runCatching {
            JSONObject(response)
        }.onSuccess(onParsed)
            .onFailure {
                onParsed(
                    JSONObject()
                        .put("success", false)
                        .put(
                            "message",
                            "پاسخ سرور قابل خواندن نیست."
                        )
                )
            }
    }

    private fun JSONArray.toReaderExcerpts(): List<ReaderExcerpt> {
        val result = mutableListOf<ReaderExcerpt>()

        for (index in 0 until length()) {
            // Array entries that are not objects are skipped rather than failing the whole list.
            val item = optJSONObject(index) ?: continue

            result += ReaderExcerpt(
                id = item.optLong("id"),
                text = item.optString("excerpt_text"),
                chapterTitle = item.optString(
                    "chapter_title"
                ),
                sourceProgress = if (item.isNull("source_progress")) {
                    null
                } else {
                    // isNull is true for both a missing key and JSON null, which gives null.
                    // Otherwise optDouble also parses numeric strings, and a value that is not
                    // numeric yields NaN, which becomes null. For example, "42.5" gives 42.5 and
                    // "abc" gives null.
                    item.optDouble("source_progress")
                        .takeUnless { it.isNaN() }
                },
                locatorJson = if (item.isNull("locator_json")) {
                    ""
                } else {
                    // Null is checked first so that a JSON null gives an empty string instead of
                    // the text optString would produce for it.
                    item.optString("locator_json")
                },
                createdAt = item.optString("created_at"),
                updatedAt = if (item.isNull("updated_at")) {
                    ""
                } else {
                    item.optString("updated_at")
                }
            )
        }

        return result
    }

    private fun errorMessage(
        rawData: ByteArray?
    ): String {
        val fallback = "ارتباط با سرور برقرار نشد."
        // Volley gives no response body for failures such as timeouts or no connection, so these
        // go straight to the fallback.
        if (rawData == null) return fallback

        // The body is read as UTF-8 JSON and its message field is used; a body that is not JSON,
        // or a missing or blank message, falls back.
        return runCatching {
            JSONObject(
                rawData.toString(Charsets.UTF_8)
            ).optString("message")
        }.getOrNull()
            ?.takeIf { it.isNotBlank() }
            ?: fallback
    }
}
