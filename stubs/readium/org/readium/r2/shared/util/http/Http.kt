// Stands in for Readium (the Readium toolkit API as this app calls it), for local runs and tests:
// the HTTP client handed to the app's downloaders, over OkHttp.
package org.readium.r2.shared.util.http

import java.io.File
import java.io.IOException
import java.net.SocketTimeoutException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.readium.r2.shared.util.AbsoluteUrl
import org.readium.r2.shared.util.Error
import org.readium.r2.shared.util.ThrowableError
import org.readium.r2.shared.util.Try
import org.readium.r2.shared.util.Url
import org.readium.r2.shared.util.data.Container
import org.readium.r2.shared.util.data.ReadError
import org.readium.r2.shared.util.data.ReadTry
import org.readium.r2.shared.util.resource.Resource
import org.readium.r2.shared.util.mediatype.MediaType

typealias HttpTry<S> = Try<S, HttpError>

data class HttpRequest(
    val url: AbsoluteUrl,
    val method: Method = Method.GET,
    val headers: Map<String, String> = emptyMap(),
    val body: ByteArray? = null,
) {
    enum class Method { GET, HEAD, POST, PUT, DELETE }
}

data class HttpResponse(
    val request: HttpRequest,
    val url: AbsoluteUrl,
    val statusCode: Int,
    val headers: Map<String, List<String>>,
    val mediaType: MediaType?,
)

class HttpFetchResponse(val response: HttpResponse, val body: ByteArray)

sealed class HttpError(override val message: String, override val cause: Error? = null) : Error {
    /** The server answered with an error status. */
    class ErrorResponse(val statusCode: Int, val body: ByteArray?) : HttpError("HTTP error $statusCode")
    class Timeout(cause: Error) : HttpError("The request timed out.", cause)
    class IO(cause: Error) : HttpError("Network error: ${cause.message}", cause)
    class MalformedResponse(cause: Error?) : HttpError("The response could not be read.", cause)

    override fun toString(): String = "HttpError.${javaClass.simpleName}: $message"
}

interface HttpClient {
    suspend fun fetch(request: HttpRequest): HttpTry<HttpFetchResponse>

    /** Writes the response body to [destination] and returns the response. */
    suspend fun download(request: HttpRequest, destination: File, onProgress: (Double) -> Unit = {}): HttpTry<HttpResponse>
}

suspend fun HttpClient.fetchString(request: HttpRequest): HttpTry<String> = fetch(request).map { it.body.toString(Charsets.UTF_8) }

/** An [HttpClient] on OkHttp; [userAgent] goes with each request. */
class DefaultHttpClient(
    private val userAgent: String? = null,
    private val client: OkHttpClient = OkHttpClient(),
) : HttpClient {

    /**
     * Requests go through OkHttp in this stub, whereas Readium's DefaultHttpClient is built on
     * HttpURLConnection.
     */
    private fun build(request: HttpRequest): Request = Request.Builder().url(request.url.toString()).apply {
        userAgent?.let { header("User-Agent", it) }
        request.headers.forEach { (k, v) -> header(k, v) }
        method(request.method.name, request.body?.toRequestBody())
    }.build()

    /**
     * Only timeouts get their own error here, and every other IOException becomes IO; Readium's
     * client reports further cases, such as an unreachable host or a failed SSL handshake, as
     * errors of their own.
     */
    private fun failure(e: Exception): HttpError =
        if (e is SocketTimeoutException) HttpError.Timeout(ThrowableError(e)) else HttpError.IO(ThrowableError(e))

    private fun okhttp3.Response.toHttpResponse(request: HttpRequest) = HttpResponse(
        request = request,
        url = AbsoluteUrl(this.request.url.toString()) ?: request.url,
        statusCode = code,
        headers = headers.toMultimap(),
        mediaType = header("Content-Type")?.let { MediaType(it) },
    )

    override suspend fun fetch(request: HttpRequest): HttpTry<HttpFetchResponse> = withContext(Dispatchers.IO) {
        try {
            client.newCall(build(request)).execute().use { response ->
                val body = response.body?.bytes() ?: ByteArray(0)
                if (!response.isSuccessful) {
                    Try.failure(HttpError.ErrorResponse(response.code, body))
                } else {
                    Try.success(HttpFetchResponse(response.toHttpResponse(request), body))
                }
            }
        } catch (e: IOException) {
            Try.failure(failure(e))
        }
    }

    override suspend fun download(request: HttpRequest, destination: File, onProgress: (Double) -> Unit): HttpTry<HttpResponse> =
        withContext(Dispatchers.IO) {
            try {
                client.newCall(build(request)).execute().use { response ->
                    if (!response.isSuccessful) {
                        return@use Try.failure(HttpError.ErrorResponse(response.code, response.body?.bytes()))
                    }
                    val body = response.body ?: return@use Try.failure(HttpError.MalformedResponse(null))
                    val total = body.contentLength()
                    var done = 0L
                    body.byteStream().use { input ->
                        destination.outputStream().use { output ->
                            val buffer = ByteArray(64 * 1024)
                            while (true) {
                                val n = input.read(buffer)
                                if (n < 0) break
                                output.write(buffer, 0, n)
                                done += n
                                if (total > 0) onProgress(done.toDouble() / total)
                            }
                        }
                    }
                    Try.success(response.toHttpResponse(request))
                }
            } catch (e: IOException) {
                Try.failure(failure(e))
            }
        }
}

/** A remote resource read with HTTP range requests. */
class HttpResource(private val client: HttpClient, override val sourceUrl: AbsoluteUrl) : Resource {
    private var knownLength: Long? = null

    override suspend fun properties(): ReadTry<Resource.Properties> = Try.success(Resource.Properties())

    override suspend fun length(): ReadTry<Long> {
        knownLength?.let { return Try.success(it) }
        return client.fetch(HttpRequest(sourceUrl, HttpRequest.Method.HEAD)).fold(
            onSuccess = { r ->
                r.response.headers.entries.firstOrNull { it.key.equals("Content-Length", true) }?.value?.firstOrNull()?.toLongOrNull()
                    ?.let { Try.success(it.also { l -> knownLength = l }) }
                    ?: read().map { it.size.toLong().also { l -> knownLength = l } }
            },
            onFailure = { Try.failure(ReadError.Access(it)) },
        )
    }

    override suspend fun read(range: LongRange?): ReadTry<ByteArray> {
        val headers = range?.let { mapOf("Range" to "bytes=${it.first.coerceAtLeast(0)}-${it.last}") }.orEmpty()
        return client.fetch(HttpRequest(sourceUrl, headers = headers)).fold(
            onSuccess = { r ->
                val body = r.body
                // A server that ignores Range sends everything: cut the range out here.
                if (range == null || r.response.statusCode == 206) {
                    Try.success(body)
                } else {
                    val first = range.first.coerceIn(0, body.size.toLong()).toInt()
                    val last = minOf(range.last, body.size.toLong() - 1).toInt()
                    Try.success(if (first > last) ByteArray(0) else body.copyOfRange(first, last + 1))
                }
            },
            onFailure = { Try.failure(ReadError.Access(it)) },
        )
    }

    override fun close() {}
}

/** Serves the absolute http(s) URLs of a remote manifest's links. */
class HttpContainer(private val client: HttpClient, override val sourceUrl: AbsoluteUrl?, override val entries: Set<Url> = emptySet()) : Container<Resource> {
    override fun get(url: Url): Resource? =
        ((sourceUrl?.resolve(url) ?: url) as? AbsoluteUrl)?.takeIf { it.isHttp }?.let { HttpResource(client, it.removeFragment() as AbsoluteUrl) }

    override fun close() {}
}
