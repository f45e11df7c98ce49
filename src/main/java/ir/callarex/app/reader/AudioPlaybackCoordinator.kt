/*
 * Automates the audio reader around the current playback session: a minute-based sleep timer, a
 * stop-at-end-of-chapter mode, prefetching of upcoming chapters, and advancing to the next chapter
 * when playback ends. start collects the repository's audio session flow and builds a tick closure
 * for each session. That closure runs on every player event and on a two-second polling loop. The
 * sleep fields are shared between the timer methods and tick, and resetSleep clears them all, so
 * choosing one sleep mode cancels the other.
 */
package ir.callarex.app.reader

import androidx.media3.common.Player
import ir.callarex.app.Application
import ir.callarex.app.security.AudioChapterClient
import ir.callarex.app.security.AudioChapterStore
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import timber.log.Timber

class AudioPlaybackCoordinator(private val app: Application) {
    /**
     * SupervisorJob keeps one failing child coroutine, such as a prefetch or an advance, from
     * cancelling the scope and its other children.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var sleepJob: Job? = null
    private var sleepBook: Long? = null
    private var sleepMinutes: Int? = null
    /**
     * endBook and endIndex describe the stop-at-end mode, with endIndex being the media item index
     * captured when that mode was chosen.
     */
    private var endBook: Long? = null
    private var endIndex: Int? = null

    fun start() {
        scope.launch {
            // collectLatest cancels the previous session's block when a new value arrives, which
            // ends its polling loop and runs the finally that removes its listener.
            app.readerRepository.audioSession.collectLatest { session ->
                if (session == null || app.readerRepository.get(session.bookId) !is MediaReaderInitData) return@collectLatest
                val store = AudioChapterStore(app)
                val slug = store.bookReferenceFor(session.bookId) ?: return@collectLatest
                // With no stored chapter number this defaults to 1, so next becomes the first
                // ready catalog chapter numbered 2.
                val number = store.chapterNumberFor(session.bookId) ?: 1
                // A failed catalog fetch is not fatal: catalog becomes null, which disables
                // prefetching and downloading, but a locally stored next chapter can still be
                // opened.
                val catalog = try {
                    AudioChapterClient().get(slug)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    Timber.w(e, "Audio automation catalog unavailable")
                    null
                }
                val canonicalSlug = catalog?.bookId ?: slug
                val next = catalog?.chapters
                    ?.firstOrNull { it.number == number + 1 && it.ready }
                val player = session.mediaSession.player
                // These flags belong to one session and start fresh for each new one; the retry
                // timestamps hold off a new attempt for 30 seconds after a failure.
                var prefetched = false
                var prefetchRetryAt = 0L
                var advancing = false
                var advanceRetryAt = 0L
                fun tick() {
                    // The identity check makes ticks from a replaced session do nothing.
                    if (app.readerRepository.audioSession.value !== session) return
                    // Once the player has moved off the recorded item, for example from index 0 to
                    // index 1, that chapter has finished, so playback pauses and the mode is
                    // cleared.
                    if (endBook == session.bookId && endIndex != null && player.currentMediaItemIndex != endIndex) {
                        clearSleep(session.bookId)
                        player.pause()
                        return
                    }
                    // Download the next two ready chapters ahead of playback, when the user turned
                    // on the player's "auto-download next chapter".
                    val autoDownload = store.isAutoDownloadEnabled(canonicalSlug)
                    // Prefetching happens only while playing; for chapter 3 it downloads chapters
                    // 4 and 5 when they are ready and not stored locally.
                    if (autoDownload && !prefetched && player.isPlaying && System.currentTimeMillis() >= prefetchRetryAt && catalog != null) {
                        prefetched = true
                        scope.launch {
                            try {
                                catalog.chapters.filter { it.number in (number + 1)..(number + 2) }
                                    .sortedBy { it.number }
                                    .forEach { chapter ->
                                        if (app.readerRepository.audioSession.value !== session) return@launch
                                        if (chapter.ready && store.localBookIdFor(canonicalSlug, chapter.number) == null) {
                                            app.audioDownloads.download(canonicalSlug, chapter.number, catalog.coverUrl)
                                        }
                                    }
                            } catch (e: CancellationException) {
                                throw e
                            } catch (e: Exception) {
                                // Re-arms the prefetch after 30 seconds, and chapters that were
                                // already downloaded are skipped then because they now have a
                                // local id.
                                prefetched = false
                                prefetchRetryAt = System.currentTimeMillis() + 30_000
                                Timber.w(e, "Audio prefetch failed")
                            }
                        }
                    }
                    // Advancing happens only when the whole queue has ended while the user still
                    // wants playback.
                    if (player.playbackState != Player.STATE_ENDED || !player.playWhenReady) return
                    if (advancing || System.currentTimeMillis() < advanceRetryAt) return
                    if (endBook == session.bookId) {
                        clearSleep(session.bookId)
                        player.pause()
                        return
                    }
                    val local = store.localBookIdFor(canonicalSlug, number + 1)
                    // A chapter not stored yet is only fetched with auto-download on.
                    if (local == null && (next == null || !autoDownload)) return
                    // The guard stops repeated ticks during a download from launching duplicate
                    // downloads or opens.
                    advancing = true
                    scope.launch {
                        try {
                            val id = local ?: app.audioDownloads.download(canonicalSlug, number + 1, catalog?.coverUrl)
                            if (app.readerRepository.audioSession.value !== session) return@launch
                            // State is checked again after the download because the user may have
                            // paused or seeked meanwhile, and clearing the flag lets a later end
                            // advance.
                            if (player.playbackState != Player.STATE_ENDED || !player.playWhenReady) {
                                advancing = false
                                return@launch
                            }
                            // After a successful open, advancing stays true, so this session never
                            // advances a second time.
                            if (!app.readerRepository.openNextAudio(session.bookId, id)) advancing = false
                        } catch (e: CancellationException) {
                            throw e
                        } catch (e: Exception) {
                            advancing = false
                            advanceRetryAt = System.currentTimeMillis() + 30_000
                            Timber.w(e, "Next audio chapter unavailable")
                        }
                    }
                }
                val listener = object : Player.Listener {
                    override fun onEvents(player: Player, events: Player.Events) {
                        tick()
                    }
                }
                player.addListener(listener)
                try {
                    // Polling lets the retry timestamps take effect even when the player fires no
                    // events.
                    while (isActive) {
                        tick()
                        delay(2_000)
                    }
                } finally {
                    player.removeListener(listener)
                }
            }
        }
    }

    fun setSleepMinutes(bookId: Long, minutes: Int) {
        resetSleep(); sleepBook = bookId; sleepMinutes = minutes
        sleepJob = scope.launch {
            // For example, 15 minutes gives a delay of 900,000 ms, after which playback pauses
            // only if the current session still belongs to bookId.
            delay(minutes * 60_000L)
            app.readerRepository.audioSession.value?.takeIf { it.bookId == bookId }?.mediaSession?.player?.pause()
            clearSleep(bookId)
        }
    }

    fun stopAtEnd(bookId: Long) {
        resetSleep(); endBook = bookId
        // This is null when there is no session, and then tick's index check is skipped, so the
        // mode takes effect only once the queue has ended.
        endIndex = app.readerRepository.audioSession.value?.mediaSession?.player?.currentMediaItemIndex
    }

    fun clearSleep(bookId: Long) {
        // Clears only when neither mode belongs to another book; for example, with sleepBook set
        // to 5, clearSleep(7) keeps the timer.
        if ((sleepBook == null || sleepBook == bookId) && (endBook == null || endBook == bookId)) resetSleep()
    }

    fun sleepLabel(bookId: Long): String = when {
        // The end-of-chapter mode takes precedence over the minute timer, and otherwise the
        // default label is returned.
        endBook == bookId -> "خواب: پایان فصل"
        sleepBook == bookId -> "خواب: $sleepMinutes دقیقه"
        else -> "تایمر خواب"
    }

    private fun resetSleep() {
        sleepJob?.cancel(); sleepJob = null; sleepBook = null; sleepMinutes = null
        endBook = null; endIndex = null
    }
}
