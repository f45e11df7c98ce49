/*
 * Fetches OPDS catalog feeds, stores each successful response on disk and parses it as OPDS 2 JSON
 * or OPDS 1 XML. A parse result or error reaches observers as an event on `channel`. A feed cached
 * within the last minute is used without going to the network. Otherwise up to three network
 * attempts are made, and if all fail, any older cached copy is used. The view model also keeps a
 * snapshot of publications for author lookups, and runs one secure download at a time, exposing
 * its progress through `downloadState` until `acknowledgeDownloadResult` or `cancelDownload`
 * resets it to Idle.
 */
package ir.callarex.app.catalogs

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import ir.callarex.app.data.model.Catalog
import ir.callarex.app.network.KetabestanDns
import ir.callarex.app.security.SecureDownloadState
import ir.callarex.app.utils.EventChannel
import java.io.File
import java.io.IOException
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlin.text.Charsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import org.readium.r2.opds.OPDS1Parser
import org.readium.r2.opds.OPDS2Parser
import org.readium.r2.shared.opds.ParseData
import org.readium.r2.shared.publication.Link
import org.readium.r2.shared.publication.Publication
import org.readium.r2.shared.util.AbsoluteUrl
import org.readium.r2.shared.util.DebugError
import org.readium.r2.shared.util.Error
import org.readium.r2.shared.util.Try
import timber.log.Timber

class CatalogViewModel(application: android.app.Application) : AndroidViewModel(application) {

    /**
     * Each `parseCatalog` call ends in exactly one event on this channel, either success or
     * failure.
     */
    val channel: EventChannel<Event> = EventChannel(Channel(Channel.BUFFERED), viewModelScope)
    /**
     * Reading this before it has been assigned throws `UninitializedPropertyAccessException`.
     */
    lateinit var publication: Publication
    /**
     * Stays empty until `retainPublications` is called, so author lookups before then return
     * nothing.
     */
    private var retainedPublications: List<Publication> = emptyList()

    private val app = getApplication<ir.callarex.app.Application>()
    /**
     * Every catalog request shares this client, and `KetabestanDns` resolves its host names.
     */
    private val catalogHttpClient: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(35, TimeUnit.SECONDS)
        .writeTimeout(20, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .dns(KetabestanDns)
        .build()
    /**
     * Created at construction so that cache reads and writes have a directory to use.
     */
    private val catalogCacheDir = File(app.cacheDir, "catalog-r46").apply { mkdirs() }
    private val _downloadState = MutableStateFlow<SecureDownloadState>(SecureDownloadState.Idle)
    /**
     * Holds the running download so that `downloadPublication` can ignore repeated calls and
     * `cancelDownload` can stop it.
     */
    private var downloadJob: Job? = null

    val downloadState = _downloadState.asStateFlow()

    /**
     * Runs in `viewModelScope`, so clearing the view model cancels a parse that is still running.
     * Failure text is cut to 500 characters before it is sent.
     */
    fun parseCatalog(catalog: Catalog) = viewModelScope.launch {
        parseCatalogContentAware(catalog.href).onSuccess {
            Timber.i("KETABESTAN_CATALOG success url=%s", catalog.href)
            channel.send(Event.CatalogParseSuccess(it))
        }.onFailure {
            Timber.e("KETABESTAN_CATALOG failed url=%s error=%s", catalog.href, it)
            channel.send(Event.CatalogParseFailed(it.toString().take(500)))
        }
    }

    private suspend fun parseCatalogContentAware(
        urlString: String,
    ): Try<ParseData, Error> {
        // A URL that cannot be made absolute fails at once, before the cache or network is
        // touched.
        val url = AbsoluteUrl(urlString) ?: return Try.failure(DebugError("Invalid catalog URL: $urlString"))
        // A cached feed younger than one minute is used without going to the network.
        val recentCache = withContext(Dispatchers.IO) {
            runCatching {
                val file = catalogCacheFile(urlString)
                // For example, a file written 45 seconds ago gives 45_000 < 60_000 and is used. At
                // 61 seconds it is skipped and the network is tried.
                if (file.isFile && System.currentTimeMillis() - file.lastModified() < 60_000L) {
                    file.readBytes()
                } else {
                    null
                }
            }.getOrNull()
        }
        // A recent cache that fails to parse is not returned, and control falls through to the
        // network attempts.
        if (recentCache != null && recentCache.isNotEmpty()) {
            val cachedResult = withContext(Dispatchers.Default) {
                parseCatalogBody(recentCache, url)
            }
            if (cachedResult is Try.Success) {
                return cachedResult
            }
        }

        // Up to three network attempts, pausing longer after each failure.
        var lastError: Throwable? = null
        // Attempt indexes are 0, 1 and 2. Waits of 700 ms and 1400 ms follow the first two
        // failures, and there is no wait after the last.
        repeat(3) { attempt ->
            val response = withContext(Dispatchers.IO) {
                runCatching {
                    val request = Request.Builder()
                        .url(urlString)
                        .header(
                            "Accept",
                            "application/opds+json, application/atom+xml, application/xml, text/xml, application/json, */*",
                        )
                        .header("Cache-Control", "no-cache")
                        .header("User-Agent", "Ketabestan-Android-R46")
                        .build()
                    // `use` closes the response. The body is read before the status check so that
                    // an HTTP error message can carry up to 500 characters of it.
                    catalogHttpClient.newCall(request).execute().use { response ->
                        val body = response.body?.bytes() ?: ByteArray(0)
                        if (!response.isSuccessful) {
                            throw IOException("HTTP ${response.code}: ${body.toString(Charsets.UTF_8).take(500)}")
                        }
                        if (body.isEmpty()) throw IOException("Catalog returned an empty response")
                        // Only non-empty bodies from successful responses overwrite the cache.
                        // Writing also refreshes the modification time that the one-minute check
                        // reads.
                        catalogCacheFile(urlString).writeBytes(body)
                        body
                    }
                }
            }
            // The `return` inside `onSuccess` leaves the whole function with the parse result. A
            // body that downloads but fails to parse therefore gets no retry and no cache
            // fallback.
            response.onSuccess { body ->
                return withContext(Dispatchers.Default) {
                    parseCatalogBody(body, url)
                }
            }.onFailure { failure ->
                lastError = failure
                Timber.w(
                    "KETABESTAN_CATALOG attempt=%d/3 url=%s type=%s message=%s",
                    attempt + 1,
                    urlString,
                    failure::class.java.simpleName,
                    failure.message.orEmpty(),
                )
                if (attempt < 2) {
                    delay(700L * (attempt + 1))
                }
            }
        }

        // The network failed: fall back to any cached copy, however old.
        val cachedBody = withContext(Dispatchers.IO) {
            runCatching {
                val file = catalogCacheFile(urlString)
                if (file.isFile) file.readBytes() else null
            }.getOrNull()
        }
        // With no usable cache, the error names the class and message of the last network failure,
        // or "no response" if there was no message.
        if (cachedBody == null || cachedBody.isEmpty()) {
            val failure = lastError
            return Try.failure(
                DebugError(
                    "Catalog network failed: " +
                        "${failure?.javaClass?.simpleName.orEmpty()} ${failure?.message ?: "no response"}",
                ),
            )
        }
        Timber.w("KETABESTAN_CATALOG using cached feed url=%s", urlString)
        return withContext(Dispatchers.Default) {
            parseCatalogBody(cachedBody, url)
        }
    }

    /**
     * Any exception from either parser becomes a failed `Try` instead of propagating to the
     * caller.
     */
    private fun parseCatalogBody(body: ByteArray, url: AbsoluteUrl): Try<ParseData, Error> =
        try {
            val parsed = if (body.looksLikeJson()) {
                OPDS2Parser.parse(body, url)
            } else {
                OPDS1Parser.parse(body, url)
            }
            Try.success(parsed)
        } catch (failure: Exception) {
            Timber.e(failure, "KETABESTAN_CATALOG parse failed url=%s", url)
            Try.failure(
                DebugError(
                    "Catalog parse failed: ${failure.javaClass.simpleName}: ${failure.message.orEmpty()}",
                ),
            )
        }

    /**
     * The name is the hex of the URL's `hashCode`, so a hash of -1 gives "ffffffff.opds". Two URLs
     * with equal hashes share one file.
     */
    private fun catalogCacheFile(urlString: String): File =
        File(catalogCacheDir, "${Integer.toHexString(urlString.hashCode())}.opds")

    /**
     * Text must begin with `{` or `[` after leading whitespace and must also parse as a
     * `JSONObject`. A top-level JSON array therefore returns false and is handed to the OPDS 1
     * parser.
     */
    private fun ByteArray.looksLikeJson(): Boolean {
        val text = toString(Charsets.UTF_8).trimStart()
        if (!text.startsWith('{') && !text.startsWith('[')) return false
        return runCatching { JSONObject(text) }.isSuccess
    }

    fun retainPublications(publications: List<Publication>) {
        retainedPublications = publications
    }

    /**
     * A null or blank name normalizes to an empty string and matches nothing. A publication
     * matches when any one of its authors normalizes to the same string.
     */
    fun publicationsByAuthor(authorName: String?): List<Publication> {
        val expected = normalizeAuthorName(authorName)
        if (expected.isEmpty()) return emptyList()
        return retainedPublications.filter { publication ->
            publication.metadata.authors.any { author ->
                normalizeAuthorName(author.name) == expected
            }
        }
    }

    /**
     * Arabic yeh and alef maksura become Persian yeh, and Arabic kaf becomes keheh, so variant
     * spellings compare equal. Runs of whitespace collapse and the result is lowercased, so "  Ali
     * Reza " becomes "ali reza".
     */
    private fun normalizeAuthorName(value: String?): String =
        value.orEmpty()
            .trim()
            .replace('\u064A', '\u06CC')
            .replace('\u0649', '\u06CC')
            .replace('\u0643', '\u06A9')
            .replace(Regex("\\s+"), " ")
            .lowercase(Locale.ROOT)

    fun downloadPublication(publication: Publication) {
        // A second request made while a download is active is dropped, not queued.
        if (downloadJob?.isActive == true) return
        downloadJob = viewModelScope.launch {
            try {
                // Each state reported by the client is published as it arrives.
                app.securePublicationClient.downloadAndImport(publication) { state ->
                    _downloadState.value = state
                }
            } catch (cancelled: CancellationException) {
                _downloadState.value = SecureDownloadState.Idle
                throw cancelled
            } catch (failure: Exception) {
                _downloadState.value = SecureDownloadState.Failed(
                    failure.message ?: "دانلود و افزودن کتاب ناموفق بود.",
                )
            }
        }
    }

    /**
     * The sample publication keeps the original manifest but replaces its links. It gets the
     * sample link plus the first "self" link, and `listOfNotNull` drops the self link when there
     * is none.
     */
    fun downloadSample(publication: Publication, sampleLink: Link) = viewModelScope.launch {
        val streamLink = publication.links.firstOrNull { link ->
            link.rels.contains("self")
        }
        val samplePublication = Publication(
            publication.manifest.copy(
                links = listOfNotNull(sampleLink, streamLink),
            ),
        )
        app.bookshelf.importPublicationFromOpds(samplePublication)
    }

    fun cancelDownload() {
        // The state is set to Idle here without waiting for the cancelled job, whose own
        // cancellation handler also sets Idle.
        downloadJob?.cancel()
        downloadJob = null
        _downloadState.value = SecureDownloadState.Idle
    }

    fun acknowledgeDownloadResult() {
        // Only finished results are cleared. A download still in progress keeps its state.
        if (_downloadState.value is SecureDownloadState.Complete ||
            _downloadState.value is SecureDownloadState.Failed
        ) {
            _downloadState.value = SecureDownloadState.Idle
        }
    }

    /**
     * The two outcomes `parseCatalog` sends on `channel`.
     */
    sealed class Event {

        class CatalogParseSuccess(val result: ParseData) : Event()

        class CatalogParseFailed(val message: String) : Event()
    }
}
