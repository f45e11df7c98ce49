/*
 * Copies a publication from a content URI, an HTTP URL or an OPDS entry into a randomly named
 * temporary file under downloadsDir, then hands that file to store. store sniffs the format, and
 * when the file is an LCP licence document the licence service acquires the publication, whose
 * file replaces the temporary one. The chosen file is copied into storageDir under a UUID name
 * with its extension, and the source is deleted. Every step returns failures as a Try holding an
 * ImportError instead of throwing, so callers branch on the result.
 */
package ir.callarex.app.domain

import android.content.Context
import android.net.Uri
import java.io.File
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.readium.r2.lcp.LcpService
import org.readium.r2.shared.publication.Publication
import org.readium.r2.shared.util.AbsoluteUrl
import org.readium.r2.shared.util.ThrowableError
import org.readium.r2.shared.util.Try
import org.readium.r2.shared.util.asset.AssetRetriever
import org.readium.r2.shared.util.http.HttpClient
import org.readium.r2.shared.util.http.HttpRequest
import org.readium.r2.shared.util.mediatype.MediaType

/** Brings a publication file into storageDir, through downloadsDir; LCP licences are fulfilled first. */
class PublicationRetriever(
    private val context: Context,
    private val assetRetriever: AssetRetriever,
    private val httpClient: HttpClient,
    private val lcpService: LcpService?,
    private val storageDir: File,
    private val downloadsDir: File,
) {

    suspend fun retrieveFromStorage(uri: Uri): Try<File, ImportError> {
        val temp = tempFile()
        try {
            withContext(Dispatchers.IO) {
                // Streams the provider's content into the temporary file; a missing stream or any
                // I/O exception ends up in the catch below as a Storage error.
                context.contentResolver.openInputStream(uri)!!.use { input -> temp.outputStream().use { input.copyTo(it) } }
            }
        } catch (e: Exception) {
            return Try.failure(ImportError.Storage(ThrowableError(e)))
        }
        return store(temp)
    }

    suspend fun retrieveFromHttp(url: AbsoluteUrl): Try<File, ImportError> {
        val temp = tempFile()
        // A download failure is wrapped as ImportError.Download and the temporary file is not
        // passed to store.
        httpClient.download(HttpRequest(url), temp).failureOrNull()?.let { return Try.failure(ImportError.Download(it)) }
        return store(temp)
    }

    /** Follows the entry's acquisition link, else any link that is not its own page. */
    suspend fun retrieveFromOpds(publication: Publication): Try<File, ImportError> {
        // A rel counts when it starts with the OPDS acquisition prefix, so sub-types such as
        // open-access or buy links also match.
        val link = publication.links.firstOrNull { l -> l.rels.any { it.startsWith("http://opds-spec.org/acquisition") } }
            ?: publication.links.firstOrNull { "self" !in it.rels }
            ?: return Try.failure(ImportError.NoAcquisition())
        // A link that resolves to a relative URL cannot be downloaded, so it is treated like a
        // missing acquisition link.
        val url = publication.url(link) as? AbsoluteUrl ?: return Try.failure(ImportError.NoAcquisition())
        return retrieveFromHttp(url)
    }

    /** Names the file by its sniffed format; a licence document is exchanged for its publication. */
    private suspend fun store(temp: File): Try<File, ImportError> {
        // A sniffing failure leaves format null, and the file is still stored, only without an
        // extension.
        val format = assetRetriever.sniffFormat(temp).getOrNull()
        var source = temp
        if (format?.mediaType?.matches(MediaType.LCP_LICENSE_DOCUMENT) == true) {
            val service = lcpService ?: return Try.failure(ImportError.Download(org.readium.r2.shared.util.DebugError("LCP is not available.")))
            val acquired = service.acquirePublication(temp.readBytes())
            temp.delete()
            // After an acquisition failure the temporary licence is already deleted, so nothing is
            // left in downloadsDir.
            source = acquired.getOrNull()?.localFile ?: return Try.failure(ImportError.Download(acquired.failureOrNull()!!))
        }
        // The sniffed extension fits only the original file; an acquired publication keeps its
        // own. For example, a sniffed "epub" gives ".epub", and no extension gives "".
        val extension = (if (source === temp) format?.fileExtension else source.extension)?.let { ".$it" }.orEmpty()
        val target = File(storageDir, "${UUID.randomUUID()}$extension")
        return try {
            withContext(Dispatchers.IO) { source.copyTo(target); source.delete() }
            Try.success(target)
        } catch (e: Exception) {
            Try.failure(ImportError.Storage(ThrowableError(e)))
        }
    }

    /**
     * Creating the directory here means every retrieval works even when downloadsDir does not
     * exist yet.
     */
    private fun tempFile(): File = File(downloadsDir.apply { mkdirs() }, UUID.randomUUID().toString())
}
