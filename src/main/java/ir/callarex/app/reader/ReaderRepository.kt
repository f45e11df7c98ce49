package ir.callarex.app.reader

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.media3.session.MediaSession
import ir.callarex.app.Application
import ir.callarex.app.Readium
import ir.callarex.app.data.BookRepository
import ir.callarex.app.security.LocalEpubProtector
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import org.readium.r2.shared.publication.Publication
import org.readium.r2.shared.util.DebugError
import org.readium.r2.shared.util.Try
import org.readium.r2.shared.util.getOrElse

/** The playing audiobook and its media session; one at a time. */
class AudioSession(val bookId: Long, val mediaSession: MediaSession)

/** Opens stored books for the reader and keeps them open until their screen closes them. */
class ReaderRepository(
    private val application: Application,
    private val readium: Readium,
    private val bookRepository: BookRepository,
    private val preferencesDataStore: DataStore<Preferences>,
    private val localEpubProtector: LocalEpubProtector,
) {
    private val repository = mutableMapOf<Long, ReaderInitData>()

    private val _audioSession = MutableStateFlow<AudioSession?>(null)
    val audioSession: StateFlow<AudioSession?> = _audioSession

    private val coroutineScope = MainScope()

    operator fun get(bookId: Long): ReaderInitData? = repository[bookId]

    suspend fun open(bookId: Long): Try<Unit, OpeningError> {
        if (bookId in repository) return Try.success(Unit)
        val book = bookRepository.get(bookId)
            ?: return Try.failure(OpeningError.PublicationError(DebugError("Book $bookId is not in the library.")))
        // Books stored before encryption are protected before they are opened.
        localEpubProtector.protectIfNeeded(book)
        val asset = readium.assetRetriever.retrieve(book.url)
            .getOrElse { return Try.failure(OpeningError.PublicationError(it)) }
        val publication = readium.publicationOpener.open(asset, allowUserInteraction = true)
            .getOrElse { asset.close(); return Try.failure(OpeningError.PublicationError(it)) }
        repository[bookId] = when {
            publication.conformsTo(Publication.Profile.AUDIOBOOK) -> MediaReaderInitData(bookId, publication)
            else -> DummyReaderInitData(bookId, publication)
        }
        return Try.success(Unit)
    }

    /** Moves the running audio to the next chapter's book; false when it cannot be opened. */
    suspend fun openNextAudio(currentBookId: Long, nextBookId: Long): Boolean {
        if (open(nextBookId) is Try.Failure) return false
        close(currentBookId)
        return true
    }

    suspend fun closeAndWait(bookId: Long) = close(bookId)

    suspend fun stopAudio() {
        _audioSession.value?.let { close(it.bookId) }
    }

    fun stopAudioAsync() {
        coroutineScope.launch { stopAudio() }
    }

    private fun close(bookId: Long) {
        if (_audioSession.value?.bookId == bookId) {
            _audioSession.value?.mediaSession?.run { player.release(); release() }
            _audioSession.value = null
        }
        repository.remove(bookId)?.publication?.close()
    }
}
