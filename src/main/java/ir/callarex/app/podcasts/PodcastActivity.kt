/*
 * Builds its whole screen in code inside a vertical right-to-left list and fills it from the
 * podcast service. load() picks the mode from podcastId: 0 lists producers, and any other id shows
 * that podcast with its episodes. Server calls go through api() on the IO dispatcher, and every
 * result rebuilds the list from scratch. Playback uses one MediaPlayer at a time, tracked by
 * player, playingId and playButton. The saved position is read before preparing and written
 * locally and remotely on pause and completion.
 */
package ir.callarex.app.podcasts

import android.content.Intent
import android.media.MediaPlayer
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import com.google.android.material.button.MaterialButton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * The podcast centre: without `podcast_id` it lists the producers, with one it shows that
 * podcast's episodes, follow settings, bookmarks and a player that resumes where it stopped.
 */
class PodcastActivity : AppCompatActivity() {
    internal val client by lazy { PodcastClient(this) }
    /**
     * Taken from the intent. 0 is the default and selects the producer list.
     */
    internal var podcastId = 0L
    private val ui by lazy { PodcastUi(this) }
    private lateinit var list: LinearLayout
    private var player: MediaPlayer? = null
    /**
     * Id of the episode that owns player, or 0 when none does. play() compares it to decide
     * between toggling and starting afresh, and savePosition() needs it above 0.
     */
    private var playingId = 0L
    /**
     * The play button of the current episode. stopPlayer() resets its label and enables it again.
     */
    private var playButton: MaterialButton? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        podcastId = intent.getLongExtra("podcast_id", 0L)
        // Padding is 10 dp on every side. Right-to-left is forced regardless of the device locale.
        list = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; layoutDirection = View.LAYOUT_DIRECTION_RTL; setPadding(ui.dp(10), ui.dp(10), ui.dp(10), ui.dp(10)) }
        setContentView(ScrollView(this).apply { setBackgroundColor(ui.background); addView(list) })
        load()
    }

    /**
     * The call runs on the IO thread, and the caller resumes afterwards on its own dispatcher,
     * which is the main thread under lifecycleScope.
     */
    internal suspend fun api(action: String, values: Map<String, String>): JSONObject = withContext(Dispatchers.IO) { client.call(action, values) }

    /**
     * A fixed message is used when the exception has none.
     */
    internal fun showError(error: Exception) { Toast.makeText(this, error.message ?: "مرکز پادکست پاسخ نداد.", Toast.LENGTH_LONG).show() }

    private fun load() {
        lifecycleScope.launch {
            runAction({
                // getJSONArray and getJSONObject throw JSONException if the response lacks the
                // key.
                if (podcastId == 0L) showProducers(api("list", emptyMap()).getJSONArray("items"))
                else api("producer", mapOf("podcast_id" to podcastId.toString())).let { showPodcast(it.getJSONObject("podcast"), it.getJSONArray("items")) }
            })
        }
    }

    /**
     * Each producer row opens a new instance of this activity with that producer's id.
     */
    private fun showProducers(items: JSONArray) {
        list.removeAllViews()
        list.addView(ui.text("مرکز پادکست", 22f))
        list.addView(ui.text("تولیدکننده‌ها و روایت‌های صوتی", 13f, true))
        for (i in 0 until items.length()) {
            val p = items.getJSONObject(i)
            // optLong returns 0 when "id" is missing, so such a row opens the producer list again.
            list.addView(ui.producer(p) { startActivity(Intent(this, PodcastActivity::class.java).putExtra("podcast_id", p.optLong("id"))) })
        }
    }

    private fun showPodcast(p: JSONObject, episodes: JSONArray) {
        list.removeAllViews()
        list.addView(ui.image(p.optString("image"), 120))
        list.addView(ui.text(p.optString("title"), 22f))
        list.addView(ui.text(p.optString("author"), 14f, true))
        list.addView(ui.text(p.optString("description"), 14f))
        // There are three labels: not following, following with notifications, and following
        // without them.
        val label = if (!p.optBoolean("following")) "دنبال کردن" else if (p.optBoolean("notify")) "دنبال می‌کنید · با اعلان" else "دنبال می‌کنید"
        list.addView(ui.button(label, true) { chooseFollow() })
        list.addView(ui.text("قسمت‌ها", 18f))
        for (i in 0 until episodes.length()) list.addView(episode(episodes.getJSONObject(i)))
    }

    /**
     * which is 0-based, so which + 1 gives 1 to 3. load() then rebuilds the page, so the label
     * reflects the server's new state.
     */
    private fun chooseFollow() {
        // Item positions map onto follow(): 1 follows with notifications, 2 unfollows, 3 follows silently.
        val items = arrayOf("دنبال کردن و اعلان قسمت‌های تازه", "لغو دنبال کردن", "دنبال کردن بدون اعلان")
        AlertDialog.Builder(this).setTitle("دنبال کردن پادکست").setItems(items) { _, which ->
            lifecycleScope.launch { runAction({ follow(which + 1); load() }) }
        }.show()
    }

    private fun episode(e: JSONObject): View = ui.card().apply {
        addView(LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL; setPadding(ui.dp(8), ui.dp(8), ui.dp(8), ui.dp(8))
            addView(ui.text(e.optString("title"), 17f))
            addView(ui.text(e.optString("summary"), 13f, true))
            addView(ui.text(e.optString("published_at") + "  ·  " + e.optLong("duration_seconds") + " ثانیه", 11f, true))
            addView(LinearLayout(context).apply {
                // The button is made with an empty action, then given its listener, so the handler
                // can pass the button itself to play().
                addView(ui.button("پخش", true) {}.also { b -> b.setOnClickListener { play(e, b) } })
                // The label starts from the server's bookmarked flag. After bookmarkEpisode
                // succeeds, it switches to the bookmarked label without a reload.
                addView(ui.button(if (e.optBoolean("bookmarked")) "نشان‌شده" else "نشانک") {}.also { b ->
                    b.setOnClickListener { lifecycleScope.launch { runAction({ bookmarkEpisode(e); b.text = "نشان‌شده" }) } }
                })
            })
        })
    }

    /**
     * Either toggles the episode that already owns the player or stops the current one and
     * prepares a new player for this episode.
     */
    private fun play(e: JSONObject, button: MaterialButton) {
        val id = e.optLong("id")
        val current = player
        // Same episode with a live player: a playing player is paused and its position saved, and
        // a paused one restarts and relabels the button.
        if (id == playingId && current != null) { if (current.isPlaying) pause() else { current.start(); button.text = "مکث" }; return }
        // Any other episode first stops the current one, which saves its position if it was
        // playing.
        stopPlayer()
        // The button waits for the player, so a second tap cannot start a second one.
        playingId = id; playButton = button; button.isEnabled = false
        lifecycleScope.launch {
            runAction({
                // The saved position is read first (server when signed in, else this device).
                val seconds = withContext(Dispatchers.IO) { playSeconds(id) }
                // A newer tap or a stopPlayer() may change playingId while the position loads.
                // Example: tap A, then B; when A's load returns, playingId is B's id, so A is
                // dropped.
                if (playingId != id) return@runAction
                // Assigned to player before preparing, so stopPlayer() can release it even while
                // prepareAsync is still running.
                MediaPlayer().also { player = it }.apply {
                    setDataSource(e.optString("audio_url"))
                    setOnPreparedListener {
                        // Seconds become milliseconds for seekTo, for example 83 s gives 83000 ms.
                        // Playback starts only if the activity is still at least STARTED;
                        // otherwise the player is left prepared, with the button enabled.
                        it.seekTo((seconds * 1000).toInt()); button.isEnabled = true
                        if (lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) { it.start(); button.text = "مکث" }
                    }
                    // A finished episode starts from the beginning next time.
                    setOnCompletionListener { savePosition(0); stopPlayer() }
                    // Returning true marks the error as handled, so MediaPlayer does not also call
                    // the completion listener.
                    setOnErrorListener { _, _, _ -> Toast.makeText(this@PodcastActivity, "پخش این قسمت ممکن نشد.", Toast.LENGTH_SHORT).show(); stopPlayer(); true }
                    prepareAsync()
                }
            }) { stopPlayer() }
        }
    }

    /**
     * Pausing stores the position in whole seconds: 83500 ms becomes 83.
     */
    private fun pause() {
        val p = player ?: return
        if (p.isPlaying) p.pause()
        playButton?.text = "پخش"
        savePosition(p.currentPosition / 1000L)
    }

    /**
     * Nothing is stored unless an episode is current. The local copy is written at once, and the
     * remote copy in a separate coroutine.
     */
    private fun savePosition(seconds: Long) {
        val id = playingId.takeIf { it > 0 } ?: return
        client.saveLocal(id, seconds)
        lifecycleScope.launch { runAction({ withContext(Dispatchers.IO) { client.saveRemote(id, seconds) } }) }
    }

    private fun stopPlayer() {
        // pause() runs before playingId is cleared, because savePosition needs the id. release()
        // then frees the player.
        player?.let { if (it.isPlaying) pause(); it.release() }
        player = null; playingId = 0; playButton?.apply { text = "پخش"; isEnabled = true }; playButton = null
    }

    override fun onStop() {
        // There is no background playback, so leaving the screen pauses and keeps the position.
        if (player?.isPlaying == true) pause()
        super.onStop()
    }

    override fun onDestroy() {
        // No position is saved here. onStop has already paused a playing player and stored its
        // position.
        player?.release(); player = null
        super.onDestroy()
    }
}
