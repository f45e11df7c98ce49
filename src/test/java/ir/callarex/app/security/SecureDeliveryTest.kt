/*
 * Runs protected delivery end to end against StubServer and its state database. Purchased books
 * and audio chapters are granted by writing owned_books directly; downloading them asks for a
 * licence, which the server refuses, and the tests check the refusal text shown and the
 * licence_requests count. Plain EPUBs are protected the way the start-up migration does it, and
 * must open only for the licence's phone before its expiry. Logging out must cancel a download
 * before it sends any licence request.
 */
package ir.callarex.app.security

import android.app.Activity
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.navigation.NavigationView
import ir.callarex.app.Application
import ir.callarex.app.AppTestRunner
import ir.callarex.app.MainActivity
import ir.callarex.app.R
import ir.callarex.app.Screen
import ir.callarex.app.StubServer
import ir.callarex.app.bookshelf.BookshelfFragment
import ir.callarex.app.bookshelf.hostFragment
import ir.callarex.app.bookshelf.storedBook
import ir.callarex.app.bookshelf.waitUntil
import ir.callarex.app.catalogs.CatalogTestKit
import ir.callarex.app.reader.AudioChaptersActivity
import java.io.File
import java.util.zip.ZipFile
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.readium.r2.shared.util.Try
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(AppTestRunner::class)
class SecureDeliveryTest {
    private val app get() = RuntimeEnvironment.getApplication() as Application

    /**
     * Opens the server's state.db directly and read-write; each caller closes it with use.
     */
    private fun state() = SQLiteDatabase.openDatabase(File(StubServer.dir, "state.db").path, null, SQLiteDatabase.OPEN_READWRITE)

    /** Gives [phone] the catalog book [bookId] as a settled purchase would. */
    private fun own(phone: String, bookId: Int) = state().use {
        // INSERT OR IGNORE skips the row instead of failing when it breaks a table constraint, and
        // the SELECT writes nothing when no account has this phone.
        it.execSQL("INSERT OR IGNORE INTO owned_books (account_id, book_id, source, acquired_at)" +
            " SELECT id, ?, 'test', 0 FROM accounts WHERE phone = ?", arrayOf<Any>(bookId, phone))
    }

    private fun licenceRequests(phone: String) = state().use {
        // Counts licence requests made by the account with this phone.
        android.database.DatabaseUtils.longForQuery(it, "SELECT COUNT(*) FROM licence_requests r JOIN accounts a" +
            " ON a.id = r.account_id WHERE a.phone = ?", arrayOf(phone))
    }

    /**
     * The refusal counts only when a shown TextView holds the REFUSED text.
     */
    private fun showsRefusal(a: Activity) =
        Screen.views(a.window.decorView).any { it.isShown && (it as? TextView)?.text?.contains(REFUSED) == true }

    @Test
    fun downloadingAPurchasedBookAsksForALicenceAndShowsTheRefusal() {
        val phone = Screen.signIn()
        own(phone, 1)
        val a = hostFragment(BookshelfFragment())
        // The owned book only appears once the purchases are refreshed from the server.
        a.findViewById<View>(R.id.bookshelf_refreshPurchases).performClick()
        waitUntil("the owned book") { Screen.has(a, "باغ آینه‌ها") }
        var item: View = Screen.withText(a, "باغ آینه‌ها").first()
        // Climbs from the title to the RecyclerView's direct child, the item view that takes the
        // click.
        while (item.parent !is RecyclerView) item = item.parent as View
        item.performClick()
        waitUntil("the refusal") { showsRefusal(a) }
        assertEquals(1L, licenceRequests(phone))
        // After the refusal nothing was added to the library.
        assertTrue(runBlocking { app.bookRepository.allBooksOnce() }.isEmpty())
    }

    /** A plain EPUB in the library, protected as the start-up migration does for every stored book. */
    private fun protectedBook(): Pair<Long, String> {
        val book = storedBook("باغ نارنج", "مهتاب راد")
        // Returns true when it protected the book.
        assertTrue(runBlocking { app.localEpubProtector.protectIfNeeded(book) })
        // Read as ISO-8859-1, any bytes decode, so encrypted chapter text can be searched for
        // "<p>" without a decoding error; the key id comes from the package's metadata JSON.
        val keyId = ZipFile(Uri.parse(book.href).path!!).use { zip ->
            assertFalse("chapter text is encrypted", String(zip.getInputStream(zip.getEntry("OEBPS/c0.xhtml")).readBytes(), Charsets.ISO_8859_1)
                .contains("<p>"))
            JSONObject(zip.getInputStream(zip.getEntry("META-INF/ketabestan.json")).reader().readText()).getString("key_id")
        }
        return book.id!! to keyId
    }

    private fun open(id: Long) = runBlocking { app.readerRepository.open(id) }

    @Test
    fun anImportedPlainEpubIsProtectedAndStillOpens() {
        Screen.signIn()
        val (id, _) = protectedBook()
        assertTrue(open(id) is Try.Success)
        val publication = app.readerRepository[id]!!.publication
        val chapter = runBlocking { publication.get(publication.readingOrder.first())!!.read() }
        // Opening decrypts the chapter back to its plain markup.
        assertTrue(String((chapter as Try.Success).value, Charsets.UTF_8).contains("<p>باغ نارنج</p>"))
    }

    @Test
    fun aPackageOpensOnlyForItsOwnerBeforeItsExpiry() {
        val phone = Screen.signIn()
        val (id, keyId) = protectedBook()
        assertTrue(open(id) is Try.Success)
        app.readerRepository.close(id)
        // The first open leaves the wrapped key in shared preferences under wrapped_key:<keyId>,
        // and the saves below reuse it.
        val wrapped = app.getSharedPreferences("protected_publication_licenses", 0).getString("wrapped_key:$keyId", null)!!
        fun refusal() = (open(id) as Try.Failure).value.message

        // The same wrapped key is saved under another phone, then under the owner with an expiry
        // one second ago, and finally valid again, so only the owner or the expiry differs between
        // the three opens.
        app.deviceKeyManager.saveWrappedLicense(keyId, "09120000001", wrapped, Long.MAX_VALUE, "RSA-OAEP-SHA256-MGF1-SHA1")
        assertTrue(refusal().contains("به حساب فعال تعلق ندارد"))
        app.deviceKeyManager.saveWrappedLicense(keyId, phone, wrapped, System.currentTimeMillis() / 1000 - 1, "RSA-OAEP-SHA256-MGF1-SHA1")
        assertTrue(refusal().contains("اعتبار مجوز آفلاین کتاب تمام شده است"))
        app.deviceKeyManager.saveWrappedLicense(keyId, phone, wrapped, Long.MAX_VALUE, "RSA-OAEP-SHA256-MGF1-SHA1")
        assertTrue(open(id) is Try.Success)
    }

    @Test
    fun theAudioChapterListLoadsAndAChapterDownloadShowsTheRefusal() {
        val phone = Screen.signIn()
        own(phone, 3)
        val a = Screen.start(AudioChaptersActivity::class.java,
            Intent(app, AudioChaptersActivity::class.java).putExtra(AudioChaptersActivity.EXTRA_BOOK_REFERENCE, "3"))
        Screen.waitFor("the chapters") { Screen.has(a, "فصل یکم") && Screen.has(a, "فصل دوم") }
        assertTrue(Screen.has(a, "صدای دریا"))
        // The count line shows none of the two chapters on the device yet.
        assertTrue(Screen.has(a, "0 از 2 فصل روی این دستگاه"))
        Screen.click(a, "دانلود")
        Screen.waitFor("the refusal") { showsRefusal(a) }
        // The same refusal text is also shown as a toast.
        assertEquals(REFUSED, ShadowToast.getTextOfLatestToast())
        assertEquals(1L, licenceRequests(phone))
    }

    @Test
    fun loggingOutCancelsDownloads() {
        val phone = Screen.signIn()
        own(phone, 3)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Started on the main thread, the download runs until it waits on its first background step.
        MainScope().async(start = CoroutineStart.UNDISPATCHED) { app.audioDownloads.download("3", 1, null) }
        val key = AudioDownloadManager.Key("3", 1)
        // Right after the synchronous start, the download is waiting for its licence.
        assertEquals(SecureDownloadState.RequestingLicense, app.audioDownloads.states.value[key])

        main.findViewById<NavigationView>(R.id.nav_drawer).menu.performIdentifierAction(R.id.nav_logout, 0)
        waitUntil("the cancelled download") { app.audioDownloads.states.value[key] == SecureDownloadState.Idle }
        shadowOf(Looper.getMainLooper()).idle()
        // The cancel came before any licence request reached the server.
        assertEquals(0L, licenceRequests(phone))
    }

    companion object {
        /**
         * The refusal text the app shows when the licence server turns a request down.
         */
        const val REFUSED = "کارساز مجوز درخواست را نپذیرفت؛ دریافت امن این اثر اکنون ممکن نیست."
    }
}
