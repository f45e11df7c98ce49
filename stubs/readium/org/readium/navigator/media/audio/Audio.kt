// Stands in for Readium's navigator (a renderer), for local runs and tests: the audiobook
// navigator, driving the Media3 player of an audio engine (the ExoPlayer adapter).
package org.readium.navigator.media.audio

import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import java.io.Closeable
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.readium.navigator.media.common.MediaNavigator
import org.readium.navigator.media.common.TimeBasedMediaNavigator
import org.readium.r2.navigator.preferences.Configurable
import org.readium.r2.navigator.preferences.PreferencesEditor
import org.readium.r2.shared.publication.Link
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.publication.Publication
import org.readium.r2.shared.util.Error
import org.readium.r2.shared.util.Try
import org.readium.r2.shared.util.Url
import org.readium.r2.shared.util.mediatype.MediaType

/** Plays the reading order of a publication with a Media3 [player], starting at an item and offset. */
interface AudioEngine<S : Configurable.Settings, P : Configurable.Preferences<P>> : Configurable<S, P>, Closeable {
    interface Error : org.readium.r2.shared.util.Error

    val player: Player

    fun mapError(error: PlaybackException): Error
}

interface AudioEngineProvider<S : Configurable.Settings, P : Configurable.Preferences<P>, E : PreferencesEditor<P>, F : AudioEngine.Error> {
    /** Called on the main thread: the player belongs to it. */
    suspend fun createEngine(publication: Publication, initialIndex: Int, initialPosition: Duration, initialPreferences: P): Try<AudioEngine<S, P>, Error>

    fun createPreferenceEditor(publication: Publication, initialPreferences: P): E

    fun createEmptyPreferences(): P
}

class AudioNavigatorFactory<S : Configurable.Settings, P : Configurable.Preferences<P>, E : PreferencesEditor<P>>(
    private val publication: Publication,
    private val audioEngineProvider: AudioEngineProvider<S, P, E, *>,
) {
    sealed class Error(override val message: String, override val cause: org.readium.r2.shared.util.Error?) :
        org.readium.r2.shared.util.Error {
        class UnsupportedPublication : Error("The publication has no audio to play.", null)
        class EngineInitialization(cause: org.readium.r2.shared.util.Error) : Error("The audio engine could not start.", cause)
    }

    suspend fun createNavigator(initialLocator: Locator? = null, initialPreferences: P? = null): Try<AudioNavigator<S, P>, Error> {
        val items = publication.readingOrder
        if (items.isEmpty() || items.any { it.mediaType?.isAudio != true }) return Try.failure(Error.UnsupportedPublication())
        val index = initialLocator?.let { l -> items.indexOfFirst { it.href == l.href.removeFragment() } }?.takeIf { it >= 0 } ?: 0
        val offset = initialLocator?.let { timeOf(it, items[index]) } ?: Duration.ZERO
        return withContext(Dispatchers.Main) {
            when (val engine = audioEngineProvider.createEngine(publication, index, offset, initialPreferences ?: audioEngineProvider.createEmptyPreferences())) {
                is Try.Success -> Try.success(AudioNavigator(publication, engine.value))
                is Try.Failure -> Try.failure(Error.EngineInitialization(engine.value))
            }
        }
    }

    fun createPreferencesEditor(currentPreferences: P): E = audioEngineProvider.createPreferenceEditor(publication, currentPreferences)
}

/** The time a locator points at: its "t=" fragment, else its progression in the item. */
internal fun timeOf(locator: Locator, link: Link): Duration? =
    locator.locations.fragments.firstNotNullOfOrNull { it.removePrefix("t=").toDoubleOrNull() }?.seconds
        ?: locator.locations.progression?.let { p -> link.duration?.let { (it * p).seconds } }

class AudioNavigator<S : Configurable.Settings, P : Configurable.Preferences<P>> internal constructor(
    private val publication: Publication,
    private val engine: AudioEngine<S, P>,
) : TimeBasedMediaNavigator<AudioNavigator.Location, AudioNavigator.Playback, AudioNavigator.ReadingOrder>,
    Configurable<S, P> by engine {

    sealed interface State : MediaNavigator.State {
        data object Ready : State, MediaNavigator.State.Ready
        data object Ended : State, MediaNavigator.State.Ended
        data object Buffering : State, MediaNavigator.State.Buffering
        data class Failure<E : AudioEngine.Error>(val error: E) : State, MediaNavigator.State.Failure
    }

    data class Playback(
        override val state: State,
        override val playWhenReady: Boolean,
        override val index: Int,
        override val offset: Duration,
        override val buffered: Duration?,
    ) : TimeBasedMediaNavigator.Playback

    data class Location(override val href: Url, override val offset: Duration) : TimeBasedMediaNavigator.Location

    data class ReadingOrder(override val items: List<Item>) : TimeBasedMediaNavigator.ReadingOrder {
        data class Item(val href: Url, override val duration: Duration?) : TimeBasedMediaNavigator.ReadingOrder.Item
    }

    override val readingOrder = ReadingOrder(publication.readingOrder.map { ReadingOrder.Item(it.href, it.duration?.seconds) })

    private val player = engine.player
    private val _playback = MutableStateFlow(snapshot())
    override val playback: StateFlow<Playback> get() = _playback
    private val _location = MutableStateFlow(Location(readingOrder.items[0].href, Duration.ZERO))
    override val location: StateFlow<Location> get() = _location
    private val _currentLocator = MutableStateFlow(locatorAt(0, Duration.ZERO))
    override val currentLocator: StateFlow<Locator> get() = _currentLocator

    private val scope = MainScope()
    private val listener = object : Player.Listener {
        override fun onEvents(player: Player, events: Player.Events) = update()
    }

    init {
        player.addListener(listener)
        update()
        // The offset moves without player events while playing.
        scope.launch {
            while (isActive) {
                delay(500)
                if (player.isPlaying) update()
            }
        }
    }

    private fun snapshot(): Playback {
        val state = when (player.playbackState) {
            Player.STATE_BUFFERING -> State.Buffering
            Player.STATE_ENDED -> State.Ended
            Player.STATE_IDLE -> player.playerError?.let { State.Failure(engine.mapError(it)) } ?: State.Ready
            else -> State.Ready
        }
        val buffered = player.bufferedPosition.takeIf { it >= 0 }?.milliseconds
        return Playback(state, player.playWhenReady, player.currentMediaItemIndex, player.currentPosition.coerceAtLeast(0).milliseconds, buffered)
    }

    private fun update() {
        val p = snapshot()
        _playback.value = p
        val item = readingOrder.items.getOrNull(p.index) ?: return
        _location.value = Location(item.href, p.offset)
        _currentLocator.value = locatorAt(p.index, p.offset)
    }

    private fun locatorAt(index: Int, offset: Duration): Locator {
        val link = publication.readingOrder[index]
        val durations = readingOrder.items.map { it.duration }
        val total = durations.takeIf { d -> d.all { it != null } }?.fold(Duration.ZERO) { a, d -> a + d!! }
        val before = durations.take(index).fold(Duration.ZERO) { a, d -> a + (d ?: Duration.ZERO) }
        return Locator(
            href = link.href,
            mediaType = link.mediaType ?: MediaType.BINARY,
            title = link.title,
            locations = Locator.Locations(
                fragments = listOf("t=${offset.inWholeSeconds}"),
                progression = durations[index]?.takeIf { it.isPositive() }?.let { (offset / it).coerceIn(0.0, 1.0) },
                position = index + 1,
                totalProgression = total?.takeIf { it.isPositive() }?.let { ((before + offset) / it).coerceIn(0.0, 1.0) },
            ),
        )
    }

    override fun go(locator: Locator, animated: Boolean): Boolean {
        val index = publication.readingOrder.indexOfFirst { it.href == locator.href.removeFragment() }
        if (index < 0) return false
        skipTo(index, timeOf(locator, publication.readingOrder[index]) ?: Duration.ZERO)
        return true
    }

    override fun go(link: Link, animated: Boolean): Boolean =
        publication.locatorFromLink(link)?.let { go(it, animated) } ?: false

    override fun skipTo(index: Int, offset: Duration) {
        player.seekTo(index, offset.inWholeMilliseconds)
        update()
    }

    override fun play() {
        if (player.playbackState == Player.STATE_IDLE) player.prepare()
        player.play()
    }

    override fun pause() = player.pause()

    override fun asMedia3Player(): Player = player

    override fun close() {
        scope.cancel()
        player.removeListener(listener)
        engine.close()
    }
}

