/*
 * Drives ReadingRewardTracker through Robolectric's main looper and checks the reward through the
 * account hub's rank summary, fetched over HTTP. The first test splits a minute of reading into
 * two resumed half-minutes and polls until wizard_xp reaches 1. The second fires a progress update
 * while signed out and waits for the failure log line. It then signs in and repeats
 * onProgress(0.9) inside the polling loop until 50 XP appear.
 */
package ir.callarex.app.gamification

import android.content.Context
import android.os.Looper
import ir.callarex.app.AppTestRunner
import ir.callarex.app.profile.ProfileTestKit
import java.net.URL
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(AppTestRunner::class)
class ReadingRewardTrackerTest {
    private val context: Context get() = RuntimeEnvironment.getApplication()

    @Test
    fun aMinuteOfReadingSendsTheRewardEvent() {
        val (phone, token) = ProfileTestKit.signIn(context)
        val tracker = ReadingRewardTracker(context, 42L)
        tracker.onResume()
        // Advances the main looper's clock by 30 seconds and runs whatever was posted to it in
        // that span; time passes only through this call.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        tracker.onPause()   // half a minute stays accumulated
        tracker.onResume()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        tracker.onPause()
        // The account hub's summary counts one XP per minute read and a one-day streak.
        fun summary() = JSONObject(URL("https://library.example/api/account_hub.php?section=rank&phone=$phone&session_token=$token").readText()).getJSONObject("summary")
        ProfileTestKit.waitUntil("reward") { summary().getInt("wizard_xp") == 1 }
        assertEquals(1, summary().getInt("reading_streak_days"))
    }

    @Test
    fun aFinishedBookWhoseSendFailedIsSentOnALaterUpdate() {
        val tracker = ReadingRewardTracker(context, 43L)
        tracker.onProgress(0.9)   // signed out: the send fails
        // The failure is only observable through this exact log message, so the test waits for it
        // before signing in.
        ProfileTestKit.waitUntil("failed send") { ShadowLog.getLogs().any { it.msg == "event=book_finished failed" } }
        val (phone, token) = ProfileTestKit.signIn(context)
        // A finished book is worth 50 XP.
        ProfileTestKit.waitUntil("reward") {
            // Called again on each poll so a later update can retry the failed send; the loop ends
            // once the summary shows 50.
            tracker.onProgress(0.9)
            JSONObject(URL("https://library.example/api/account_hub.php?section=rank&phone=$phone&session_token=$token").readText())
                .getJSONObject("summary").getInt("wizard_xp") == 50
        }
    }
}
