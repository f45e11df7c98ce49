package ir.callarex.app.reader

import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService
import ir.callarex.app.Application
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/** Holds the playing book's media session in the background and shows its notification; stops with it. */
class MediaService : MediaSessionService() {

    private val scope = MainScope()

    private val audioSession get() = (application as Application).readerRepository.audioSession

    override fun onCreate() {
        super.onCreate()
        scope.launch {
            audioSession.collect { session ->
                // A closed session is dropped before the next one (e.g. the next chapter) is shown.
                sessions.filter { it !== session?.mediaSession }.forEach(::removeSession)
                if (session == null) stopSelf() else addSession(session.mediaSession)
            }
        }
    }

    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession? =
        audioSession.value?.mediaSession

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }
}
