/*
 * Shows a compact player bar for the current audio reading session and keeps it in step with that
 * session's player. While the activity is started, each session emitted by the repository replaces
 * the previous binding. Each binding shows the bar, fills in the title and chapter, wires the
 * buttons and attaches a player listener. The listener is detached when the next emission or a
 * stop cancels the binding, so at most one listener stays registered.
 */
package ir.callarex.app.reader

import android.content.Intent
import android.graphics.BitmapFactory
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.media3.common.Player
import ir.callarex.app.Application
import ir.callarex.app.R
import ir.callarex.app.security.AudioChapterStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AudioMiniPlayerController(
    private val activity: AppCompatActivity,
    private val container: ViewGroup,
    private val visibilityChanged: (Boolean) -> Unit = {},
) {
    private val app = activity.application as Application
    // The view is inflated without attaching so that init can add it exactly once.
    private val root = LayoutInflater.from(activity).inflate(R.layout.view_audio_mini_player, container, false)
    private val title: TextView = root.findViewById(R.id.miniAudioTitle)
    private val subtitle: TextView = root.findViewById(R.id.miniAudioSubtitle)
    private val cover: ImageView = root.findViewById(R.id.miniAudioCover)
    private val play: ImageButton = root.findViewById(R.id.miniAudioPlayPause)

    init {
        container.addView(root)
        // The bar starts hidden, so nothing shows until a session with loadable media data
        // arrives.
        container.visibility = View.GONE
        activity.lifecycleScope.launch {
            // Collection runs only while started and restarts on each return to the foreground.
            // collectLatest cancels the previous session's block, which runs its finally.
            activity.repeatOnLifecycle(Lifecycle.State.STARTED) {
                app.readerRepository.audioSession.collectLatest { session ->
                    val data = session?.let { app.readerRepository.get(it.bookId) } as? MediaReaderInitData
                    val visible = session != null && data != null
                    container.visibility = if (visible) View.VISIBLE else View.GONE
                    visibilityChanged(visible)
                    if (session == null || data == null) return@collectLatest
                    val player = session.mediaSession.player
                    title.text = data.publication.metadata.title
                    // The chapter number is read once per session, so later changes appear only
                    // after a new emission.
                    val chapter = AudioChapterStore(activity).chapterNumberFor(session.bookId)
                    val listener = object : Player.Listener {
                        override fun onEvents(player: Player, events: Player.Events) = render(player, chapter)
                    }
                    // Click handlers read the repository's current session rather than the
                    // captured one, so a tap acts on whatever session is live.
                    root.setOnClickListener {
                        app.readerRepository.audioSession.value?.let {
                            activity.startActivity(ReaderActivityContract().createIntent(activity, ReaderActivityContract.Arguments(it.bookId)).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
                        }
                    }
                    play.setOnClickListener {
                        app.readerRepository.audioSession.value?.mediaSession?.player?.let {
                            // An ended player counts as paused even when playWhenReady is true.
                            // Pressing play then restarts from position 0.
                            if (it.playWhenReady && it.playbackState != Player.STATE_ENDED) it.pause() else {
                                if (it.playbackState == Player.STATE_ENDED) it.seekTo(0)
                                it.play()
                            }
                        }
                    }
                    root.findViewById<View>(R.id.miniAudioBack).setOnClickListener {
                        app.readerRepository.audioSession.value?.mediaSession?.player?.let {
                            // Skips back 15 seconds, clamped at the start: at 10_000 ms the seek
                            // goes to 0.
                            it.seekTo((it.currentPosition - 15_000).coerceAtLeast(0))
                        }
                    }
                    root.findViewById<View>(R.id.miniAudioForward).setOnClickListener {
                        app.readerRepository.audioSession.value?.mediaSession?.player?.let {
                            val next = it.currentPosition + 15_000
                            // The end clamp applies only when duration is positive. For example,
                            // position 50_000 with duration 60_000 seeks to 60_000 rather than
                            // 65_000.
                            it.seekTo(if (it.duration > 0) next.coerceAtMost(it.duration) else next)
                        }
                    }
                    cover.setImageResource(R.drawable.cover)
                    // The listener is registered before the initial render, and removal sits in
                    // finally so a cancelled binding cannot leave it attached.
                    player.addListener(listener)
                    try {
                        render(player, chapter)
                        // The cover file is decoded off the main thread. A blank path or a failed
                        // decode leaves the placeholder drawable in place.
                        withContext(Dispatchers.IO) {
                            val book = app.bookRepository.get(session.bookId)
                            book?.cover?.takeIf { it.isNotBlank() }?.let { BitmapFactory.decodeFile(it) }
                        }?.let(cover::setImageBitmap)
                        // Suspends until cancelled, keeping the listener active for this session's
                        // lifetime.
                        awaitCancellation()
                    } finally {
                        player.removeListener(listener)
                    }
                }
            }
        }
    }

    // The icon, accessibility label and subtitle all derive from the same playing test used by the
    // play button. The chapter part is dropped when no chapter is known.
    private fun render(player: Player, chapter: Int?) {
        val isPlaying = player.playWhenReady && player.playbackState != Player.STATE_ENDED
        play.setImageResource(if (isPlaying) R.drawable.ic_baseline_pause_24 else R.drawable.ic_baseline_play_arrow_24)
        play.contentDescription = if (isPlaying) "مکث" else "پخش"
        subtitle.text = listOfNotNull(chapter?.let { "فصل $it" }, if (isPlaying) "در حال پخش" else "مکث").joinToString(" • ")
    }
}
