// Stands in for Readium's navigator (a renderer), for local runs and tests: read aloud. The TTS
// navigator takes the publication's text resource by resource, cuts it into utterances with the
// app's tokenizer and has the app's engine speak them one after another.
package org.readium.navigator.media.tts

import android.app.Application
import android.os.Handler
import android.os.Looper
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.Player
import androidx.media3.common.SimpleBasePlayer
import androidx.media3.common.util.UnstableApi
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import java.io.Closeable
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.readium.navigator.media.common.MediaMetadataProvider
import org.readium.navigator.media.common.MediaNavigator
import org.readium.r2.navigator.preferences.Configurable
import org.readium.r2.navigator.preferences.PreferencesEditor
import org.readium.r2.shared.publication.Link
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.publication.Publication
import org.readium.r2.shared.util.Language
import org.readium.r2.shared.util.Try
import org.readium.r2.shared.util.Url
import org.readium.r2.shared.util.mediatype.MediaType
import org.readium.r2.shared.util.tokenizer.TextTokenizer

/** Speaks texts, one request at a time, and reports their progress to its listener. */
interface TtsEngine<S : TtsEngine.Settings, P : TtsEngine.Preferences<P>, E : TtsEngine.Error, V : TtsEngine.Voice> :
    Configurable<S, P>, Closeable {

    interface Settings : Configurable.Settings {
        val language: Language?
        /** True when [language] is to be used instead of the publication's. */
        val overrideContentLanguage: Boolean
    }

    interface Preferences<P : Configurable.Preferences<P>> : Configurable.Preferences<P> {
        val language: Language?
    }

    interface Voice {
        val language: Language
    }

    interface Error : org.readium.r2.shared.util.Error

    @JvmInline
    value class RequestId(val value: String)

    interface Listener<E> {
        fun onStart(requestId: RequestId)
        fun onRange(requestId: RequestId, range: IntRange)
        fun onInterrupted(requestId: RequestId)
        fun onFlushed(requestId: RequestId)
        fun onDone(requestId: RequestId)
        fun onError(requestId: RequestId, error: E)
    }

    val voices: Set<V>

    fun speak(requestId: RequestId, text: String, language: Language?)

    fun stop()

    fun setListener(listener: Listener<E>?)
}

/** An engine that can start preparing the next text while it speaks the current one (null: nothing next). */
interface TtsPreloadingEngine {
    fun prepareNext(text: String?, language: Language?)
}

interface TtsEngineProvider<S : TtsEngine.Settings, P : TtsEngine.Preferences<P>, E : PreferencesEditor<P>, F : TtsEngine.Error, V : TtsEngine.Voice> {
    suspend fun createEngine(publication: Publication, initialPreferences: P): Try<TtsEngine<S, P, F, V>, org.readium.r2.shared.util.Error>

    fun createPreferencesEditor(publication: Publication, initialPreferences: P): E

    fun createEmptyPreferences(): P

    fun getPlaybackParameters(settings: S): PlaybackParameters

    fun updatePlaybackParameters(previousPreferences: P, playbackParameters: PlaybackParameters): P

    fun mapEngineError(error: F): PlaybackException
}

class TtsNavigatorFactory<S : TtsEngine.Settings, P : TtsEngine.Preferences<P>, E : PreferencesEditor<P>, F : TtsEngine.Error, V : TtsEngine.Voice>(
    @Suppress("unused") private val application: Application,
    private val publication: Publication,
    private val ttsEngineProvider: TtsEngineProvider<S, P, E, F, V>,
    private val tokenizerFactory: (Language?) -> TextTokenizer,
    private val metadataProvider: MediaMetadataProvider,
) {
    sealed class Error(override val message: String, override val cause: org.readium.r2.shared.util.Error?) :
        org.readium.r2.shared.util.Error {
        class UnsupportedPublication : Error("The publication has no text to read aloud.", null)
        class EngineInitialization(cause: org.readium.r2.shared.util.Error) : Error("The speech engine could not start.", cause)
    }

    suspend fun createNavigator(
        listener: TtsNavigator.Listener,
        initialLocator: Locator? = null,
        initialPreferences: P? = null,
    ): Try<TtsNavigator<S, P, F, V>, Error> {
        if (publication.readingOrder.none { it.mediaType?.isHtml == true || it.mediaType?.matches(MediaType.TEXT) == true }) {
            return Try.failure(Error.UnsupportedPublication())
        }
        val preferences = initialPreferences ?: ttsEngineProvider.createEmptyPreferences()
        val engine = when (val r = ttsEngineProvider.createEngine(publication, preferences)) {
            is Try.Success -> r.value
            is Try.Failure -> return Try.failure(Error.EngineInitialization(r.value))
        }
        return withContext(Dispatchers.Main) {
            Try.success(TtsNavigator(publication, engine, ttsEngineProvider, tokenizerFactory, metadataProvider, listener, preferences, initialLocator))
        }
    }

    fun createPreferencesEditor(currentPreferences: P): E = ttsEngineProvider.createPreferencesEditor(publication, currentPreferences)
}

@androidx.annotation.OptIn(UnstableApi::class)
class TtsNavigator<S : TtsEngine.Settings, P : TtsEngine.Preferences<P>, E : TtsEngine.Error, V : TtsEngine.Voice> internal constructor(
    private val publication: Publication,
    private val engine: TtsEngine<S, P, E, V>,
    private val provider: TtsEngineProvider<S, P, *, E, V>,
    private val tokenizerFactory: (Language?) -> TextTokenizer,
    private val metadataProvider: MediaMetadataProvider,
    private val listener: Listener,
    private var preferences: P,
    initialLocator: Locator?,
) : MediaNavigator<TtsNavigator.Location, TtsNavigator.Playback, TtsNavigator.ReadingOrder>, Configurable<S, P> {

    interface Listener {
        /** The user asked to stop (e.g. from the media notification). */
        fun onStopRequested()
    }

    sealed interface State : MediaNavigator.State {
        data object Ready : State, MediaNavigator.State.Ready
        data object Ended : State, MediaNavigator.State.Ended
        data class Failure(val error: Error) : State, MediaNavigator.State.Failure
    }

    sealed class Error(override val message: String, override val cause: org.readium.r2.shared.util.Error) :
        org.readium.r2.shared.util.Error {
        class EngineError<E : TtsEngine.Error>(override val cause: E) : Error("The speech engine failed.", cause)
        class ContentError(cause: org.readium.r2.shared.util.Error) : Error("The text could not be read.", cause)
    }

    data class Playback(override val state: State, override val playWhenReady: Boolean, override val index: Int) : MediaNavigator.Playback

    /** The utterance spoken, in resource [href]; [tokenLocator] is the word being spoken when the engine tells it. */
    data class Location(val href: Url, val utterance: String, val utteranceLocator: Locator, val tokenLocator: Locator?) :
        MediaNavigator.Location

    data class ReadingOrder(override val items: List<Item>) : MediaNavigator.ReadingOrder {
        data class Item(val href: Url) : MediaNavigator.ReadingOrder.Item
    }

    private class Utterance(val text: String, val range: IntRange, val locator: Locator)

    override val readingOrder = ReadingOrder(publication.readingOrder.map { ReadingOrder.Item(it.href) })
    private val utterances = mutableMapOf<Int, List<Utterance>>()
    private var resourceIndex = 0
    private var utteranceIndex = 0
    private var request: TtsEngine.RequestId? = null
    private var requestCount = 0
    private val main = Handler(Looper.getMainLooper())

    private val _playback = MutableStateFlow(Playback(State.Ready, false, 0))
    override val playback: StateFlow<Playback> get() = _playback
    private val _location: MutableStateFlow<Location>
    override val location: StateFlow<Location> get() = _location
    private val _currentLocator: MutableStateFlow<Locator>
    override val currentLocator: StateFlow<Locator> get() = _currentLocator

    override val settings: StateFlow<S> get() = engine.settings
    val voices: Set<V> get() = engine.voices

    private val player = TtsPlayer()

    init {
        initialLocator?.let { moveTo(it) } ?: firstUtterance(0)
        val start = location()
        _location = MutableStateFlow(start)
        _currentLocator = MutableStateFlow(start.utteranceLocator)
        // Engines may call back from any thread; the navigator's state is kept on the main one.
        engine.setListener(object : TtsEngine.Listener<E> {
            override fun onStart(requestId: TtsEngine.RequestId) {}
            override fun onRange(requestId: TtsEngine.RequestId, range: IntRange) = onMain(requestId) { showToken(range) }
            override fun onInterrupted(requestId: TtsEngine.RequestId) {}
            override fun onFlushed(requestId: TtsEngine.RequestId) {}
            override fun onDone(requestId: TtsEngine.RequestId) = onMain(requestId) { next(stepToNext()) }
            override fun onError(requestId: TtsEngine.RequestId, error: E) = onMain(requestId) {
                request = null
                setPlayback(State.Failure(Error.EngineError(error)), false)
            }
        })
    }

    private fun onMain(requestId: TtsEngine.RequestId, block: () -> Unit) {
        main.post { if (requestId == request) block() }
    }

    private fun language(): Language? {
        val s = settings.value
        return s.language?.takeIf { s.overrideContentLanguage }
            ?: publication.metadata.languages.firstOrNull()?.let { Language(it) }
            ?: s.language
    }

    /** The utterances of reading-order resource [index]: its text (markup left out) cut by the tokenizer. */
    private fun utterancesOf(index: Int): List<Utterance> = utterances.getOrPut(index) {
        val link = publication.readingOrder[index]
        val type = link.mediaType
        if (type?.isHtml != true && type?.matches(MediaType.TEXT) != true) return@getOrPut emptyList()
        // The whole resource is read with runBlocking, so the calling thread (the main one when
        // this runs from playback callbacks) waits for the read. A missing resource or failed read
        // gives no utterances and is skipped. Readium's navigator reports such failures as a
        // ContentError, but this stub never raises one.
        val raw = runBlocking(Dispatchers.IO) { (publication.get(link)?.read() as? Try.Success)?.value } ?: return@getOrPut emptyList()
        val text = String(raw, Charsets.UTF_8).let { if (type.isHtml) htmlText(it) else it }
        tokenizerFactory(language()).tokenize(text).map { range ->
            val utterance = text.substring(range)
            Utterance(
                utterance, range,
                Locator(
                    href = link.href, mediaType = type, title = link.title,
                    locations = Locator.Locations(progression = range.first.toDouble() / text.length.coerceAtLeast(1)),
                    text = Locator.Text(text.substring(0, range.first).takeLast(50), utterance, text.substring(range.last + 1).take(50)),
                ),
            )
        }
    }

    /**
     * Markup is stripped with regular expressions, and only six entities are decoded. Readium's
     * navigator takes its text from the publication's content iterator instead, so the utterance
     * text and locators it produces can differ from these.
     */
    private fun htmlText(html: String): String = html
        .replace(Regex("(?is)<head.*?</head>|<script.*?</script>|<style.*?</style>"), " ")
        .replace(Regex("(?i)</(p|div|h[1-6]|li|br)\\s*>|<br\\s*/?>"), "\n")
        .replace(Regex("<[^>]*>"), "")
        .replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&#39;", "'").replace("&amp;", "&")
        .replace(Regex("[ \\t\\r]+"), " ")

    /** Moves to the first utterance at or after resource [from]; false when there is none. */
    private fun firstUtterance(from: Int): Boolean {
        for (i in from until publication.readingOrder.size) {
            if (utterancesOf(i).isNotEmpty()) {
                resourceIndex = i
                utteranceIndex = 0
                return true
            }
        }
        return false
    }

    private fun current(): Utterance? = utterancesOf(resourceIndex).getOrNull(utteranceIndex)

    private fun location(): Location {
        val u = current()
        val link = publication.readingOrder.getOrNull(resourceIndex)
        val locator = u?.locator ?: link?.let { publication.locatorFromLink(it) } ?: Locator(Url("")!!, MediaType.XHTML)
        return Location(locator.href, u?.text.orEmpty(), locator, null)
    }

    private fun showToken(range: IntRange) {
        val u = current() ?: return
        val token = u.text.substring(range.first.coerceIn(0, u.text.length), (range.last + 1).coerceIn(0, u.text.length))
        _location.value = location().copy(tokenLocator = u.locator.copy(text = Locator.Text(highlight = token)))
    }

    private fun stepToNext(): Boolean =
        if (utteranceIndex < utterancesOf(resourceIndex).lastIndex) {
            utteranceIndex++
            true
        } else {
            firstUtterance(resourceIndex + 1)
        }

    private fun stepToPrevious(): Boolean {
        if (utteranceIndex > 0) {
            utteranceIndex--
            return true
        }
        for (i in resourceIndex - 1 downTo 0) {
            val list = utterancesOf(i)
            if (list.isNotEmpty()) {
                resourceIndex = i
                utteranceIndex = list.lastIndex
                return true
            }
        }
        return false
    }

    /** After a move: shows the new utterance and speaks it when playing; [moved] false means the end. */
    private fun next(moved: Boolean) {
        if (!moved) {
            request = null
            setPlayback(State.Ended, playback.value.playWhenReady)
            return
        }
        val loc = location()
        _location.value = loc
        _currentLocator.value = loc.utteranceLocator
        setPlayback(State.Ready, playback.value.playWhenReady)
        if (playback.value.playWhenReady) speak()
    }

    private fun speak() {
        val u = current() ?: return next(false)
        val id = TtsEngine.RequestId("utterance-${++requestCount}")
        request = id
        val language = language()
        // The engine may synthesise the next utterance while this one plays.
        (engine as? TtsPreloadingEngine)?.prepareNext(nextText(), language)
        engine.speak(id, u.text, language)
    }

    private fun nextText(): String? {
        val list = utterancesOf(resourceIndex)
        if (utteranceIndex < list.lastIndex) return list[utteranceIndex + 1].text
        for (i in resourceIndex + 1 until publication.readingOrder.size) utterancesOf(i).firstOrNull()?.let { return it.text }
        return null
    }

    private fun setPlayback(state: State, playWhenReady: Boolean) {
        _playback.value = Playback(state, playWhenReady, resourceIndex)
        player.refresh()
    }

    private fun interrupt() {
        request = null
        engine.stop()
    }

    override fun play() {
        if (playback.value.state is State.Ended && !firstUtterance(0)) return
        setPlayback(State.Ready, true)
        next(true)
    }

    override fun pause() {
        interrupt()
        setPlayback(playback.value.state, false)
    }

    fun skipToNextUtterance() {
        interrupt()
        next(stepToNext())
    }

    fun skipToPreviousUtterance() {
        interrupt()
        next(stepToPrevious())
    }

    /** Moves to the utterance holding [locator]'s text, else the one at its progression. */
    private fun moveTo(locator: Locator): Boolean {
        val index = publication.readingOrder.indexOfFirst { it.href == locator.href.removeFragment() }
        if (index < 0) return false
        val list = utterancesOf(index)
        if (list.isEmpty()) return firstUtterance(index)
        val highlight = locator.text.highlight?.trim()?.takeIf { it.isNotEmpty() }
        val progression = locator.locations.progression ?: 0.0
        resourceIndex = index
        utteranceIndex = highlight?.let { h -> list.indexOfFirst { h.contains(it.text) || it.text.contains(h) }.takeIf { it >= 0 } }
            ?: list.indexOfLast { (it.locator.locations.progression ?: 0.0) <= progression }.coerceAtLeast(0)
        return true
    }

    override fun go(locator: Locator, animated: Boolean): Boolean {
        interrupt()
        return moveTo(locator).also { next(it) }
    }

    override fun go(link: Link, animated: Boolean): Boolean =
        publication.locatorFromLink(link)?.let { go(it, animated) } ?: false

    override fun submitPreferences(preferences: P) {
        this.preferences = preferences
        engine.submitPreferences(preferences)
        player.refresh()
    }

    override fun asMedia3Player(): Player = player

    override fun close() {
        interrupt()
        engine.setListener(null)
        engine.close()
        player.release()
    }

    /** The navigator as a Media3 player: play/pause, next/previous utterance, speed and pitch. */
    private inner class TtsPlayer : SimpleBasePlayer(Looper.getMainLooper()) {
        fun refresh() = invalidateState()

        override fun getState(): State {
            val p = playback.value
            val items = publication.readingOrder.indices.map { i ->
                MediaItemData.Builder(i).setMediaItem(MediaItem.Builder().setMediaId(i.toString()).build())
                    .setMediaMetadata(metadataProvider.metadata(publication, i)).build()
            }
            val failure = (p.state as? TtsNavigator.State.Failure)?.error
            @Suppress("UNCHECKED_CAST")
            return State.Builder()
                .setAvailableCommands(
                    Player.Commands.Builder().addAll(
                        COMMAND_PLAY_PAUSE, COMMAND_STOP, COMMAND_SEEK_TO_NEXT, COMMAND_SEEK_TO_PREVIOUS,
                        COMMAND_GET_CURRENT_MEDIA_ITEM, COMMAND_GET_TIMELINE, COMMAND_GET_METADATA, COMMAND_SET_SPEED_AND_PITCH,
                    ).build(),
                )
                .setPlaylist(items)
                .setCurrentMediaItemIndex(p.index.coerceIn(0, (items.size - 1).coerceAtLeast(0)))
                .setPlayWhenReady(p.playWhenReady, PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST)
                .setPlaybackState(
                    when {
                        items.isEmpty() || failure != null -> STATE_IDLE
                        p.state is TtsNavigator.State.Ended -> STATE_ENDED
                        else -> STATE_READY
                    },
                )
                .setPlayerError((failure as? Error.EngineError<E>)?.let { provider.mapEngineError(it.cause) })
                .setPlaybackParameters(provider.getPlaybackParameters(settings.value))
                .build()
        }

        override fun handleSetPlayWhenReady(playWhenReady: Boolean): ListenableFuture<*> {
            if (playWhenReady) this@TtsNavigator.play() else this@TtsNavigator.pause()
            return Futures.immediateVoidFuture()
        }

        override fun handleStop(): ListenableFuture<*> {
            this@TtsNavigator.pause()
            listener.onStopRequested()
            return Futures.immediateVoidFuture()
        }

        /**
         * Both next commands advance one utterance. In Media3, COMMAND_SEEK_TO_NEXT_MEDIA_ITEM
         * means the next media item, which here is a whole reading-order resource. Any other seek
         * command, together with its mediaItemIndex and positionMs, is ignored.
         */
        override fun handleSeek(mediaItemIndex: Int, positionMs: Long, seekCommand: Int): ListenableFuture<*> {
            when (seekCommand) {
                COMMAND_SEEK_TO_NEXT, COMMAND_SEEK_TO_NEXT_MEDIA_ITEM -> skipToNextUtterance()
                COMMAND_SEEK_TO_PREVIOUS, COMMAND_SEEK_TO_PREVIOUS_MEDIA_ITEM -> skipToPreviousUtterance()
            }
            return Futures.immediateVoidFuture()
        }

        override fun handleSetPlaybackParameters(playbackParameters: PlaybackParameters): ListenableFuture<*> {
            submitPreferences(provider.updatePlaybackParameters(preferences, playbackParameters))
            return Futures.immediateVoidFuture()
        }

        override fun handleRelease(): ListenableFuture<*> = Futures.immediateVoidFuture()
    }
}
