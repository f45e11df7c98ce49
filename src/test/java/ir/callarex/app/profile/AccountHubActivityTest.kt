/*
 * Opens AccountHubActivity on each section against StubServer and checks what is rendered and how
 * actions change it. A section counts as loaded once the page's first ProgressBar is no longer
 * visible (progressGone). clickAndReload presses a labelled button inside a titled card and waits
 * for that card to show its next label. read() reports reading time through
 * GamificationEventClient, which feeds missions, challenges and the cached XP. Admin rights come
 * from a direct database update via ProfileTestKit.serverSql.
 */
package ir.callarex.app.profile

import android.app.AlertDialog
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import ir.callarex.app.AppTestRunner
import ir.callarex.app.gamification.GamificationEventClient
import ir.callarex.app.profile.ProfileTestKit.allText
import ir.callarex.app.profile.ProfileTestKit.button
import ir.callarex.app.profile.ProfileTestKit.waitUntil
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(AppTestRunner::class)
class AccountHubActivityTest {
    private val context: Context get() = RuntimeEnvironment.getApplication()

    /** Opens [section] and waits until its fetch has been rendered. */
    private fun open(section: String): View {
        val activity = Robolectric.buildActivity(AccountHubActivity::class.java, Intent(context, AccountHubActivity::class.java).putExtra("section", section)).setup().get()
        val root = activity.window.decorView
        waitUntil(section) { progressGone(root) }
        return root
    }

    private fun progressGone(root: View): Boolean {
        // Lists every view depth-first, each group before its children. first() throws if the tree
        // holds no ProgressBar.
        fun walk(v: View): List<View> = if (v is android.view.ViewGroup) listOf(v) + (0 until v.childCount).flatMap { walk(v.getChildAt(it)) } else listOf(v)
        // The page's own bar comes first; progress cards (rank) hold further bars.
        return walk(root).filterIsInstance<android.widget.ProgressBar>().first().visibility != View.VISIBLE
    }

    private fun read(seconds: Int, key: String) = runBlocking {
        // Blocks until the event is sent. Each call within a test uses its own idempotency key, so
        // the second report counts as new.
        assertTrue(GamificationEventClient.send(context, "reading_seconds", value = seconds, idempotencyKey = key).isSuccess)
    }

    private fun clickAndReload(root: View, label: String, card: String, after: String) {
        button(root, label, card).performClick()
        // runCatching swallows button()'s NoSuchElementException while the new label hasn't
        // appeared yet.
        waitUntil(after) { progressGone(root) && runCatching { button(root, after, card) }.isSuccess }
    }

    @Test
    fun everySectionRendersTheServersData() {
        ProfileTestKit.signIn(context)
        // 600 seconds of reading serve the mission card and the XP value of 10 checked below.
        read(600, "reading:1")
        val expected = mapOf(
            "purchases" to "هدیه‌های ارسال‌شده", "wallet" to "شارژ کیف پول", "club" to "هنوز امتیازی ثبت نشده است",
            "rank" to "رهگذر کتابخانه نمونه", "missions" to "ده دقیقه مطالعه", "challenges" to "چالش سه ساعت",
            "streak" to "۱", "badges" to "نخستین صفحه", "rewards" to "کوپن ده درصدی",
            "users" to "فقط برای حساب‌های مدیریتی", "about" to "وب‌سایت کتابخانه نمونه", "rules" to "مشاهده نسخه آنلاین قوانین", "nothing" to "اطلاعات این بخش در دسترس نیست."
        )
        // Each section is opened afresh and its whole text is searched for one expected phrase;
        // the assert message names the failing section.
        expected.forEach { (section, text) -> assertTrue("$section shows $text", allText(open(section)).contains(text)) }
        // The summary of the last fetch is cached for the profile tab.
        assertEquals(10, context.getSharedPreferences("user_session", 0).getInt("wizard_xp", 0))
        button(open("wallet"), "شارژ کیف پول").performClick()
        assertEquals("ir.callarex.app.catalogs.payment.WalletTopUpActivity", shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.component?.className)
    }

    @Test
    fun claimJoinLeaveAndRedeemChangeTheSections() {
        ProfileTestKit.signIn(context)
        read(600, "reading:1")
        val missions = open("missions")
        // Claiming the reading mission must turn its button into the claimed label and add a
        // reward line to the club section.
        clickAndReload(missions, "دریافت جایزه", "ده دقیقه مطالعه", "دریافت‌شده")
        assertTrue(allText(open("club")).contains("پاداش: ده دقیقه مطالعه"))

        val challenges = open("challenges")
        // Joining, leaving and joining again checks both directions of the toggle and leaves the
        // challenge joined.
        clickAndReload(challenges, "شرکت در چالش", "چالش سه ساعت", "انصراف از چالش")
        clickAndReload(challenges, "انصراف از چالش", "چالش سه ساعت", "شرکت در چالش")
        clickAndReload(challenges, "شرکت در چالش", "چالش سه ساعت", "انصراف از چالش")
        // 3 × 3,600 = 10,800 seconds, three hours, completes the joined challenge.
        read(3 * 3600, "reading:2")
        val done = open("challenges")
        clickAndReload(done, "دریافت جایزه", "چالش سه ساعت", "دریافت‌شده")

        val rewards = open("rewards")
        button(rewards, "دریافت جایزه", "کوپن ده درصدی").performClick()
        waitUntil("reward dialog") { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        // The reward dialog's neutral button copies the code, and idle() lets the clipboard write
        // run.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val clip = (context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text
        assertTrue(clip.startsWith("KTB-"))
        waitUntil("redemption listed") { progressGone(rewards) && allText(rewards).contains("کد: $clip") }
    }

    @Test
    fun adminSectionShowsTheSummaryAndOpensThePanel() {
        val (phone, _) = ProfileTestKit.signIn(context)
        // Gives the account the users admin section directly in the server database.
        ProfileTestKit.serverSql("UPDATE accounts SET admin_sections = 'users' WHERE phone = ?", phone)
        val users = open("users")
        assertTrue(allText(users).contains("حساب ثبت شده است."))
        button(users, "ورود به پنل مدیریت").performClick()
        val browser = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals("https://library.example/api/admin/", browser.dataString)
    }

    @Test
    fun partnerSectionsGoToTheCommerceHub() {
        val hub = Robolectric.buildActivity(AccountHubActivity::class.java, Intent(context, AccountHubActivity::class.java).putExtra("section", "finance")).setup().get()
        val started = shadowOf(hub).nextStartedActivity
        assertEquals("ir.callarex.app.commerce.CommerceHubActivity", started.component?.className)
        // mode and section are compared as one pair, which must be partner and overview.
        assertEquals("partner" to "overview", started.getStringExtra("mode") to started.getStringExtra("section"))
        // The hub finishes itself after forwarding.
        assertTrue(hub.isFinishing)
    }
}
