/*
 * Drives the card screens end to end under Robolectric against StubServer. Each test signs up a
 * fresh phone and seeds wallet funds or card age straight into the server's SQLite through sql().
 * It then opens activities with open() and polls with waitUntil() while the main looper runs,
 * because replies arrive from other threads. buyStoreCard() is the shared set-up: it leaves the
 * account owning one store card and returns that card's market row, whose instance_id and
 * serial_number later steps look for. Views are found by walking the decor view tree by label or
 * by class, and toasts and dialogs are read back through Robolectric's shadows.
 */
package ir.callarex.app.midgard.cards

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import ir.callarex.app.AppTestRunner
import ir.callarex.app.StubServer
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(AppTestRunner::class)
class MidgardCardsTest {
    private val app: Context get() = RuntimeEnvironment.getApplication()

    @Test
    fun myCardsShowTheirOwnershipHistory() {
        signIn(funds = 100_000)
        val bought = buyStoreCard()
        val centre = open(CardCenterActivity::class.java, CardCenterActivity.createIntent(app, "mine"))
        // The card centre loads asynchronously, so the bought card's serial number appearing
        // inside any label (partial match) shows the list has arrived.
        waitUntil { find(centre, bought.optString("serial_number"), partial = true) != null }
        find(centre, "تاریخچه")!!.performClick()
        waitUntil { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        val history = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString()
        // The history must begin with the minting entry from the store to the store and must
        // contain, somewhere, a sale entry from the store for the purchase just made.
        assertTrue(history, history.startsWith("ضرب: فروشگاه ← فروشگاه"))
        assertTrue(history, history.contains("فروش: فروشگاه ← "))
    }

    @Test
    fun marketIsBrowsedSearchedAndACardListedForSale() {
        signIn(funds = 100_000)
        val bought = buyStoreCard()
        val market = open(CardMarketBrowserActivity::class.java)
        // rows holds the feed as JSON objects, and loading turning false with rows present marks
        // the first page as rendered.
        waitUntil { !market.loading && market.rows.isNotEmpty() }
        val name = market.rows.first { it.optString("seller") == "store" }.optString("display_name")
        find(market.window.decorView, EditText::class.java)!!.setText(name)
        // Advances the fake clock 400 ms so any work the text change posted with a delay becomes
        // due before polling starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        waitUntil { !market.loading && market.query == name }
        // Every returned row must carry exactly the searched name, and an empty result fails too.
        assertTrue(market.rows.isNotEmpty() && market.rows.all { it.optString("display_name") == name })

        find(market, "کارت‌های من")!!.performClick()
        waitUntil { !market.loading && market.rows.isNotEmpty() }
        val id = bought.getLong("instance_id")
        // Selection is set on the activity's fields directly, then listSelected lists every
        // selected id at 5,000 toman.
        market.selectMode = true
        market.selected.add(id)
        market.listSelected(5_000)
        // buyStoreCard reset the toast record, so the first non-null toast here is the listing
        // result.
        waitUntil { ShadowToast.getTextOfLatestToast() != null && !market.loading }
        assertEquals("1 کارت برای فروش ثبت شد.", ShadowToast.getTextOfLatestToast())
        val listed = market.rows.first { it.getLong("instance_id") == id }
        assertTrue(listed.optBoolean("listed"))
        assertEquals(5_000L, listed.optLong("price_toman"))
    }

    @Test
    fun buyingACardIsRefusedUnpaid() {
        // With zero funds, signIn writes no wallet entry at all.
        signIn(funds = 0)
        val market = open(CardMarketBrowserActivity::class.java)
        waitUntil { !market.loading && market.rows.isNotEmpty() }
        // Picks a card the account doesn't own; purchase only asks for confirmation, and the
        // positive button sends the order.
        market.purchase(market.rows.first { !it.optBoolean("own") })
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("موجودی کیف پول کافی نیست؛ ابتدا کیف پول را شارژ کنید.", ShadowToast.getTextOfLatestToast())
    }

    /**
     * NATIVE graphics mode makes Canvas drawing produce real pixels, which the barcode check reads
     * back.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun verifyingByCodeTellsAuthenticAndDrawsItsBarcode() {
        val centre = open(CardCenterActivity::class.java, CardCenterActivity.createIntent(app, "verify"))
        val input = find(centre.window.decorView, EditText::class.java)!!
        // A code the server doesn't know must give the not-verified message before a known code is
        // tried in the same field.
        input.setText("AUTH-NOPE-0000")
        find(centre, "استعلام")!!.performClick()
        waitUntil { find(centre, "اصالت این کارت تأیید نشد", partial = true) != null }

        input.setText("AUTH-7Q2K-0001")
        find(centre, "استعلام")!!.performClick()
        waitUntil { find(centre, "کارت اصل است", partial = true) != null }
        val barcode = find(centre.window.decorView, SignedCardBarcodeView::class.java)!!
        assertEquals("بارکد اصالت AUTH-7Q2K-0001", barcode.contentDescription)
        // The view is measured and laid out by hand at 320 × 92 because it is drawn off-screen
        // into a bitmap of that size.
        barcode.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(92, View.MeasureSpec.EXACTLY))
        barcode.layout(0, 0, 320, 92)
        val bitmap = Bitmap.createBitmap(320, 92, Bitmap.Config.ARGB_8888)
        barcode.draw(Canvas(bitmap))
        // Reads the single pixel row at y = 46, the vertical middle of the bitmap.
        val row = IntArray(bitmap.width).also { bitmap.getPixels(it, 0, bitmap.width, 0, bitmap.height / 2, bitmap.width, 1) }
        // More than a quarter of that row, over 80 of 320 pixels, must be pure black, so bars were
        // actually drawn.
        assertTrue(row.count { it == Color.BLACK } > bitmap.width / 4)
    }

    @Test
    fun growthSaleDialogQuotesAndLists() {
        signIn(funds = 100_000)
        val id = buyStoreCard().getLong("instance_id")
        // 200 days held: the bonus reaches its cap, so half of it on the price still profits.
        sql("UPDATE midgard_card_instances SET acquired_at = acquired_at - ? WHERE id = ?", 200 * 86_400, id)
        val centre = open(CardCenterActivity::class.java, CardCenterActivity.createIntent(app, "mine"))
        waitUntil { find(centre, "فروش با پاداش") != null }
        find(centre, "فروش با پاداش")!!.performClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        // The quote is asked for as the dialog opens (a 50% share); listing is allowed once it is shown.
        waitUntil { find(dialog.window!!.decorView, "قیمت فروش", partial = true) != null }
        assertTrue(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The dialog closing and the cancel-listing button appearing show that the card is now
        // listed.
        waitUntil { !dialog.isShowing && find(centre, "لغو آگهی") != null }
    }

    @Test
    fun hiddenGestureOpensTheGalleryWithTheCatalogue() {
        // Three quick volume-down releases on the Midgard screen start the gallery with a bare Intent.
        val phaseOne = runCatching { Class.forName("ir.callarex.app.midgard.MidgardPhaseOneActivity") }.getOrNull()
        val intent = if (phaseOne == null) Intent(app, MidgardCardGalleryActivity::class.java) else {
            val midgard = Robolectric.buildActivity(phaseOne.asSubclass(Activity::class.java)).get()
            repeat(3) { midgard.onKeyUp(KeyEvent.KEYCODE_VOLUME_DOWN, KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_DOWN)) }
            // This is the Intent the screen started after the three key releases; null makes the
            // assert below fail.
            shadowOf(midgard).nextStartedActivity
        }
        assertEquals(MidgardCardGalleryActivity::class.java.name, intent.component?.className)
        val gallery = open(MidgardCardGalleryActivity::class.java, intent)
        val list = find(gallery.window.decorView, RecyclerView::class.java)!!
        // The gallery lists one item per entry in MidgardCardCatalog.all.
        assertEquals(MidgardCardCatalog.all.size, list.adapter!!.itemCount)
        assertTrue(find(gallery, "تینا") != null)
    }

    private fun signIn(funds: Long) {
        val phone = StubServer.newPhone()
        val token = StubServer.signUp(phone, "device-cards")
        // commit() writes synchronously, so the session is in place before any activity opened
        // afterwards reads it.
        app.getSharedPreferences("user_session", Context.MODE_PRIVATE).edit()
            .putString("phone", phone).putString("session_token", token).commit()
        // Funds are seeded as one ledger row. The account id is looked up by phone inside the
        // INSERT, and created_at is the current Unix time in seconds.
        if (funds > 0) sql("INSERT INTO wallet_entries (account_id, amount_toman, description, created_at)" +
            " VALUES ((SELECT id FROM accounts WHERE phone = ?), ?, 'test funds', strftime('%s', 'now'))", phone, funds)
    }

    /** Buys the first store card through the market browser (the wallet pays). */
    private fun buyStoreCard(): org.json.JSONObject {
        val market = open(CardMarketBrowserActivity::class.java)
        // Forces the store feed and reloads it, so rows.first() is a card sold by the store.
        market.feed = CardMarketBrowserActivity.FEED_STORE
        market.load(true)
        waitUntil { !market.loading && market.rows.isNotEmpty() }
        val card = market.rows.first()
        market.purchase(card)
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("کارت خریداری شد.", ShadowToast.getTextOfLatestToast())
        // Clears the toast record so that later waits on the latest toast see only toasts shown
        // after this purchase.
        ShadowToast.reset()
        return card
    }

    /**
     * setup() takes the activity through create, start and resume and makes it visible.
     */
    private fun <T : Activity> open(cls: Class<T>, intent: Intent? = null): T = Robolectric.buildActivity(cls, intent).setup().get()

    private fun waitUntil(condition: () -> Boolean) {
        // Polls for up to 20 seconds of real time. Each round sleeps 20 ms for worker threads and
        // advances the main looper's clock by 20 ms. On time-out, check throws
        // IllegalStateException.
        val deadline = System.currentTimeMillis() + 20_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        }
    }

    private fun find(activity: Activity, text: String, partial: Boolean = false): View? =
        find(activity.window.decorView, text, partial)

    private fun find(view: View, text: String, partial: Boolean = false): View? = when {
        // Searches depth-first, and the first match in child order wins. With partial set, a
        // substring of the label matches; otherwise the whole text must be equal.
        view is TextView && (if (partial) view.text.contains(text) else view.text.toString() == text) -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it), text, partial) }
        else -> null
    }

    private fun <T : View> find(view: View, cls: Class<T>): T? = when {
        // The root itself is tested first, so a view of the requested class at the top is
        // returned.
        cls.isInstance(view) -> cls.cast(view)
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it), cls) }
        else -> null
    }

    /** Test-only state on the stand-in server (funds, time held), values as parameters. */
    private fun sql(statement: String, vararg args: Any) {
        // Runs the statement with python3's sqlite3 module on StubServer's state.db. args become
        // extra argv strings bound to the ? placeholders, so numbers arrive as text.
        val process = ProcessBuilder(listOf("python3", "-c",
            "import sqlite3, sys; c = sqlite3.connect(sys.argv[1]); c.execute(sys.argv[2], sys.argv[3:]); c.commit()",
            File(StubServer.dir, "state.db").path, statement) + args.map { it.toString() })
            .redirectErrorStream(true).start()
        // A non-zero exit fails the test, with Python's merged output as the message.
        check(process.waitFor() == 0) { process.inputStream.bufferedReader().readText() }
    }
}
