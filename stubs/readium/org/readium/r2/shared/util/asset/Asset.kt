// Stands in for Readium (the Readium toolkit API as this app calls it), for local runs and tests:
// assets (a file or package with its sniffed format) and their retrieval from URLs and files.
package org.readium.r2.shared.util.asset

import android.content.ContentResolver
import java.io.File
import java.util.zip.ZipException
import java.util.zip.ZipFile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import org.readium.r2.shared.util.AbsoluteUrl
import org.readium.r2.shared.util.DebugError
import org.readium.r2.shared.util.Error
import org.readium.r2.shared.util.ThrowableError
import org.readium.r2.shared.util.Try
import org.readium.r2.shared.util.data.Container
import org.readium.r2.shared.util.data.ReadError
import org.readium.r2.shared.util.data.ZipContainer
import org.readium.r2.shared.util.format.Format
import org.readium.r2.shared.util.http.HttpClient
import org.readium.r2.shared.util.http.HttpRequest
import org.readium.r2.shared.util.http.HttpResource
import org.readium.r2.shared.util.mediatype.MediaType
import org.readium.r2.shared.util.resource.FileResource
import org.readium.r2.shared.util.resource.Resource

/** A publication file or package, with what it was recognised as. */
interface Asset : AutoCloseable {
    val format: Format
    override fun close()
}

/** A package (e.g. ZIP) seen as a set of entries. */
class ContainerAsset(override val format: Format, val container: Container<Resource>) : Asset {
    override fun close() = container.close()
}

/** A single-file asset, e.g. a PDF. */
class ResourceAsset(override val format: Format, val resource: Resource) : Asset {
    override fun close() = resource.close()
}

/**
 * Opens files (file://, content:// and, with an [httpClient], http(s):// URLs) as assets and recognises their format from a
 * hint, the content, then the file extension.
 */
class AssetRetriever(
    private val contentResolver: ContentResolver? = null,
    private val httpClient: HttpClient? = null,
) {
    sealed class RetrieveError(override val message: String, override val cause: Error?) : Error {
        class SchemeNotSupported(val scheme: String) : RetrieveError("URL scheme not supported: $scheme", null)
        class FormatNotSupported(cause: Error? = null) : RetrieveError("Format not supported.", cause)
        class Reading(cause: ReadError) : RetrieveError(cause.message, cause)

        override fun toString(): String = "RetrieveError.${javaClass.simpleName}: $message"
    }

    suspend fun retrieve(url: AbsoluteUrl, mediaType: MediaType? = null): Try<Asset, RetrieveError> {
        url.toFile()?.let { return retrieve(it, mediaType) }
        if (url.isContent && contentResolver != null) {
            // Content URIs are copied once to a cache file so they can be read with random access.
            val copy = withContext(Dispatchers.IO) {
                runCatching {
                    val file = File.createTempFile("asset", "." + (url.extension ?: "bin"))
                    contentResolver.openInputStream(android.net.Uri.parse(url.toString()))!!.use { input ->
                        file.outputStream().use { input.copyTo(it) }
                    }
                    file
                }
            }
            return copy.fold(
                onSuccess = { retrieve(it, mediaType) },
                onFailure = { Try.failure(RetrieveError.Reading(ReadError.Access(ThrowableError(it)))) },
            )
        }
        if (url.isHttp && httpClient != null) return retrieveRemote(url, mediaType, httpClient)
        return Try.failure(RetrieveError.SchemeNotSupported(url.scheme))
    }

    /** Remote packages are downloaded to a cache file; other remote files (e.g. manifests) are read in place. */
    private suspend fun retrieveRemote(url: AbsoluteUrl, mediaType: MediaType?, client: HttpClient): Try<Asset, RetrieveError> {
        val type = mediaType ?: MediaType.ofFileExtension(url.extension)
            ?: client.fetch(HttpRequest(url, HttpRequest.Method.HEAD)).getOrNull()?.response?.mediaType
            ?: return Try.failure(RetrieveError.FormatNotSupported(DebugError("Unknown remote file: $url")))
        if (!type.isZip && !type.matches(MediaType.PDF)) return Try.success(ResourceAsset(Format(type), HttpResource(client, url)))
        val file = withContext(Dispatchers.IO) { File.createTempFile("asset", "." + (type.fileExtension ?: "bin")) }
        return client.download(HttpRequest(url), file).fold(
            onSuccess = { retrieve(file, type) },
            onFailure = { Try.failure(RetrieveError.Reading(ReadError.Access(it))) },
        )
    }

    suspend fun retrieve(file: File, mediaType: MediaType? = null): Try<Asset, RetrieveError> = withContext(Dispatchers.IO) {
        if (!file.isFile) {
            return@withContext Try.failure(RetrieveError.Reading(ReadError.Access(DebugError("File not found: $file"))))
        }
        val zip = try {
            ZipContainer(file)
        } catch (_: ZipException) {
            null
        } catch (e: Exception) {
            return@withContext Try.failure(RetrieveError.Reading(ReadError.Access(ThrowableError(e))))
        }
        if (zip != null) {
            val type = mediaType?.takeIf { it.isZip || it.matches(MediaType.LCP_PROTECTED_AUDIOBOOK) }
                ?: sniffZip(file)
                ?: MediaType.ofFileExtension(file.extension)?.takeIf { it.isZip }
                ?: MediaType.ZIP
            Try.success(ContainerAsset(Format(type), zip))
        } else {
            val head = runCatching { file.inputStream().use { it.readNBytes(5) } }.getOrDefault(ByteArray(0))
            // Only a PDF header is recognised from the bytes of a file that is not a ZIP;
            // Readium's format sniffer also recognises other formats, such as HTML or JSON
            // manifests, from the content.
            val type = mediaType
                ?: MediaType.PDF.takeIf { head.toString(Charsets.ISO_8859_1) == "%PDF-" }
                ?: MediaType.ofFileExtension(file.extension)
                ?: return@withContext Try.failure(RetrieveError.FormatNotSupported(DebugError("Unknown file: ${file.name}")))
            Try.success(ResourceAsset(Format(type), FileResource(file)))
        }
    }

    /** The format of [file] without keeping it open. */
    suspend fun sniffFormat(file: File, mediaType: MediaType? = null): Try<Format, RetrieveError> =
        retrieve(file, mediaType).map { asset -> asset.format.also { asset.close() } }

    private fun sniffZip(file: File): MediaType? = runCatching {
        ZipFile(file).use { zip ->
            val names = zip.entries().asSequence().filterNot { it.isDirectory }.map { it.name }.toList()
            zip.getEntry("mimetype")?.let { e ->
                MediaType(zip.getInputStream(e).use { it.readBytes() }.toString(Charsets.US_ASCII).trim())
            }?.let { return@use it }
            if ("META-INF/container.xml" in names) return@use MediaType.EPUB
            if ("META-INF/license.lcpl" in names && names.none { it.endsWith(".json") }) return@use null
            if ("manifest.json" in names) {
                // A manifest that cannot be read (e.g. encrypted) is judged by the other entries.
                val json = runCatching {
                    JSONObject(zip.getInputStream(zip.getEntry("manifest.json")).use { it.readBytes() }.toString(Charsets.UTF_8))
                }.getOrNull()
                val conforms = json?.optJSONObject("metadata")?.let { m ->
                    m.optJSONArray("conformsTo")?.let { a -> (0 until a.length()).map { a.optString(it) } }
                        ?: listOfNotNull(m.optString("conformsTo").takeIf { it.isNotEmpty() })
                }.orEmpty()
                val audio = names.any { MediaType.ofFileExtension(it.substringAfterLast('.'))?.isAudio == true }
                return@use when {
                    conforms.any { it.endsWith("/audiobook") } || (json == null && audio) -> MediaType.READIUM_AUDIOBOOK
                    conforms.any { it.endsWith("/divina") } -> MediaType.DIVINA
                    json != null && audio -> MediaType.READIUM_AUDIOBOOK
                    else -> MediaType.READIUM_WEBPUB
                }
            }
            val types = names.filterNot { it.startsWith("META-INF/") || it.startsWith(".") || it.endsWith(".xml") || it.endsWith(".txt") }
                .map { MediaType.ofFileExtension(it.substringAfterLast('.')) }
            when {
                types.isEmpty() -> null
                types.all { it?.isBitmap == true } -> MediaType.CBZ
                types.all { it?.isAudio == true || it?.isBitmap == true } -> MediaType.ZAB
                else -> null
            }
        }
    }.getOrNull()
}
