package ir.callarex.app.midgard

import android.app.Activity
import android.database.sqlite.SQLiteDatabase
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import ir.callarex.app.AppTestRunner
import ir.callarex.app.StubServer
import ir.callarex.app.profile.DeviceUtils
import java.io.File
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assume.assumeTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(AppTestRunner::class)
class MidgardPhaseOneTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun hallOfPactsRefusesTheDarknessAndJoinsAPact() {
        // The activity joins the build once MainActivity and the card and checkout screens do;
        // named by string so this test compiles (and is skipped) until then.
        val screen = runCatching { Class.forName("ir.callarex.app.midgard.MidgardPhaseOneActivity").asSubclass(Activity::class.java) }
        assumeTrue(screen.isSuccess)
        val credentials = signIn()
        // The intro and its pact were accepted earlier, on the server and on this device.
        StubServer.post(API, credentials + ("action" to "entry_accept"))
        MidgardLocalStore(app).lastSoldierIntroVersion = 2

        val controller = Robolectric.buildActivity(screen.getOrThrow())
        controller.get().setTheme(com.google.android.material.R.style.Theme_MaterialComponents_DayNight_NoActionBar)
        val activity = controller.setup().get()
        val root = activity.window.decorView
        // No faction yet: the prelude narrates, then offers the hall.
        waitFor { root.shown("انتخاب تبار") != null }
        root.shown("انتخاب تبار")!!.performClick()

        val hall = root.all().filterIsInstance<MidgardFactionSelectionView>().single()
        hall.all().filterIsInstance<TextView>().first { it.text == "فرقه تاریکی" }.performClick()
        root.shown("درخواست عضویت در فرقه تاریکی")!!.performClick()
        assertTrue(root.shown("فرقه تاریکی عضو نمی‌پذیرد.\n\nبرای عضویت باید شایستگی لازم را به‌دست آورید.") != null)

        hall.all().filterIsInstance<TextView>().first { it.text == "ثارهای باستانی" }.performClick()
        root.shown("پیوستن به ثارهای باستانی")!!.performClick()
        // Joined: the entry payment (paid by card) comes next, and the server holds the pact.
        waitFor { root.shown("انتخاب کارت شخصیت و پرداخت") != null }
        val status = StubServer.post(API, credentials + ("action" to "status"))
        assertEquals("SAAR", status.getJSONObject("faction").getString("code"))
        assertEquals(false, status.getJSONObject("entry").getBoolean("access_granted"))
    }

    @Test
    fun withoutRecordedVoiceTheNarratorReadsTheTextAsAFallback() = runBlocking {
        // "legacy" asks for the on-device voice, which this narrator does not synthesize.
        signIn()
        setting("narration_mode", "legacy")
        try {
            val fallback = mutableListOf<String>()
            val progress = mutableListOf<String>()
            val prepared = mutableListOf<Pair<Int, Int>>()
            MidgardCinematicNarrator(app).narrate(
                listOf("پیام"), cacheKey = "faction",
                onProgress = { text, index -> progress += "$index:$text" },
                onPreparationProgress = { done, total -> prepared += done to total },
                onFallback = { text, index -> fallback += "$index:$text" },
            )
            assertEquals(listOf("0:پیام"), fallback)
            assertTrue(progress.isEmpty())
            assertEquals(listOf(0 to 1, 1 to 1), prepared)
        } finally {
            setting("narration_mode", "recorded")
        }
    }

    /** A new account, signed in on this device as the app keeps it; its form credentials. */
    private fun signIn(): Map<String, String> {
        val phone = StubServer.newPhone()
        val device = DeviceUtils.deviceId(app)
        val token = StubServer.signUp(phone, device)
        app.getSharedPreferences("user_session", 0).edit().putString("phone", phone).putString("session_token", token).commit()
        return mapOf("phone" to phone, "session_token" to token, "device_id" to device)
    }

    private fun setting(key: String, value: String) =
        SQLiteDatabase.openDatabase(File(StubServer.dir, "state.db").path, null, SQLiteDatabase.OPEN_READWRITE).use {
            it.execSQL("UPDATE midgard_settings SET value = ? WHERE key = ?", arrayOf(value, key))
        }

    private fun waitFor(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 30_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        }
    }

    private fun View.all(): Sequence<View> = sequence {
        yield(this@all)
        if (this@all is ViewGroup) for (i in 0 until childCount) yieldAll(getChildAt(i).all())
    }

    private fun View.shown(text: String): TextView? =
        all().filterIsInstance<TextView>().firstOrNull { it.isShown && it.text.toString() == text }

    companion object {
        const val API = "https://app-backend.example/api/midgard_api.php"
    }
}
