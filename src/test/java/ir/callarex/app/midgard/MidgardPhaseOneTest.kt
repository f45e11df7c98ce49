/*
 * Drives the Midgard phase one flow through MidgardPhaseOneActivity, the reader and the scenario
 * game, checking each step against the Midgard API on StubServer and its state.db. Tests sign in a
 * new account by writing its session into the user_session preferences. They set server state with
 * API posts or direct SQL on midgard_players and midgard_settings, and set versions in
 * MidgardLocalStore so screens already passed are skipped. onQuest combines these into a paid
 * player whose stage one has started. Screens are driven by exact visible text through click, with
 * waitFor draining the main looper in 100 ms steps for up to 30 seconds.
 */
package ir.callarex.app.midgard

import android.app.Activity
import android.content.DialogInterface
import android.database.sqlite.SQLiteDatabase
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import ir.callarex.app.AppTestRunner
import ir.callarex.app.Application
import ir.callarex.app.Screen
import ir.callarex.app.StubServer
import ir.callarex.app.catalogs.CatalogFeedListFragment
import ir.callarex.app.catalogs.CatalogTestKit
import ir.callarex.app.catalogs.FantasyWorldMapView
import ir.callarex.app.catalogs.payment.CharacterCardCheckoutActivity
import ir.callarex.app.data.model.Book
import ir.callarex.app.profile.DeviceUtils
import ir.callarex.app.reader.BaseReaderFragment
import ir.callarex.app.reader.ReaderActivity
import ir.callarex.app.reader.ReaderActivityContract
import java.io.File
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.readium.r2.shared.util.toUrl
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast

@RunWith(AppTestRunner::class)
class MidgardPhaseOneTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun hallOfPactsRefusesTheDarknessAndJoinsAPact() {
        val credentials = signIn()
        // The intro and its pact were accepted earlier, on the server and on this device.
        StubServer.post(API, credentials + ("action" to "entry_accept"))
        // Version 2 is what finishing the intro records on the device, as the consent test
        // asserts, so the intro is not shown again.
        MidgardLocalStore(app).lastSoldierIntroVersion = 2
        val activity = Screen.start(MidgardPhaseOneActivity::class.java)
        val root = activity.window.decorView
        // No faction yet: the prelude narrates, then offers the hall.
        waitFor { root.shown("انتخاب تبار") != null }
        root.shown("انتخاب تبار")!!.performClick()

        // The hall is the single MidgardFactionSelectionView in the tree, and faction names are
        // picked only inside it.
        val hall = root.all().filterIsInstance<MidgardFactionSelectionView>().single()
        hall.all().filterIsInstance<TextView>().first { it.text == "فرقه تاریکی" }.performClick()
        root.shown("درخواست عضویت در فرقه تاریکی")!!.performClick()
        // Choosing the refused faction shows its refusal text and joins nothing.
        assertTrue(root.shown("فرقه تاریکی عضو نمی‌پذیرد.\n\nبرای عضویت باید شایستگی لازم را به‌دست آورید.") != null)

        hall.all().filterIsInstance<TextView>().first { it.text == "ثارهای باستانی" }.performClick()
        root.shown("پیوستن به ثارهای باستانی")!!.performClick()
        // Joined: the entry payment (paid by card) comes next, and the server holds the pact.
        waitFor { root.shown("انتخاب کارت شخصیت و پرداخت") != null }
        // The server's status shows SAAR as the joined faction, with access not granted because
        // the entry is unpaid.
        val status = StubServer.post(API, credentials + ("action" to "status"))
        assertEquals("SAAR", status.getJSONObject("faction").getString("code"))
        assertEquals(false, status.getJSONObject("entry").getBoolean("access_granted"))
    }

    @Test
    fun withoutRecordedVoiceTheNarratorReadsTheTextAsAFallback() = runBlocking {
        // "legacy" asks for the on-device voice, which this narrator does not synthesize.
        signIn()
        // The setting lives on the server; the finally block restores recorded mode so later tests
        // are unaffected.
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
            // The single segment, index 0, goes to onFallback, and onProgress is never called.
            assertEquals(listOf("0:پیام"), fallback)
            assertTrue(progress.isEmpty())
            // Preparation reports 0 of 1, then 1 of 1, for the one segment.
            assertEquals(listOf(0 to 1, 1 to 1), prepared)
        } finally {
            setting("narration_mode", "recorded")
        }
    }

    @Test
    fun worldMapOpensMidgardSignedOutAndWhileItsGateIsClosed() {
        val host = CatalogTestKit.host()
        host.supportFragmentManager.beginTransaction().add(android.R.id.content, CatalogFeedListFragment()).commitNow()
        CatalogTestKit.later(100)
        CatalogTestKit.tap(CatalogTestKit.map(host), FantasyWorldMapView.Destination.FORBIDDEN_RUINS)
        // Tapping the ruins destination starts an intent, and the same intent opens the screen
        // twice below.
        val door = shadowOf(app).nextStartedActivity
        // Signed out: the gate asks for a log-in.
        var root = Screen.start(MidgardPhaseOneActivity::class.java, door).window.decorView
        waitFor { root.shown("برای ورود به میدگارد ابتدا وارد حساب کاربری شو.") != null }
        signIn()
        // With enabled set to 0 the gate is closed on the server; the value is restored to 1 in
        // the finally block.
        setting("enabled", "0")
        try {
            root = Screen.start(MidgardPhaseOneActivity::class.java, door).window.decorView
            waitFor { root.shown("درحال بروز رسانی") != null }
        } finally {
            setting("enabled", "1")
        }
    }

    @Test
    fun consentDownloadsTheMediaAndTheNarratedIntroEndsInThePact() {
        val credentials = signIn()
        val root = Screen.start(MidgardPhaseOneActivity::class.java).window.decorView
        // No intro images cached yet: consent first.
        waitFor { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor { root.shown("ورود به نبرد «آخرین سرباز»") != null }
        // The download bar reached its end, and the narration left its last segment on screen.
        assertEquals(1000, root.all().filterIsInstance<ProgressBar>().single { it.max == 1000 }.progress)
        assertTrue(root.all().filterIsInstance<TextView>().any { it.text == MidgardStoryBible.lastSoldierIntroSegments.last() })
        root.shown("ورود به نبرد «آخرین سرباز»")!!.performClick()
        waitFor { root.shown("انتخاب تبار") != null }
        assertTrue(StubServer.post(API, credentials + ("action" to "status")).getJSONObject("entry").getBoolean("intro_accepted"))
        // Accepting the intro records version 2 on the device as well as intro_accepted on the
        // server.
        assertEquals(2, MidgardLocalStore(app).lastSoldierIntroVersion)
    }

    @Test
    fun unpaidEntryStaysClosedAndAPaidOneOpensStageOne() {
        val credentials = signIn()
        StubServer.post(API, credentials + ("action" to "entry_accept"))
        // Joins SAAR directly through the API, bypassing the hall.
        StubServer.post(API, credentials + mapOf("action" to "join_faction", "faction_code" to "SAAR"))
        MidgardLocalStore(app).lastSoldierIntroVersion = 2
        val screen = Screen.start(MidgardPhaseOneActivity::class.java)
        val root = screen.window.decorView
        waitFor { root.shown("انتخاب کارت شخصیت و پرداخت") != null }
        root.shown("انتخاب کارت شخصیت و پرداخت")!!.performClick()
        // The payment button starts the checkout for a result; the product type extra names the
        // entry product.
        val checkout = shadowOf(screen).nextStartedActivityForResult
        assertEquals("last_soldier_entry", checkout.intent.getStringExtra("card_checkout_product_type"))
        // The card checkout has nothing to pay with; leaving it keeps the entry closed.
        val pay = Screen.start(CharacterCardCheckoutActivity::class.java, checkout.intent).window.decorView
        waitFor { pay.shown("هنوز کارت شخصیتی ندارید؛ از مرکز کارت‌ها یکی تهیه کنید.") != null }
        // Delivers a cancelled result to the Midgard screen by hand, in place of the checkout
        // finishing.
        shadowOf(screen).receiveResult(checkout.intent, Activity.RESULT_CANCELED, null)
        assertEquals("پرداخت کامل نشد. هیچ چالش صحنه‌ای باز نشد.", ShadowToast.getTextOfLatestToast())
        assertEquals(false, status(credentials).getJSONObject("entry").getBoolean("access_granted"))

        // The entry is first marked paid in the database, then the paid result code is delivered,
        // so the screen goes on to the mission guide.
        paid(credentials)
        click(root, "انتخاب کارت شخصیت و پرداخت")
        val again = shadowOf(screen).nextStartedActivityForResult.intent
        shadowOf(screen).receiveResult(again, CharacterCardCheckoutActivity.RESULT_ENTRY_PAID, null)
        waitFor { root.shown("دیدن راهنمای مأموریت") != null }
        root.shown("دیدن راهنمای مأموریت")!!.performClick()
        // The continue button is pressed once per guide page except the last, which offers the
        // start button instead.
        repeat(MidgardStoryBible.stageOneGuidePages.size - 1) { click(root, "ادامهٔ راهنما") }
        click(root, "آغاز مأموریت نخست")
        // Stage one started: the quest names the starter book.
        waitFor { root.shown("نشانِ حافظه را پیدا کن") != null }
        // Both the server state and the device's stage-one version 1 record the start.
        assertEquals("P1_FIRST_QUEST_ASSIGNED", status(credentials).getJSONObject("phase1").getString("state"))
        assertEquals(1, MidgardLocalStore(app).lastSoldierStageOneVersion)
    }

    @Test
    fun phaseOneEndsAndThePhaseTwoWorldWitnessIsSealed() {
        val credentials = onQuest("KINGDOM")
        // The carrier book was read to its mark and the fragment claimed (the reader's part).
        val settings = StubServer.post(API, credentials + ("action" to "status")).getJSONObject("starter")
        // Binding at progression 0.1 makes this the carrier book for the player.
        StubServer.post(API, credentials + mapOf("action" to "bind_book", "publication_identifier" to settings.getString("publication_identifier"),
            "book_title" to settings.getString("book_title"), "current_progression" to "0.1"))
        // The claim token from the fragment_visible advance is required by claim_fragment, which
        // is sent at progression 0.99.
        val token = StubServer.post(API, credentials + mapOf("action" to "advance", "event" to "fragment_visible")).getString("claim_token")
        StubServer.post(API, credentials + mapOf("action" to "claim_fragment", "publication_identifier" to settings.getString("publication_identifier"),
            "progression" to "0.99", "claim_token" to token))
        val root = Screen.start(MidgardPhaseOneActivity::class.java).window.decorView
        // These taps check the second seal and open the three-witness file; the server then
        // reports P1_COMPLETE.
        click(root, "بررسی مهر دوم")
        click(root, "مرحلهٔ دوم • پیش از مرگ")
        click(root, "باز کردن پرونده سه شاهد")
        waitFor { root.shown("رفتن به شاهد من") != null }
        assertEquals("P1_COMPLETE", status(credentials).getJSONObject("phase1").getString("state"))
        // This turn's witness is one found in the world: hold its seal.
        sql("UPDATE midgard_players SET witness_type = 'BATTLEFIELD_TRACE', p2_claim_token = 'seal-1' WHERE account_id = (SELECT id FROM accounts WHERE phone = ?)", credentials.getValue("phone"))
        // Refreshing reloads the faction progress so the screen picks up the new witness.
        click(root, "تازه‌سازی پیشرفت فرقه")
        click(root, "مرحلهٔ دوم • پیش از مرگ")
        click(root, "رفتن به شاهد من")
        waitFor { root.all().any { it.contentDescription == "برای تثبیت شاهد، مهر را نگه دار" && it.isShown } }
        val seal = root.all().first { it.contentDescription == "برای تثبیت شاهد، مهر را نگه دار" }
        // A single ACTION_DOWN at (10, 10) with no ACTION_UP; the test then waits for the next
        // text and phase two's P2_WAITING_TEAM state.
        seal.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10f, 10f, 0))
        waitFor { root.shown("حالا نوبت فرقه است") != null }
        assertEquals("P2_WAITING_TEAM", status(credentials).getJSONObject("phase2").getString("state"))
    }

    @Test
    fun worldChipsActInTheContestShowTheObservatoryAndKeepTheSoundChoice() {
        val credentials = onQuest("NABAT")
        // The contest opens at its first (choice) stage for this faction, whatever earlier runs left.
        sql("DELETE FROM midgard_competition_acts WHERE faction_code = ?", "NABAT")
        var root = Screen.start(MidgardPhaseOneActivity::class.java).window.decorView
        click(root, "مسابقه")
        // Contributing sets already_contributed on the faction mission that status returns.
        click(root, "ثبت سهم")
        waitFor { root.all().filterIsInstance<TextView>().any { it.isShown && it.text.startsWith("سهم تو در این پرده ثبت شده است.") } }
        val mission = status(credentials).getJSONObject("competition").getJSONObject("my_mission")
        assertTrue(mission.getBoolean("already_contributed"))
        // The close label has two spaces before ×, and click matches text exactly.
        click(root, "بستن  ×")
        // The observatory ranks every faction, this player's marked.
        click(root, "رصدخانه")
        // The matching row is the one ending in this player's faction mark, so finding it shows
        // the ranking has loaded.
        waitFor { root.all().filterIsInstance<TextView>().any { it.isShown && it.text.endsWith("فرقه نبات • تو") } }
        // Toggling sound stores soundEnabled as false, so a new screen starts with the off label.
        click(root, "صدا: روشن")
        assertTrue(root.shown("صدا: خاموش") != null)
        assertEquals(false, MidgardLocalStore(app).soundEnabled)
        root = Screen.start(MidgardPhaseOneActivity::class.java).window.decorView
        waitFor { root.shown("صدا: خاموش") != null }
    }

    @Test
    fun theAmbienceKeepsPlayingAfterAQuickPauseAndResumeAndStaysSilentWhileTurnedOff() {
        val players = mutableListOf<MediaPlayer>()
        // Every shadow player reports 60 seconds of media with no preparation delay, and each
        // created player is collected.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(60_000, 0) }
        ShadowMediaPlayer.setCreateListener { player, _ -> players += player }
        val soundscape = MidgardSoundscape(app)
        soundscape.setScene(MidgardSoundscape.Scene.GATE)
        // A quick pause followed by resume must leave the scene's players playing.
        soundscape.pause()
        soundscape.resume()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue(players.isNotEmpty() && players.all { it.isPlaying })
        // The first gate player plays at volume 0.08.
        assertEquals(0.08f, shadowOf(players[0]).leftVolume, 0.001f)

        // With sound off, regaining audio focus must not raise the volume: the last focus listener
        // gets AUDIOFOCUS_GAIN and the volume stays 0.
        soundscape.enabled = false
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        shadowOf(app.getSystemService(AudioManager::class.java)).lastAudioFocusRequest.listener
            .onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(0f, shadowOf(players[0]).leftVolume, 0f)
    }

    @Test
    fun inTheCarrierBookAHiddenMarkerOpensTheScenarioAndTheFragmentIsClaimedAtItsMark() {
        val credentials = onQuest("AUTUMN")
        // The cast gives access to storageDir and the repositories on the app's own Application
        // class.
        val app = app as Application
        // The quest's starter book, from the catalog, in the library and opened as the bookshelf does.
        val file = File(app.storageDir, "carrier.epub")
        // Downloads the starter book's EPUB into app storage as carrier.epub.
        OkHttpClient().newCall(Request.Builder().url("https://cdn.example/content/book-2.epub").build()).execute().use { file.writeBytes(it.body!!.bytes()) }
        // This identifier is the one the binding check below waits for.
        val book = Book(href = file.toUrl().toString(), title = "شب‌های کویر", author = "", identifier = "urn:ketabestan:book:2", type = "application/epub+zip", cover = "")
        val id = runBlocking { app.bookRepository.insertBook(book) }
        // Opening runs on the IO dispatcher while waitFor keeps draining the main looper until it
        // completes.
        val opening = CoroutineScope(Dispatchers.IO).async { app.readerRepository.open(id) }
        waitFor { opening.isCompleted }
        val reader = Screen.start(ReaderActivity::class.java, ReaderActivityContract().createIntent(app, ReaderActivityContract.Arguments(id)))
        val root = reader.window.decorView
        // At the start of the book: the hidden story's marker opens the scenario game there.
        click(root, "✦  ردپای سرباز")
        val game = shadowOf(reader).nextStartedActivity
        assertEquals(ScenarioGameActivity::class.java.name, game.component!!.className)
        // The marker at the start of the book opens stage 1.
        assertEquals(1L, game.getLongExtra("stage_id", 0))
        val scenario = Screen.start(ScenarioGameActivity::class.java, game)
        // The scenario window must set FLAG_SECURE.
        assertTrue(scenario.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0)
        // The book is bound as the carrier; at its mark the crack appears and the fragment is taken.
        waitFor { status(credentials).getJSONObject("phase1").optString("bound_publication_identifier") == "urn:ketabestan:book:2" }
        val fragment = reader.supportFragmentManager.fragments.filterIsInstance<BaseReaderFragment>().single()
        // Jumps to the last reading-order item, where the mark is.
        fragment.navigator.go(fragment.model.publication.readingOrder.last())
        waitFor { root.all().any { it.contentDescription == "نشانه پنهان در صفحه" && it.isShown } }
        root.all().first { it.contentDescription == "نشانه پنهان در صفحه" }.performClick()
        click(root, "برداشتن پاره")
        click(root, "بازگشت به میدگارد")
        assertEquals("P1_FRAGMENT_CLAIMED", status(credentials).getJSONObject("phase1").getString("state"))
        // Going back starts MidgardPhaseOneActivity from the reader.
        assertEquals(MidgardPhaseOneActivity::class.java.name, shadowOf(reader).nextStartedActivity.component!!.className)
    }

    /** A signed-in player of [faction] with a paid entry, whose stage one has started. */
    private fun onQuest(faction: String): Map<String, String> {
        val credentials = signIn()
        StubServer.post(API, credentials + ("action" to "entry_accept"))
        StubServer.post(API, credentials + mapOf("action" to "join_faction", "faction_code" to faction))
        paid(credentials)
        StubServer.post(API, credentials + ("action" to "stage_one_start"))
        // These versions mark the intro, the stage-one start and the guide as already seen on this
        // device.
        MidgardLocalStore(app).apply { lastSoldierIntroVersion = 2; lastSoldierStageOneVersion = 1; guideSeenVersion = 3 }
        return credentials
    }

    /** The card checkout's payment, as the billing stand-in never gives it. */
    private fun paid(credentials: Map<String, String>) =
        sql("UPDATE midgard_players SET entry_paid = 1 WHERE account_id = (SELECT id FROM accounts WHERE phone = ?)", credentials.getValue("phone"))

    /**
     * Posts the status action with the given credentials and returns the server's JSON answer.
     */
    private fun status(credentials: Map<String, String>) = StubServer.post(API, credentials + ("action" to "status"))

    /**
     * Waits until a shown TextView has exactly this text, then clicks it.
     */
    private fun click(root: View, text: String) {
        waitFor { root.shown(text) != null }
        root.shown(text)!!.performClick()
    }

    /** A new account, signed in on this device as the app keeps it; its form credentials. */
    private fun signIn(): Map<String, String> {
        // A fresh phone on each call keeps accounts from different tests apart.
        val phone = StubServer.newPhone()
        val device = DeviceUtils.deviceId(app)
        val token = StubServer.signUp(phone, device)
        // commit writes synchronously, so the session is in place before any screen starts.
        app.getSharedPreferences("user_session", 0).edit().putString("phone", phone).putString("session_token", token).commit()
        // The map is the form body for API posts; callers add action fields with +.
        return mapOf("phone" to phone, "session_token" to token, "device_id" to device)
    }

    /**
     * Settings are key and value rows in midgard_settings, with string values.
     */
    private fun setting(key: String, value: String) = sql("UPDATE midgard_settings SET value = ? WHERE key = ?", value, key)

    private fun sql(statement: String, vararg args: String) =
        SQLiteDatabase.openDatabase(File(StubServer.dir, "state.db").path, null, SQLiteDatabase.OPEN_READWRITE).use {
            it.execSQL(statement, args)
        }

    /**
     * The condition is checked first, so one already true returns at once. Otherwise each round
     * sleeps 20 ms and advances the main looper by 100 ms. After 30 seconds of wall time it fails
     * with IllegalStateException.
     */
    private fun waitFor(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 30_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        }
    }

    /**
     * Yields the view itself, then every descendant, depth first and lazily.
     */
    private fun View.all(): Sequence<View> = sequence {
        yield(this@all)
        if (this@all is ViewGroup) for (i in 0 until childCount) yieldAll(getChildAt(i).all())
    }

    /**
     * Returns the first shown TextView in tree order whose whole text equals text, or null.
     */
    private fun View.shown(text: String): TextView? =
        all().filterIsInstance<TextView>().firstOrNull { it.isShown && it.text.toString() == text }

    companion object {
        /**
         * Every API post and status call in these tests goes to this endpoint.
         */
        const val API = "https://app-backend.example/api/midgard_api.php"
    }
}
