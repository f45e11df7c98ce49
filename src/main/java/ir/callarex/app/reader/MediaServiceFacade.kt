package ir.callarex.app.reader

import android.app.Application
import android.content.Intent
import androidx.media3.session.MediaSession
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.readium.navigator.media.common.MediaNavigator

/**
 * Publishes the playing media navigator of a book as a Media3 session, so system media controls
 * (headset, lock screen) drive it. One session at a time.
 */
class MediaServiceFacade(private val application: Application) {

    class Session(val bookId: Long, val navigator: MediaNavigator<*, *, *>, val mediaSession: MediaSession)

    private val _session = MutableStateFlow<Session?>(null)
    val session: StateFlow<Session?> = _session

    fun openSession(bookId: Long, navigator: MediaNavigator<*, *, *>) {
        closeSession()
        val mediaSession = MediaSession.Builder(application, navigator.asMedia3Player())
            .setId("book-$bookId")
            .build()
        _session.value = Session(bookId, navigator, mediaSession)
        // The service keeps playback going, with its notification, once the book's screen is left.
        application.startService(Intent(application, MediaService::class.java))
    }

    fun closeSession() {
        _session.value?.mediaSession?.release()
        _session.value = null
    }
}
