/*
 * Exercises PodcastActivity through the Screen helper: the producer list, a producer's page,
 * following with notifications, bookmarking and resuming playback. Results are checked both on
 * screen and by asking the server through PodcastClient, whose localPosition reads the position
 * kept on this device. playThenPause() is the shared step for the playback tests. Playback runs on
 * ShadowMediaPlayer, so positions follow only how far the main looper's clock is advanced.
 */
package ir.callarex.app.podcasts

import android.content.Intent
import android.os.Looper
import androidx.appcompat.app.AlertDialog
import ir.callarex.app.AppTestRunner
import ir.callarex.app.Screen
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

@RunWith(AppTestRunner::class)
class PodcastActivityTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * This is a getter, so every use builds a new PodcastClient on the current application.
     */
    private val client get() = PodcastClient(app)

    private fun podcast(id: Long) = Screen.start(PodcastActivity::class.java, Intent(app, PodcastActivity::class.java).putExtra("podcast_id", id))

    @Test
    fun centreListsProducersAndAProducerItsEpisodes() {
        val centre = Screen.start(PodcastActivity::class.java)
        Screen.waitFor("producers") { Screen.has(centre, "کتاب‌گرد") && Screen.has(centre, "قصه‌های شب") }
        // The producer card is found by its content description and must start the page for
        // podcast 1.
        Screen.views(centre.window.decorView).first { it.contentDescription == "کتاب‌گرد، تحریریهٔ کتابخانه" }.performClick()
        val started = shadowOf(centre).nextStartedActivity
        assertEquals(1L, started.getLongExtra("podcast_id", 0))

        val page = Screen.start(PodcastActivity::class.java, started)
        Screen.waitFor("episodes") { Screen.has(page, "قسمت یک: آغاز") && Screen.has(page, "قسمت دو: نویسندگان") }
    }

    @Test
    fun followWithNotifications() {
        Screen.signIn()
        val page = podcast(2)
        Screen.click(page, "دنبال کردن")
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 0, 0)
        Screen.waitFor("followed") { Screen.has(page, "دنبال می‌کنید · با اعلان") }
        val p = client.call("producer", mapOf("podcast_id" to "2")).getJSONObject("podcast")
        assertTrue(p.getBoolean("following") && p.getBoolean("notify"))
    }

    @Test
    fun bookmarkAnEpisode() {
        Screen.signIn()
        Screen.click(podcast(2), "نشانک")
        Screen.waitFor("bookmarked") { client.call("bookmarks").getJSONArray("items").length() == 1 }
        assertEquals(3L, client.call("bookmarks").getJSONArray("items").getJSONObject(0).getLong("id"))
    }

    /** Plays episode 3 on a new page, lets [ms] of it play, then pauses. */
    private fun playThenPause(ms: Long) {
        // Registers a 3,000 ms clip with no preparation delay for episode 3's audio source, so the
        // shadow player can prepare it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("https://podcasts.example/api/podcast_audio.php?episode_id=3"), ShadowMediaPlayer.MediaInfo(3000, 0))
        val page = podcast(2)
        Screen.click(page, "پخش")
        Screen.waitFor("playing") { Screen.has(page, "مکث") }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        Screen.click(page, "مکث")
    }

    @Test
    fun pausedPositionIsSavedAndPlaybackResumesThere() {
        Screen.signIn()
        playThenPause(2100)
        Screen.waitFor("saved remotely") { client.call("progress", mapOf("episode_id" to "3")).getJSONArray("items").length() == 1 }
        // 2,100 ms played is stored as 2, in whole seconds.
        assertEquals(2L, client.localPosition(3))

        // With this device's copy gone, the signed-in position comes from the server.
        app.getSharedPreferences("podcast_progress", 0).edit().clear().commit()
        // With 0 ms played, the pause stores the position the page resumed at, which must be the
        // server's 2.
        playThenPause(0)
        Screen.waitFor("saved locally") { client.localPosition(3) > 0 }
        assertEquals(2L, client.localPosition(3))
    }

    @Test
    fun guestResumesFromThisDevice() {
        playThenPause(1100)
        assertEquals(1L, client.localPosition(3))
        // The second run resumes at 1 s and plays 1,100 ms more, reaching 2.1 s, which is stored
        // as 2.
        playThenPause(1100)
        assertEquals(2L, client.localPosition(3))
    }
}
