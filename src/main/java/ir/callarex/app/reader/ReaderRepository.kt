/*
 * Opens library books as Readium publications and keeps each open one in a map keyed by book id
 * until close releases it. open looks up the book, protects it if needed, retrieves its asset,
 * opens the publication and picks reader data by the publication's profile, with the saved start
 * position and saved preferences. Audiobooks also get the shared media session, which plays one
 * book at a time, so opening an audiobook closes the audiobook that held it. Each reader kind's
 * preferences are saved as a JSON string through PreferencesManager, using the encode and decode
 * pairs at the end.
 */
package ir.callarex.app.reader

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import ir.callarex.app.Application
import ir.callarex.app.Readium
import ir.callarex.app.data.BookRepository
import ir.callarex.app.reader.preferences.PreferencesManager
import ir.callarex.app.security.LocalEpubProtector
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import org.json.JSONObject
import org.readium.adapter.exoplayer.audio.ExoPlayerEngineProvider
import org.readium.adapter.exoplayer.audio.ExoPlayerPreferences
import org.readium.adapter.pdfium.navigator.Fit
import org.readium.adapter.pdfium.navigator.PdfiumEngineProvider
import org.readium.adapter.pdfium.navigator.PdfiumPreferences
import org.readium.navigator.media.tts.android.AndroidTtsEngine
import org.readium.navigator.media.tts.android.AndroidTtsPreferences
import org.readium.navigator.media.audio.AudioNavigatorFactory
import org.readium.r2.navigator.epub.EpubNavigatorFactory
import org.readium.r2.navigator.epub.EpubPreferences
import org.readium.r2.navigator.epub.Theme
import org.readium.r2.navigator.pdf.PdfNavigatorFactory
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.publication.Publication
import org.readium.r2.shared.util.DebugError
import org.readium.r2.shared.util.ThrowableError
import org.readium.r2.shared.util.Language
import org.readium.r2.shared.util.Try
import org.readium.r2.shared.util.getOrElse

/** Opens stored books for the reader and keeps them open until their screen closes them. */
class ReaderRepository(
    private val application: Application,
    private val readium: Readium,
    private val bookRepository: BookRepository,
    private val preferencesDataStore: DataStore<Preferences>,
    private val localEpubProtector: LocalEpubProtector,
) {
    /**
     * One entry per open book; a book id being present here is what makes open return early and
     * get find the book.
     */
    private val repository = mutableMapOf<Long, ReaderInitData>()

    // Audiobooks and read-aloud share it: one book plays at a time, in the media service.
    internal val mediaServiceFacade = MediaServiceFacade(application)

    /** The playing book and its media session; its book is a [MediaReaderInitData] for audiobooks. */
    val audioSession: StateFlow<MediaServiceFacade.Session?> = mediaServiceFacade.session

    /**
     * Used only by stopAudioAsync, for callers that cannot suspend.
     */
    private val coroutineScope = MainScope()

    /**
     * Null when the book was never opened or has been closed.
     */
    operator fun get(bookId: Long): ReaderInitData? = repository[bookId]

    suspend fun open(bookId: Long): Try<Unit, OpeningError> {
        // An already open book is not reloaded, so its saved progression and preferences are not
        // read again.
        if (bookId in repository) return Try.success(Unit)
        // The failure wraps a debug error naming the id, so callers get an OpeningError rather
        // than a null.
        val book = bookRepository.get(bookId)
            ?: return Try.failure(OpeningError.PublicationError(DebugError("Book $bookId is not in the library.")))
        // Books stored before encryption are protected before they are opened; signed out, they can't be.
        runCatching { localEpubProtector.protectIfNeeded(book) }
            .onFailure { return Try.failure(OpeningError.PublicationError(ThrowableError(it))) }
        // If retrieval fails, nothing has been opened yet, so there is nothing to close.
        val asset = readium.assetRetriever.retrieve(book.url)
            .getOrElse { return Try.failure(OpeningError.PublicationError(it)) }
        // If opening fails, the asset is closed here because no publication exists to close it.
        val publication = readium.publicationOpener.open(asset, allowUserInteraction = true)
            .getOrElse { asset.close(); return Try.failure(OpeningError.PublicationError(it)) }
        // The book reopens where it was left.
        val initialLocator = book.progression?.let { runCatching { Locator.fromJSON(JSONObject(it)) }.getOrNull() }
        // Profiles are checked in order, so a publication that conforms to several takes the first
        // match: an audiobook that is also an EPUB opens as audio. PDFs get no read-aloud data and
        // images get no preferences. Any failure closes the publication before it is returned.
        val readerInitData = when {
            publication.conformsTo(Publication.Profile.AUDIOBOOK) -> openAudio(bookId, publication, initialLocator)
            publication.conformsTo(Publication.Profile.EPUB) -> Try.success(
                EpubReaderInitData(
                    bookId, publication, initialLocator,
                    PreferencesManager.load(preferencesDataStore, "epub", EpubPreferences(), ::encodeEpub, ::decodeEpub),
                    EpubNavigatorFactory(publication), ttsInitData(publication),
                )
            )
            publication.conformsTo(Publication.Profile.PDF) -> Try.success(
                PdfReaderInitData(
                    bookId, publication, initialLocator,
                    PreferencesManager.load(preferencesDataStore, "pdf", PdfiumPreferences(), ::encodePdf, ::decodePdf),
                    PdfNavigatorFactory(publication, PdfiumEngineProvider()), null,
                )
            )
            publication.conformsTo(Publication.Profile.DIVINA) ->
                Try.success(ImageReaderInitData(bookId, publication, initialLocator, null))
            else -> Try.failure(OpeningError.CannotRender(DebugError("No reader for this publication.")))
        }.getOrElse { publication.close(); return Try.failure(it) }
        // The book is stored before its session opens, so anyone watching the session can find the
        // book with get.
        repository[bookId] = readerInitData
        // The session is published once the book is held, so those who watch it find the book.
        if (readerInitData is MediaReaderInitData) mediaServiceFacade.openSession(bookId, readerInitData.mediaNavigator)
        // Success carries no value; callers read the book back through get.
        return Try.success(Unit)
    }

    /** Read-aloud of a text book: its navigator factory, its saved voice settings and the media session. */
    private suspend fun ttsInitData(publication: Publication) = TtsInitData(
        mediaServiceFacade,
        provideTtsNavigatorFactory(application, publication),
        PreferencesManager.load(preferencesDataStore, "tts", AndroidTtsPreferences(), ::encodeTts, ::decodeTts),
    )

    /** Starts the audiobook's player and its media session, which replaces any other audiobook's. */
    private suspend fun openAudio(bookId: Long, publication: Publication, initialLocator: Locator?): Try<MediaReaderInitData, OpeningError> {
        // Audiobook preferences live under their own key, apart from the EPUB, PDF and read-aloud
        // ones.
        val preferencesManager = PreferencesManager.load(preferencesDataStore, "audio", ExoPlayerPreferences(), ::encodeAudio, ::decodeAudio)
        val navigatorFactory = AudioNavigatorFactory(publication, ExoPlayerEngineProvider(application))
        // The navigator starts from the saved preferences' current value. On failure the caller's
        // getOrElse closes the publication.
        val navigator = navigatorFactory.createNavigator(initialLocator, preferencesManager.preferences.value)
            .getOrElse { return Try.failure(OpeningError.CannotRender(it)) }
        // Another audiobook stops; a text book read aloud only loses its session.
        audioSession.value?.takeIf { repository[it.bookId] is MediaReaderInitData }?.let { close(it.bookId) }
        // The factory is kept so the settings screen can build an editor for these preferences.
        return Try.success(MediaReaderInitData(bookId, publication, navigator, preferencesManager, navigatorFactory))
    }

    /** Moves the running audio to the next chapter's book; false when it cannot be opened. */
    suspend fun openNextAudio(currentBookId: Long, nextBookId: Long): Boolean {
        // When the current book holds the session, opening the next audiobook has already closed
        // it by this point.
        if (open(nextBookId) is Try.Failure) return false
        // This close covers the case where the current book did not hold the session; an id that
        // is no longer held only drops a matching session.
        close(currentBookId)
        (repository[nextBookId] as? MediaReaderInitData)?.mediaNavigator?.play()
        // True even when the next book is not an audiobook, in which case nothing starts playing.
        return true
    }

    /**
     * Returns once close has returned.
     */
    suspend fun closeAndWait(bookId: Long) = close(bookId)

    /**
     * Whichever book holds the session is closed completely and removed from the map, even a text
     * book that is being read aloud.
     */
    suspend fun stopAudio() {
        audioSession.value?.let { close(it.bookId) }
    }

    /**
     * Fire-and-forget on the main scope; the caller is not told when the book is closed.
     */
    fun stopAudioAsync() {
        coroutineScope.launch { stopAudio() }
    }

    /**
     * The session is dropped first, then the navigator, then the publication. Closing an id that
     * is not held does nothing beyond dropping a matching session.
     */
    fun close(bookId: Long) {
        if (audioSession.value?.bookId == bookId) mediaServiceFacade.closeSession()
        repository.remove(bookId)?.let {
            (it as? MediaReaderInitData)?.mediaNavigator?.close()
            // Every kind of reader data owns its publication, so it is closed for all of them.
            it.publication.close()
        }
    }
}

// Saved preferences are small JSON objects; unset values are left out.

private fun JSONObject.double(key: String): Double? = if (has(key)) getDouble(key) else null

/**
 * putOpt skips null values, so unset fields leave no key, and the theme is stored by its enum
 * name. For example, a font size of 1.2 with everything else unset encodes as {"fontSize":1.2}.
 */
private fun encodeEpub(p: EpubPreferences): String = JSONObject()
    .putOpt("fontSize", p.fontSize).putOpt("lineHeight", p.lineHeight)
    .putOpt("publisherStyles", p.publisherStyles).putOpt("theme", p.theme?.name).toString()

/**
 * A missing key decodes as null. An unknown theme name makes valueOf throw, which
 * PreferencesManager.load turns into the default preferences.
 */
private fun decodeEpub(s: String): EpubPreferences = JSONObject(s).run {
    EpubPreferences(
        double("fontSize"), double("lineHeight"),
        if (has("publisherStyles")) getBoolean("publisherStyles") else null,
        if (has("theme")) Theme.valueOf(getString("theme")) else null,
    )
}

/**
 * Only the fit is kept, stored by its enum name.
 */
private fun encodePdf(p: PdfiumPreferences): String = JSONObject().putOpt("fit", p.fit?.name).toString()

/**
 * An unknown fit name throws, which falls back to the defaults the same way as the EPUB decoder.
 */
private fun decodePdf(s: String): PdfiumPreferences = JSONObject(s).run { PdfiumPreferences(if (has("fit")) Fit.valueOf(getString("fit")) else null) }

/**
 * Both values are optional; unset ones leave no key.
 */
private fun encodeAudio(p: ExoPlayerPreferences): String = JSONObject().putOpt("speed", p.speed).putOpt("pitch", p.pitch).toString()

/**
 * Missing keys give null, which leaves the player's own defaults in effect.
 */
private fun decodeAudio(s: String): ExoPlayerPreferences = JSONObject(s).run { ExoPlayerPreferences(speed = double("speed"), pitch = double("pitch")) }


/**
 * Voices are saved as a nested object that maps each language code to its voice id, so a voice
 * chosen for English is stored under the key "en".
 */
private fun encodeTts(p: AndroidTtsPreferences): String = JSONObject()
    .putOpt("language", p.language?.code).putOpt("pitch", p.pitch).putOpt("speed", p.speed)
    .putOpt("voices", p.voices?.let { voices -> JSONObject(voices.entries.associate { it.key.code to it.value.value }) })
    .toString()

/**
 * optJSONObject gives null when no voices were saved, which leaves the voice map unset.
 */
private fun decodeTts(s: String): AndroidTtsPreferences = JSONObject(s).run {
    AndroidTtsPreferences(
        if (has("language")) Language(getString("language")) else null,
        double("pitch"), double("speed"),
        optJSONObject("voices")?.let { v -> v.keys().asSequence().associate { Language(it) to AndroidTtsEngine.Voice.Id(v.getString(it)) } },
    )
}
