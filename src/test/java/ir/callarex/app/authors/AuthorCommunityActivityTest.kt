/*
 * Tests the author community screen against the stub server, after Screen.signIn has set up a
 * signed-in account. open builds the intent, turning the given pairs into extras, and starts the
 * activity. The tests cover the channel list, following a channel, the parts of a series and
 * buying a part. fund credits a wallet by writing a row into the server's SQLite state database
 * with a python3 process, since nothing else in the tests adds money. Purchases are judged by the
 * screen's text and by whether the part file the activity writes exists.
 */
package ir.callarex.app.authors

import android.content.Intent
import ir.callarex.app.AppTestRunner
import ir.callarex.app.Screen
import ir.callarex.app.StubServer
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment

@RunWith(AppTestRunner::class)
class AuthorCommunityActivityTest {
    private val app get() = RuntimeEnvironment.getApplication()

    private fun open(vararg extras: Pair<String, Any>): AuthorCommunityActivity {
        val intent = Intent(app, AuthorCommunityActivity::class.java)
        // Long and Boolean values keep their type. Anything else, such as an Int, is put as a
        // String, so the series id must be given as 1L.
        extras.forEach { (k, v) -> if (v is Long) intent.putExtra(k, v) else if (v is Boolean) intent.putExtra(k, v) else intent.putExtra(k, v.toString()) }
        return Screen.start(AuthorCommunityActivity::class.java, intent)
    }

    /** Billing stays unpaid in the stand-in; only a test credits a wallet, straight in the server's ledger. */
    private fun fund(phone: String, toman: Int) {
        // The script reads its arguments in order: the database path, then the amount, then the
        // phone. It inserts one wallet entry for the account with that phone. If no account
        // matches, no row is inserted.
        val sql = "import sqlite3,sys,time; c=sqlite3.connect(sys.argv[1]); c.execute('INSERT INTO wallet_entries (account_id, amount_toman, description, created_at)" +
            " SELECT id, ?, ?, ? FROM accounts WHERE phone = ?', (int(sys.argv[2]), 'test', int(time.time()), sys.argv[3])); c.commit()"
        val p = ProcessBuilder("python3", "-c", sql, File(StubServer.dir, "state.db").path, toman.toString(), phone).inheritIO().start()
        // An exit code of 0 shows the script ran. It doesn't show that a row was inserted.
        assertEquals(0, p.waitFor())
    }

    @Test
    fun communityListsChannels() {
        Screen.signIn()
        val a = open()
        Screen.waitFor("channels") { Screen.has(a, "انجمن نویسندگان") && Screen.has(a, "سارا رحیمی  ·  نویسندهٔ برگزیده") }
    }

    @Test
    fun followThenUnfollowAChannel() {
        Screen.signIn()
        val a = open("ketabestan.author" to "midgard-scribe")
        Screen.click(a, "دنبال کردن")
        Screen.click(a, "لغو دنبال کردن")
        Screen.waitFor("unfollowed") { Screen.has(a, "دنبال کردن") }
    }

    @Test
    fun notebookOfASeriesShowsItsParts() {
        Screen.signIn()
        val a = open("ketabestan.notebook" to true, "ketabestan.series_id" to 1L)
        Screen.waitFor("parts") { Screen.has(a, "پارت ۱: خانهٔ کوچه") && Screen.has(a, "پارت ۲: نامه") }
        // The free part is owned; the paid one is offered for the wallet.
        assertTrue(Screen.has(a, "دریافت و خواندن") && Screen.has(a, "خرید با کیف پول"))
    }

    @Test
    fun buyingAPartIsRefusedWhileUnpaid() {
        Screen.signIn()
        val a = open("ketabestan.author" to "sara-rahimi")
        Screen.click(a, "خرید با کیف پول")
        Screen.waitFor("refusal") { Screen.has(a, "موجودی کیف پول کافی نیست؛ ابتدا کیف پول را شارژ کنید.") }
        // A refused purchase must leave no downloaded file for part 2.
        assertFalse(a.partFile(2).exists())
    }

    @Test
    fun paidPartBecomesOwnedAndDownloads() {
        fund(Screen.signIn(), 5000)
        val a = open("ketabestan.author" to "sara-rahimi")
        Screen.click(a, "خرید با کیف پول")
        Screen.waitFor("download") { a.partFile(2).exists() }
        assertTrue(a.partFile(2).readText().contains("نامه بی‌امضا"))
        // After the purchase, both parts offer the same button, so the label appears twice.
        Screen.waitFor("owned") { Screen.withText(a, "دریافت و خواندن").size == 2 }
    }
}
