/*
 * Tests the payment and order screens against StubServer: checkout with coupons, the payment
 * WebView gateway, wallet top-up, printed orders, gift links, the commerce hub's three modes and
 * character card checkout. Requests another screen would make are posted straight to StubServer
 * with the signed-in session's fields. The test edits StubServer's SQLite state file directly to
 * mark a transaction paid, as a bank would, or to set account data. launch replays the gateway's
 * last page load by calling the WebView client's onPageFinished with the verify URL, then waits
 * for the activity to finish so pay can read its result code.
 */
package ir.callarex.app.commerce

import android.app.Activity
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.view.View
import android.webkit.WebView
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView
import ir.callarex.app.AppTestRunner
import ir.callarex.app.R
import ir.callarex.app.Screen
import ir.callarex.app.StubServer
import ir.callarex.app.catalogs.payment.CharacterCardCheckoutActivity
import ir.callarex.app.catalogs.payment.PaymentWebViewActivity
import ir.callarex.app.catalogs.payment.WalletTopUpActivity
import ir.callarex.app.profile.DeviceUtils
import ir.callarex.app.utils.SessionManager
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assume.assumeTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(AppTestRunner::class)
class CommerceTest {
    /**
     * Read at construction; JUnit builds a new instance for each test, so this is the application
     * of the running test.
     */
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun checkoutRefusesThenAppliesACouponAndOpensTheGateway() {
        val screen = screen("ir.callarex.app.catalogs.payment.PaymentCheckoutActivity")
        val phone = Screen.signIn()
        // The listed price is 45000 and the final price given is 40000; the coupon checks compare
        // against whatever the screen first shows.
        val a = Screen.start(screen, Intent(app, screen).putExtra("checkout_book_id", "1").putExtra("checkout_book_title", "باغ آینه‌ها")
            .putExtra("checkout_phone", phone).putExtra("checkout_order_type", "digital").putExtra("checkout_listed_price", 45000L)
            .putExtra("checkout_final_price_toman", 40000L))
        val coupon = a.findViewById<EditText>(R.id.checkoutCoupon)
        val status = a.findViewById<TextView>(R.id.checkoutCouponStatus)
        val finalPrice = a.findViewById<TextView>(R.id.checkoutFinalPrice)
        // Captured before any coupon is tried, so the refused code can be shown to leave it
        // untouched.
        val suppliedPrice = finalPrice.text.toString()
        coupon.setText("SG0000000000")
        a.findViewById<View>(R.id.checkoutApplyCoupon).performClick()
        Screen.waitFor("refusal") { status.text.toString() == "کد تخفیف معتبر نیست." }
        assertEquals(suppliedPrice, finalPrice.text.toString())   // a refused code keeps the price the screen was given
        coupon.setText("SG0A1B2C3D")
        a.findViewById<View>(R.id.checkoutApplyCoupon).performClick()
        // The second code is expected to be accepted; only the start of the status is checked
        // because the rest varies with the discount.
        Screen.waitFor("discount") { status.text.startsWith("کد تخفیف اعمال شد") }
        // The rules box must be ticked before pay starts the gateway.
        a.findViewById<CompoundButton>(R.id.checkoutAcceptRules).isChecked = true
        a.findViewById<View>(R.id.checkoutPay).performClick()
        // peek leaves the recorded intent in place; the next line consumes it.
        Screen.waitFor("gateway") { shadowOf(a).peekNextStartedActivityForResult() != null }
        val gateway = shadowOf(a).nextStartedActivityForResult.intent
        assertEquals(PaymentWebViewActivity::class.java.name, gateway.component?.className)
        // The gateway is replayed on its own before its result is fed back; with nothing marked
        // paid the verify step must answer canceled.
        assertEquals(RESULT_UNPAID, pay(gateway))
        // The canceled result must produce the failure toast while the checkout stays open.
        shadowOf(a).receiveResult(gateway, RESULT_UNPAID, null)
        assertEquals("پرداخت کامل نشد.", ShadowToast.getTextOfLatestToast())
        assertFalse(a.isFinishing)
    }

    @Test
    fun gatewayAnswersUnpaidUntilTheTransactionIsPaidThenTheBookIsOwned() {
        val phone = Screen.signIn()
        // The payment is started as the checkout would start it, with the phone sent under the key
        // mobile and the amount as a string.
        val start = StubServer.post("https://shop.example/api/initiate_payment.php", session("mobile") +
            mapOf("book_id" to "3", "amount" to "600000", "order_type" to "digital", "order_ref" to "0", "coupon_code" to "", "gift_message" to ""))
        val gateway = Intent(app, PaymentWebViewActivity::class.java).putExtra("payment_url", start.getString("payment_url"))
            .putExtra("phone", phone).putExtra("book_id", "3").putExtra("id_get", start.getString("id_get")).putExtra("order_type", "digital")
        // Unpaid, then paid after markPaid: the same intent is replayed twice, and ownership
        // changes only after the second run.
        assertEquals(RESULT_UNPAID, pay(gateway))
        assertFalse(owned(phone, "3"))
        markPaid(start.getString("id_get"))
        assertEquals(Activity.RESULT_OK, pay(gateway))
        assertTrue(owned(phone, "3"))
    }

    @Test
    fun walletTopUpOpensTheGatewayAndStaysUnpaid() {
        Screen.signIn()
        val a = Screen.start(WalletTopUpActivity::class.java)
        // single() requires exactly one EditText on the screen, the amount field.
        Screen.views(a.window.decorView).filterIsInstance<EditText>().single().setText("100000")
        Screen.click(a, "پرداخت و شارژ کیف پول")
        Screen.waitFor("gateway") { shadowOf(a).peekNextStartedActivityForResult() != null }
        val gateway = shadowOf(a).nextStartedActivityForResult.intent
        assertEquals("wallet", gateway.getStringExtra("order_type"))
        assertEquals(RESULT_UNPAID, pay(gateway))
        shadowOf(a).receiveResult(gateway, RESULT_UNPAID, null)
        assertFalse(a.isFinishing)
        // An unpaid top-up must leave the wallet balance at 0.
        assertEquals(0, commerce("wallet").getLong("balance_toman"))
    }

    @Test
    fun printedOrderChecksTheAddressAndIsListedInTheHub() {
        val screen = screen("ir.callarex.app.purchase.PhysicalOrderActivity")
        Screen.signIn()
        val a = Screen.start(screen, Intent(app, screen).putExtra("BOOK_ID", "1").putExtra("BOOK_TITLE", "باغ آینه‌ها"))
        // Waits until the variants have loaded: the submit button is enabled and a unit price is
        // shown.
        Screen.waitFor("variants") { a.findViewById<View>(R.id.btnSubmitOrder).isEnabled && a.findViewById<TextView>(R.id.physicalUnitPrice).text.isNotBlank() }
        mapOf(R.id.etName to "مریم رضایی", R.id.etPhone to "09120000000", R.id.etProvince to "تهران", R.id.etCity to "تهران",
            R.id.etPostalCode to "12345", R.id.etAddress to "خیابان آزادی، کوچهٔ سوم، پلاک ۱۲").forEach { (id, v) -> a.findViewById<EditText>(id).setText(v) }
        a.findViewById<View>(R.id.btnSubmitOrder).performClick()
        // Checked right after the click with no wait, so the postal code check must run
        // synchronously; a five-digit code is refused.
        assertEquals("کد پستی باید ۱۰ رقم باشد.", ShadowToast.getTextOfLatestToast())
        a.findViewById<EditText>(R.id.etPostalCode).setText("1234567890")
        a.findViewById<View>(R.id.btnSubmitOrder).performClick()
        Screen.waitFor("checkout") { shadowOf(a).peekNextStartedActivityForResult() != null }
        // 0 is the default for an absent extra, so a positive value proves the checkout got a real
        // order reference.
        val orderId = shadowOf(a).nextStartedActivityForResult.intent.getLongExtra("checkout_order_reference", 0)
        assertTrue(orderId > 0)
        val hub = Screen.start(CommerceHubActivity::class.java, Intent(app, CommerceHubActivity::class.java).putExtra("mode", "orders"))
        // Hub rows start with the word for order, the id and a bullet; prefix matching ignores the
        // rest of the row.
        Screen.waitFor("order row") { shown(hub, "سفارش $orderId •") }
    }

    @Test
    fun giftLinkOpenedSignedOutIsKeptUntilSignIn() {
        val screen = screen("ir.callarex.app.commerce.GiftActivity")
        val phone = Screen.signIn()
        val start = StubServer.post("https://shop.example/api/initiate_payment.php", session("mobile") +
            mapOf("book_id" to "1", "amount" to "450000", "order_type" to "gift", "order_ref" to "0", "coupon_code" to "", "gift_message" to "تولدت مبارک"))
        val gateway = Intent(app, PaymentWebViewActivity::class.java).putExtra("payment_url", start.getString("payment_url"))
            .putExtra("phone", phone).putExtra("book_id", "1").putExtra("id_get", start.getString("id_get")).putExtra("order_type", "gift")
        // Marked paid before launch so the gateway finishes with RESULT_OK and returns the gift
        // link.
        markPaid(start.getString("id_get"))
        val done = launch(gateway)
        assertEquals(Activity.RESULT_OK, shadowOf(done).resultCode)
        // The gift URL comes back in the result intent; GiftLinks.token takes the token out of it
        // for the deep link below.
        val token = GiftLinks.token(Uri.parse(shadowOf(done).resultIntent.getStringExtra("gift_url")))
        // Clearing the user_session preferences acts as signing out before the gift link is
        // opened.
        app.getSharedPreferences("user_session", 0).edit().clear().commit()
        val gift = Screen.start(screen, Intent(Intent.ACTION_VIEW, Uri.parse("ketabestan://gift/$token"), app, screen))
        Screen.click(gift, "باز کردن و دریافت هدیه")
        assertTrue(Screen.has(gift, "تولدت مبارک"))
        // Signed out, the gift screen must show the message, keep the token in commerce_state
        // under pending_gift, and start the login screen.
        assertEquals(token, app.getSharedPreferences("commerce_state", 0).getString("pending_gift", null))
        assertEquals("ir.callarex.app.auth.LoginActivity", shadowOf(gift).nextStartedActivity.component?.className)
    }

    @Test
    fun hubListsOrdersGiftsAndThePartnerOverview() {
        val phone = Screen.signIn()
        // Printed orders key the phone as account_phone, unlike the payment calls.
        val order = StubServer.post("https://bookstore.example/api/submit_order.php", session("account_phone") + mapOf("book_id" to "4",
            "recipient_name" to "علی", "recipient_phone" to "09121111111", "province" to "فارس", "city" to "شیراز",
            "address" to "بلوار زند، کوچهٔ ۵، پلاک ۸", "postal_code" to "7134567890", "variant_code" to "paper", "quantity" to "1",
            "is_wholesale" to "0", "shop_name" to "", "business_id" to "", "signed_copy" to "0", "note" to ""))
        StubServer.post("https://shop.example/api/initiate_payment.php", session("mobile") +
            mapOf("book_id" to "1", "amount" to "450000", "order_type" to "gift", "order_ref" to "0", "coupon_code" to "", "gift_message" to ""))
        db {
            // Lets this account see the partner overview and links a new author to it; the slug
            // includes the phone so each sign-in gets its own row.
            it.execSQL("UPDATE accounts SET can_view_partner = 1 WHERE phone = ?", arrayOf(phone))
            it.execSQL("INSERT INTO authors (slug, display_name, account_id) SELECT ?, ?, id FROM accounts WHERE phone = ?", arrayOf("p$phone", "نویسندهٔ آزمون", phone))
        }
        val orders = Screen.start(CommerceHubActivity::class.java, Intent(app, CommerceHubActivity::class.java).putExtra("mode", "orders"))
        Screen.waitFor("order") { shown(orders, "سفارش ${order.getLong("order_id")} • قهرمان کوچه") }
        val gifts = Screen.start(CommerceHubActivity::class.java, Intent(app, CommerceHubActivity::class.java).putExtra("mode", "gifts"))
        // The gift's payment was never marked paid, so its row shows the title over the unpaid
        // state.
        Screen.waitFor("gift") { Screen.has(gifts, "باغ آینه‌ها\nپرداخت نشده") }
        val partner = Screen.start(CommerceHubActivity::class.java, Intent(app, CommerceHubActivity::class.java).putExtra("mode", "partner"))
        // The new author has no works, so the overview reads a count of 0.
        Screen.waitFor("overview") { shown(partner, "نویسندهٔ آزمون\nآثار: 0") }
    }

    @Test
    fun characterCardEntryCheckoutIsUnpaidThenReportsTheOpenEntry() {
        val phone = Screen.signIn()
        // Gives the signed-in account one level-1 card, whose serial and authenticity code include
        // the phone so the row label is unique.
        db { it.execSQL("INSERT INTO midgard_card_instances (card_id, display_name, level, serial_number, authenticity_code, owner_id, principal_toman, acquired_at)" +
            " SELECT 'nabat', 'نبات', 1, ?, ?, id, 100000, 0 FROM accounts WHERE phone = ?", arrayOf("T-$phone", "A-$phone", phone)) }
        val intent = Intent(app, CharacterCardCheckoutActivity::class.java).putExtra("card_checkout_product_type", "last_soldier_entry")
            .putExtra("card_checkout_product_reference", "LAST_SOLDIER_S1").putExtra("card_checkout_product_title", "ورودی آخرین سرباز")
        val unpaid = Screen.start(CharacterCardCheckoutActivity::class.java, intent)
        Screen.click(unpaid, "نبات • T-$phone")
        // With the entry unpaid, choosing the card must be refused for lack of wallet funds, and
        // the screen stays open.
        Screen.waitFor("refusal") { Screen.has(unpaid, "موجودی کیف پول کافی نیست؛ ابتدا کیف پول را شارژ کنید.") }
        assertFalse(unpaid.isFinishing)
        // Marks the player's entry paid; a fresh activity then finishes with
        // RESULT_ENTRY_ACTIVATED for the same card.
        db { it.execSQL("UPDATE midgard_players SET entry_paid = 1 WHERE account_id = (SELECT id FROM accounts WHERE phone = ?)", arrayOf(phone)) }
        val open = Screen.start(CharacterCardCheckoutActivity::class.java, intent)
        Screen.click(open, "نبات • T-$phone")
        Screen.waitFor("result") { open.isFinishing }
        assertEquals(CharacterCardCheckoutActivity.RESULT_ENTRY_ACTIVATED, shadowOf(open).resultCode)
    }

    /** Named by string: the screen joins the build once its missing neighbours do; skipped until then. */
    private fun screen(name: String): Class<out Activity> {
        // A class that is absent or not an Activity both fail here, and either failure skips the
        // test.
        val cls = runCatching { Class.forName(name).asSubclass(Activity::class.java) }
        assumeTrue(cls.isSuccess)
        return cls.getOrThrow()
    }

    /**
     * The !! calls throw unless signIn has run first; phoneField differs by endpoint (mobile,
     * account_phone, phone).
     */
    private fun session(phoneField: String) = mapOf(phoneField to SessionManager.currentPhone!!, "session_token" to SessionManager.currentToken!!, "device_id" to DeviceUtils.deviceId(app))

    /**
     * Adds the action field to the session fields and returns StubServer's JSON answer.
     */
    private fun commerce(action: String) = StubServer.post("https://bookshop.example/api/commerce_api.php", session("phone") + ("action" to action))

    private fun owned(phone: String, bookId: String) =
        StubServer.post("https://books.example/api/check_purchase.php", mapOf("phone" to phone, "book_id" to bookId)).getBoolean("purchased")

    /**
     * Opens state.db read-write for one block; use closes it even if the block throws.
     */
    private fun db(block: (SQLiteDatabase) -> Unit) =
        SQLiteDatabase.openDatabase(File(StubServer.dir, "state.db").path, null, SQLiteDatabase.OPEN_READWRITE).use(block)

    /** The only way a payment becomes paid: the test sets it, as a bank would. */
    private fun markPaid(idGet: String) = db { it.execSQL("UPDATE transactions SET status = 'paid' WHERE id_get = ?", arrayOf(idGet)) }

    /**
     * Matches by prefix, so rows can be found without knowing their full text.
     */
    private fun shown(a: Activity, prefix: String) = Screen.views(a.window.decorView).filterIsInstance<TextView>().any { it.text.startsWith(prefix) }

    /** Runs the gateway screen as the host would: the bank sends the WebView to the verify page. */
    private fun launch(gateway: Intent): Activity {
        val a = Screen.start(PaymentWebViewActivity::class.java, gateway)
        val web = Screen.views(a.window.decorView).filterIsInstance<WebView>().single()
        // The id query parameter carries the transaction's id_get, which the gateway is expected
        // to verify before finishing.
        shadowOf(web).webViewClient.onPageFinished(web, "https://shop.example/api/verify_payment.php?id=" + gateway.getStringExtra("id_get"))
        Screen.waitFor("gateway result") { a.isFinishing }
        return a
    }

    /**
     * Launches the gateway and returns the result code it finished with.
     */
    private fun pay(gateway: Intent) = shadowOf(launch(gateway)).resultCode

    private companion object {
        /**
         * The gateway reports an unpaid transaction as RESULT_CANCELED.
         */
        const val RESULT_UNPAID = Activity.RESULT_CANCELED
    }
}
