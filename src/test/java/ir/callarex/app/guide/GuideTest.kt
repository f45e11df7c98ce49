/*
 * Exercises the guide on MainActivity under Robolectric. The toolbar sage avatar opens a hub
 * dialog whose list items lead to inspect mode, the FAQ search and a five-step tour. Helpers read
 * the newest dialog through ShadowDialog and collect visible TextView texts with Screen.views.
 * Every click is followed by draining the main looper so its results are on screen. Each launched
 * controller is kept in started so the @After hook can pause, stop and destroy it.
 */
package ir.callarex.app.guide

import android.app.Dialog
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import ir.callarex.app.AppTestRunner
import ir.callarex.app.MainActivity
import ir.callarex.app.R
import ir.callarex.app.Screen
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

@RunWith(AppTestRunner::class)
class GuideTest {
    private val app get() = RuntimeEnvironment.getApplication()

    private val started = mutableListOf<ActivityController<MainActivity>>()

    /** GuideUi keeps its one dialog across tests; leaving the screens dismisses it as in the app. */
    @After
    fun leave() = started.forEach { it.pause().stop().destroy() }

    /** The main screen; the welcome offer (650 ms after the first resume) is marked seen unless asked for. */
    private fun main(welcomeSeen: Boolean = true): MainActivity {
        if (welcomeSeen) GuidePreferences.markSeen(app, "welcome")
        return Robolectric.buildActivity(MainActivity::class.java).setup().also { started += it }.get()
    }

    /**
     * The default of 0 runs only what is already due; a positive ms also moves the looper clock
     * forward.
     */
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun dialog(): Dialog = ShadowDialog.getLatestDialog()

    /**
     * Only shown TextViews count, so hidden views in the dialog cannot produce false matches.
     */
    private fun texts(d: Dialog = dialog()) =
        Screen.views(d.window!!.decorView).filterIsInstance<TextView>().filter { it.isShown }.map { it.text.toString() }

    /**
     * Clicks the first shown TextView whose text equals label exactly, then drains the looper;
     * first throws NoSuchElementException if none matches.
     */
    private fun click(label: String, d: Dialog = dialog()) =
        Screen.views(d.window!!.decorView).first { it is TextView && it.isShown && it.text.toString() == label }.performClick().also { idle() }

    /**
     * Exact content description of the toolbar avatar; avatarShown and hub find the avatar by this
     * text.
     */
    private val avatar = "از پیر دانا بپرس؛ راهنمای کتابستان"

    private fun avatarShown(main: MainActivity) = Screen.views(main.window.decorView).any { it.contentDescription == avatar }

    /** Opens the hub from the sage avatar in the toolbar and picks [item]. */
    private fun hub(main: MainActivity, item: Int) {
        // The avatar may appear only after setup, so poll for it before clicking.
        Screen.waitFor("guide avatar") { avatarShown(main) }
        Screen.views(main.window.decorView).first { it.contentDescription == avatar }.performClick()
        (dialog() as AlertDialog).listView.performItemClick(null, item, 0)
        idle()
    }

    @Test
    fun faqSearchFindsAnAnswerAndNoneForNonsense() {
        hub(main(), 2)
        // single() also asserts that the FAQ dialog holds exactly one text input.
        val input = Screen.views(dialog().window!!.decorView).filterIsInstance<EditText>().single()
        // An Arabic kaf, as some keyboards type it, still matches.
        input.setText("كتاب بخرم")
        assertTrue(texts().contains("چطور کتاب بخرم؟"))
        // Letters that match no question must bring up the no-answer text rather than an empty
        // list.
        input.setText("زژپچگ قفغ")
        assertTrue(texts().contains("پاسخی پیدا نشد؛ با واژه‌ای کوتاه‌تر جست‌وجو کن."))
        input.setText("تايمر خواب") // Arabic yeh
        click("تایمر خواب چیست؟")
        assertTrue(texts().any { it.startsWith("در پلیر صوتی، تایمر خواب را باز کن") })
    }

    @Test
    fun inspectMarksTheControlsOnScreen() {
        hub(main(), 1)
        // Each marked control gets a TextView showing the mark character, with the question it
        // answers as its content description.
        val marks = Screen.views(dialog().window!!.decorView).filter { it is TextView && it.text.toString() == "؟" }
        val titles = marks.map { it.contentDescription.toString() }
        assertTrue(titles.toString(), titles.containsAll(listOf("خانه چه کاربردی دارد؟", "کتاب‌های من کجاست؟", "خدمات کتابستان کجاست؟")))
        marks.first { it.contentDescription == "خدمات کتابستان کجاست؟" }.performClick()
        idle()
        assertTrue(texts().any { it.startsWith("زبانه خدمات") })
    }

    @Test
    fun tourStepsThroughTheFiveTabs() {
        hub(main(), 3)
        val steps = listOf("خانه چه کاربردی دارد؟", "کتاب‌های من کجاست؟", "در جهان به کجا بروم؟", "خدمات کتابستان کجاست؟", "خریدها و سفارش‌های چاپی را کجا ببینم؟")
        steps.forEachIndexed { i, title ->
            assertTrue(texts().toString(), texts().contains("${i + 1} / 5 — $title"))
            // Every step but the last advances with the next button; the last one closes the tour.
            click(if (i == steps.lastIndex) "تمام؛ آماده‌ام" else "بعدی")
        }
        assertTrue(!dialog().isShowing)
    }

    @Test
    fun firstVisitIsOfferedOnce() {
        main(welcomeSeen = false)
        // 700 ms passes the 650 ms delay before the welcome offer.
        idle(700)
        val offer = dialog()
        assertTrue(offer.isShowing && texts(offer).any { it.startsWith("سلام، مسافر خیال!") })
        click("بعداً", offer)
        // A second screen with the flag again cleared; after the later button, no new offer
        // appears, so the latest dialog is still the first offer.
        main(welcomeSeen = false)
        idle(700)
        assertSame(offer, dialog())
    }

    @Test
    fun profileSwitchTurnsTheGuideOff() {
        val main = main()
        Screen.waitFor("guide avatar") { avatarShown(main) }
        main.openMainTab(R.id.tab_profile)
        idle()
        // The guide switch on the profile tab must both store the guide as off and remove the
        // avatar from the toolbar.
        main.findViewById<View>(R.id.guideEnabled).performClick()
        idle()
        assertFalse(GuidePreferences.enabled(app))
        assertFalse(avatarShown(main))
    }
}
