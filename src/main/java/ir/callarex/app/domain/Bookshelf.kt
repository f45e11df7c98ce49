/*
 * Turns a retrieved or given URL into a library entry: it opens the publication, stores its cover
 * and inserts a Book row. The import and add methods launch on a main-thread scope and route their
 * result through report, which posts one success or error event per call to channel.
 * importPreparedPublication instead returns its Try directly and posts nothing. deleteBook removes
 * the row, the book file and the cover file.
 */
package ir.callarex.app.domain

import android.net.Uri
import ir.callarex.app.data.BookRepository
import ir.callarex.app.data.model.Book
import java.io.File
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import org.readium.r2.shared.publication.Publication
import org.readium.r2.shared.util.AbsoluteUrl
import org.readium.r2.shared.util.ThrowableError
import org.readium.r2.shared.util.Try
import org.readium.r2.shared.util.asset.AssetRetriever
import org.readium.r2.shared.util.getOrElse
import org.readium.r2.shared.util.mediatype.MediaType
import org.readium.r2.shared.util.toUrl
import org.readium.r2.streamer.PublicationOpener

/** Adds books to the library (file, cover, row) and removes them; import results go to [channel]. */
class Bookshelf(
    private val bookRepository: BookRepository,
    private val coverStorage: CoverStorage,
    private val publicationOpener: PublicationOpener,
    private val assetRetriever: AssetRetriever,
    private val publicationRetriever: PublicationRetriever,
) {
    /**
     * Each launched import sends exactly one event: ImportPublicationSuccess when both steps
     * succeed, or an ImportPublicationError carrying the first failure.
     */
    sealed class Event {
        object ImportPublicationSuccess : Event()
        class ImportPublicationError(val error: ImportError) : Event()
    }

    /**
     * The buffer is unlimited, so send never suspends, and events build up until someone receives
     * them.
     */
    val channel: Channel<Event> = Channel(Channel.UNLIMITED)

    /**
     * MainScope runs the launched imports on the main dispatcher, and nothing shown here cancels
     * it.
     */
    private val coroutineScope = MainScope()

    /** Copies a picked document into the app's storage. */
    fun importPublicationFromStorage(uri: Uri) = coroutineScope.launch {
        report(publicationRetriever.retrieveFromStorage(uri)) { addBook(it.toUrl()) }
    }

    /**
     * The value retrieved is converted to a URL before addBook opens it, as with storage imports.
     */
    fun importPublicationFromOpds(publication: Publication) = coroutineScope.launch {
        report(publicationRetriever.retrieveFromOpds(publication)) { addBook(it.toUrl()) }
    }

    /** Refers to the file where it is, without copying. */
    fun addPublicationFromStorage(url: AbsoluteUrl) = coroutineScope.launch { report(Try.success(url)) { addBook(it) } }

    /**
     * Wrapping the URL in Try.success sends it down the same report path with no retrieval step.
     */
    fun addPublicationFromWeb(url: AbsoluteUrl) = coroutineScope.launch { report(Try.success(url)) { addBook(it) } }

    /** Adds a file the secure client has already downloaded; [onBookReady] gets the row id and the identifier. */
    suspend fun importPreparedPublication(
        file: File,
        coverUrl: AbsoluteUrl?,
        isAudiobook: Boolean,
        replacingLocalId: Long? = null,
        onBookReady: (localId: Long, bookId: String) -> Unit,
    ): Try<Unit, ImportError> =
        addBook(file.toUrl(), coverUrl, if (isAudiobook) MediaType.READIUM_AUDIOBOOK else null, replacingLocalId)
            .map { (id, identifier) -> onBookReady(id, identifier) }

    /**
     * The row is deleted only when the book has an id. The file is deleted only when its URL
     * resolves to a local file, and a failed File.delete returns false without throwing.
     */
    suspend fun deleteBook(book: Book) {
        book.id?.let { bookRepository.deleteBook(it) }
        book.url.toFile()?.delete()
        File(book.cover).delete()
    }

    /**
     * A failed retrieval skips add and is forwarded as it is. The value from a successful add is
     * dropped, so only whether it failed reaches the channel.
     */
    private suspend fun <T> report(retrieved: Try<T, ImportError>, add: suspend (T) -> Try<*, ImportError>) {
        val result = when (retrieved) {
            is Try.Success -> add(retrieved.value)
            is Try.Failure -> retrieved
        }
        channel.send(
            result.failureOrNull()?.let { Event.ImportPublicationError(it) } ?: Event.ImportPublicationSuccess
        )
    }

    /**
     * The asset is closed directly only when opening fails; after a successful open, the finally
     * block closes the publication whether the insert succeeds or throws.
     */
    private suspend fun addBook(
        url: AbsoluteUrl,
        coverUrl: AbsoluteUrl? = null,
        mediaType: MediaType? = null,
        replacingLocalId: Long? = null,
    ): Try<Pair<Long, String>, ImportError> {
        val asset = assetRetriever.retrieve(url, mediaType)
            .getOrElse { return Try.failure(ImportError.Publication(it)) }
        val publication = publicationOpener.open(asset, allowUserInteraction = false)
            .getOrElse { asset.close(); return Try.failure(ImportError.Publication(it)) }
        // Cover storage sits inside the try, so its exceptions also become ImportError.Database.
        try {
            val cover = coverStorage.storeCover(publication, coverUrl)
            // A publication without an identifier falls back to its URL string, so a file added
            // this way is identified by that URL.
            val identifier = publication.metadata.identifier ?: url.toString()
            // creation is milliseconds since the epoch, author is null when there are no authors,
            // and type is the sniffed media type as a string.
            val id = bookRepository.insertBook(
                Book(
                    id = replacingLocalId,
                    creation = System.currentTimeMillis(),
                    href = url.toString(),
                    title = publication.metadata.title,
                    author = publication.metadata.authors.firstOrNull()?.name,
                    identifier = identifier,
                    type = asset.format.mediaType.toString(),
                    cover = cover.path,
                )
            )
            return Try.success(id to identifier)
        } catch (e: Exception) {
            return Try.failure(ImportError.Database(ThrowableError(e)))
        } finally {
            publication.close()
        }
    }
}
