// Stands in for Readium's navigator (a renderer), for local runs and tests: what the media
// navigators (audiobooks, read aloud) share.
package org.readium.navigator.media.common

import androidx.media3.common.MediaMetadata
import androidx.media3.common.Player
import java.io.Closeable
import kotlin.time.Duration
import kotlinx.coroutines.flow.StateFlow
import org.readium.r2.navigator.Navigator
import org.readium.r2.shared.publication.Publication
import org.readium.r2.shared.util.Url

/** Plays a publication: [playback] is its state, [location] where it is, [readingOrder] what it plays. */
interface MediaNavigator<L : MediaNavigator.Location, P : MediaNavigator.Playback, R : MediaNavigator.ReadingOrder> :
    Navigator, Closeable {

    interface Location

    interface Playback {
        val state: State
        val playWhenReady: Boolean
        val index: Int
    }

    interface ReadingOrder {
        val items: List<Item>

        interface Item
    }

    interface State {
        interface Ready : State
        interface Ended : State
        interface Buffering : State
        interface Failure : State
    }

    val playback: StateFlow<P>
    val location: StateFlow<L>
    val readingOrder: R

    fun play()

    fun pause()

    /** The navigator as a Media3 player, e.g. for a media session. */
    fun asMedia3Player(): Player
}

/** A media navigator over timed resources (audio files). */
interface TimeBasedMediaNavigator<L : TimeBasedMediaNavigator.Location, P : TimeBasedMediaNavigator.Playback, R : TimeBasedMediaNavigator.ReadingOrder> :
    MediaNavigator<L, P, R> {

    interface Location : MediaNavigator.Location {
        val href: Url
        val offset: Duration
    }

    interface Playback : MediaNavigator.Playback {
        val offset: Duration
        val buffered: Duration?
    }

    interface ReadingOrder : MediaNavigator.ReadingOrder {
        override val items: List<Item>

        interface Item : MediaNavigator.ReadingOrder.Item {
            val duration: Duration?
        }
    }

    /** Moves to [offset] in reading-order item [index]. */
    fun skipTo(index: Int, offset: Duration)
}

/** The metadata shown for reading-order item [index] (e.g. in the media notification). */
fun interface MediaMetadataProvider {
    fun metadata(publication: Publication, index: Int): MediaMetadata
}

/** Publication title and authors, with the item's title. */
class DefaultMediaMetadataProvider : MediaMetadataProvider {
    override fun metadata(publication: Publication, index: Int): MediaMetadata = MediaMetadata.Builder()
        .setTitle(publication.readingOrder.getOrNull(index)?.title ?: publication.metadata.title)
        .setAlbumTitle(publication.metadata.title)
        .setArtist(publication.metadata.authors.joinToString(", ") { it.name })
        .setTrackNumber(index + 1)
        .build()
}
