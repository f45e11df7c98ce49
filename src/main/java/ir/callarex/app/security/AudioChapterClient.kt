/*
 * Fetches one audio book's chapter list from a remote JSON endpoint and builds an
 * AudioChapterCatalog from it. get runs the blocking OkHttp call on the IO dispatcher and tags the
 * thread's traffic while the call runs. It throws IOException for a blank reference, a non-success
 * HTTP status, an unparsable body or a false success flag. Chapter entries are read leniently,
 * with defaults for missing fields, and are returned sorted by number.
 */
package ir.callarex.app.security

import android.net.TrafficStats
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.json.JSONObject

internal class AudioChapterClient(
    private val httpClient: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .build()
) {
    suspend fun get(bookReference: String): AudioChapterCatalog = withContext(Dispatchers.IO) {
        val normalized = bookReference.trim()
        if (normalized.isEmpty()) throw IOException("شناسه کتاب صوتی معتبر نیست.")

        // addQueryParameter percent-encodes the trimmed reference, so spaces or non-ASCII ids are
        // encoded correctly in the URL.
        val url = ENDPOINT.toHttpUrl().newBuilder()
            .addQueryParameter("book_id", normalized)
            .build()
        val request = Request.Builder()
            .url(url)
            .get()
            .header("Accept", "application/json")
            .build()

        // Tag this thread's network traffic; cleared again on every exit path.
        TrafficStats.setThreadStatsTag(NETWORK_TAG)
        try {
            httpClient.newCall(request).execute().use { response ->
                val body = response.body?.string()
                // A missing or non-JSON body yields null instead of throwing, which sends it into
                // the error branch below with the HTTP code in the message.
                val json = runCatching { JSONObject(body.orEmpty()) }.getOrNull()
                // A non-blank server message is preferred; for example, a 500 response with an
                // empty message reports the fallback text ending in HTTP 500.
                if (!response.isSuccessful || json == null || !json.optBoolean("success")) {
                    throw IOException(
                        json?.optString("message")?.takeIf { it.isNotBlank() }
                            ?: "دریافت فهرست فصل‌ها ناموفق بود (HTTP ${response.code})."
                    )
                }
                val chaptersJson = json.optJSONArray("chapters")
                val chapters = buildList {
                    if (chaptersJson != null) {
                        for (i in 0 until chaptersJson.length()) {
                            // Non-object entries are skipped, but later defaults still use the raw
                            // array index.
                            val item = chaptersJson.optJSONObject(i) ?: continue
                            // A missing number becomes index plus one, so the third entry gets 3;
                            // zero or negative values are raised to 1, which can repeat numbers.
                            val number = item.optInt("number", i + 1).coerceAtLeast(1)
                            val status = item.optString("status", "empty")
                            // ready falls back to whether status is "ready"; a null or absent
                            // duration or size stays null instead of becoming 0.
                            add(
                                AudioChapterInfo(
                                    number = number,
                                    title = item.optString("title").ifBlank { "فصل $number" },
                                    status = status,
                                    ready = item.optBoolean("ready", status == "ready"),
                                    durationMs = if (item.isNull("duration_ms")) null else item.optLong("duration_ms"),
                                    sourceFileSize = if (item.isNull("source_file_size")) null else item.optLong("source_file_size")
                                )
                            )
                        }
                    }
                }.sortedBy { it.number }
                AudioChapterCatalog(
                    bookId = json.optString("book_id", normalized),
                    title = json.optString("title"),
                    author = json.optString("author"),
                    narrator = json.optString("narrator"),
                    coverUrl = json.optString("cover_url"),
                    chapterCount = json.optInt("chapter_count", chapters.size).coerceAtLeast(chapters.size),
                    chapters = chapters
                )
            }
        } finally {
            TrafficStats.clearThreadStatsTag()
        }
    }

    companion object {
        private const val ENDPOINT = "https://audiobooks.example/api/audio_chapters.php"
        /**
         * Tag under which this client's socket traffic is counted in Android network statistics.
         */
        private const val NETWORK_TAG = 0x4B5443
    }
}
