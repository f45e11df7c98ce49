/*
 * Holds shared helpers and the bookshelf fragment tests. writeEpub builds a minimal EPUB 3 zip
 * with a generated PNG cover. storedBook writes such a file into the app's storage and inserts a
 * Book for it through the repository. hostFragment puts a fragment into a plain host activity.
 * waitUntil polls a check while it idles the main looper and moves its clock forward. The tests
 * add a book from a picked file or from a URL, list bought books after refreshing purchases, and
 * delete a stored book, checking both the shelf's text and the files on disk.
 */
package ir.callarex.app.bookshelf

import android.app.Activity
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import ir.callarex.app.Application
import ir.callarex.app.AppTestRunner
import ir.callarex.app.R
import ir.callarex.app.Screen
import ir.callarex.app.StubServer
import ir.callarex.app.catalogs.CatalogTestKit
import ir.callarex.app.data.model.Book
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.Duration
import java.util.zip.CRC32
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.readium.r2.shared.util.toUrl
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Writes a small EPUB 3 with the given title and author and a PNG cover. */
fun writeEpub(file: File, title: String, author: String): File {
    // A solid 30×45 bitmap compressed to PNG bytes gives the book a cover that can be extracted.
    val png = ByteArrayOutputStream().also {
        Bitmap.createBitmap(30, 45, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.rgb(46, 125, 50)) }
            .compress(Bitmap.CompressFormat.PNG, 100, it)
    }.toByteArray()
    // The identifier includes the file name, so books written from different files have different
    // ids.
    val opf = """<?xml version="1.0" encoding="utf-8"?><package xmlns="http://www.idpf.org/2007/opf" version="3.0" unique-identifier="uid">
        <metadata xmlns:dc="http://purl.org/dc/elements/1.1/"><dc:identifier id="uid">urn:test:${file.name}</dc:identifier>
        <dc:title>$title</dc:title><dc:creator>$author</dc:creator><dc:language>fa</dc:language></metadata>
        <manifest><item id="cover" href="cover.png" media-type="image/png" properties="cover-image"/>
        <item id="c0" href="c0.xhtml" media-type="application/xhtml+xml"/></manifest><spine><itemref idref="c0"/></spine></package>"""
    ZipOutputStream(file.outputStream()).use { zip ->
        val mimetype = "application/epub+zip".toByteArray()
        // A STORED entry must have its size and CRC set before it is written, or ZipOutputStream
        // throws. EPUB readers also expect this uncompressed mimetype entry to come first.
        zip.putNextEntry(ZipEntry("mimetype").apply {
            method = ZipEntry.STORED; size = mimetype.size.toLong(); crc = CRC32().apply { update(mimetype) }.value
        })
        zip.write(mimetype)
        // These entries use the default compression. container.xml points readers to
        // OEBPS/content.opf.
        mapOf(
            "META-INF/container.xml" to """<?xml version="1.0"?><container version="1.0" xmlns="urn:oasis:names:tc:opendocument:xmlns:container"><rootfiles><rootfile full-path="OEBPS/content.opf" media-type="application/oebps-package+xml"/></rootfiles></container>""".toByteArray(),
            "OEBPS/content.opf" to opf.toByteArray(),
            "OEBPS/c0.xhtml" to """<html xmlns="http://www.w3.org/1999/xhtml"><head><title>$title</title></head><body><p>$title</p></body></html>""".toByteArray(),
            "OEBPS/cover.png" to png,
        ).forEach { (name, bytes) -> zip.putNextEntry(ZipEntry(name)); zip.write(bytes) }
    }
    return file
}

/** Idles the main looper, moving its clock on, until [check] holds. */
fun waitUntil(what: String, check: () -> Boolean) {
    // The limit is 30 seconds of wall-clock time, checked before each poll, so a check that never
    // holds fails the test with its name.
    val deadline = System.currentTimeMillis() + 30_000
    while (!check()) {
        assertTrue("timed out waiting for $what", System.currentTimeMillis() < deadline)
        Thread.sleep(20)
        // idleFor moves the looper clock forward 50 ms on each round, so delayed posts on the main
        // thread run as well as the ones already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
    }
}

/** Hosts [fragment] in a plain activity. */
fun hostFragment(fragment: Fragment): AppCompatActivity {
    return CatalogTestKit.host().also { it.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow() }
}

/** A book already in the library, as the tests' starting point. */
fun storedBook(title: String, author: String): Book {
    val app = RuntimeEnvironment.getApplication() as Application
    // The EPUB is written straight into storageDir, the same folder the import test expects
    // imported copies in.
    val file = writeEpub(File(app.storageDir, "$title.epub"), title, author)
    val book = Book(href = file.toUrl().toString(), title = title, author = author, identifier = "urn:test:$title",
        type = "application/epub+zip", cover = "")
    // insertBook returns the new row id. The Book that is returned carries it, so later code can
    // use the stored id.
    return book.copy(id = runBlocking { app.bookRepository.insertBook(book) })
}

@RunWith(AppTestRunner::class)
class BookshelfFragmentTest {
    private val app get() = RuntimeEnvironment.getApplication() as Application

    private fun shelf() = hostFragment(BookshelfFragment())

    /** Opens the add-book choice and picks the [index]-th source. */
    private fun chooseSource(a: Activity, index: Int) {
        a.findViewById<View>(R.id.bookshelf_addBookFab).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, index, index.toLong())
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun enterUrl(url: String) {
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        Screen.views(dialog.window!!.decorView).filterIsInstance<EditText>().single().setText(url)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun addsAnEpubFromTheDeviceWithTitleAuthorAndCover() {
        val a = shelf()
        waitUntil("the empty shelf") { Screen.has(a, app.getString(R.string.bookshelf_empty_title)) }
        val picked = writeEpub(File(app.cacheDir, "picked.epub"), "باغ نارنج", "مهتاب راد")
        chooseSource(a, 0)
        // Robolectric records the picker intent instead of showing a picker. receiveResult then
        // delivers a file Uri as the picker's answer.
        val request = shadowOf(a).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
        shadowOf(a).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        waitUntil("the imported book") { Screen.has(a, "باغ نارنج") }
        assertTrue(Screen.has(a, "مهتاب راد"))
        val book = runBlocking { app.bookRepository.allBooksOnce() }.single()
        assertTrue("cover stored", File(book.cover).length() > 0)
        // The picked file sits in cacheDir. This checks that the stored href points to a copy in
        // storageDir.
        assertTrue("copied into storage", File(Uri.parse(book.href).path!!).parentFile == app.storageDir.absoluteFile)
    }

    @Test
    fun addsByUrlAndRefusesAnInvalidOne() {
        val a = shelf()
        chooseSource(a, 2)
        // Text that is not a URL is refused, and the error text is shown on the shelf.
        enterUrl("کتاب من")
        assertTrue(Screen.has(a, app.getString(R.string.invalid_url)))
        chooseSource(a, 2)
        enterUrl("https://cdn.example/content/sample-1.epub")
        waitUntil("the web book") { Screen.has(a, "باغ آینه‌ها") }
    }

    @Test
    fun refreshPurchasesListsOwnedBooksAsPlaceholders() {
        val phone = Screen.signIn()
        // The server's database is opened directly to give the account a book. INSERT OR IGNORE
        // keeps an existing row from failing the test.
        SQLiteDatabase.openDatabase(File(StubServer.dir, "state.db").path, null, SQLiteDatabase.OPEN_READWRITE).use {
            it.execSQL("INSERT OR IGNORE INTO owned_books (account_id, book_id, source, acquired_at)" +
                " SELECT id, 2, 'test', 0 FROM accounts WHERE phone = ?", arrayOf(phone))
        }
        val a = shelf()
        a.findViewById<View>(R.id.bookshelf_refreshPurchases).performClick()
        waitUntil("the owned book") { Screen.has(a, "شب‌های کویر") }
        assertTrue(Screen.has(a, "خریداری\u200cشده؛ آماده دریافت"))
        assertTrue(Screen.has(a, "خریدها به‌روز هستند؛ برای دریافت یا مطالعه، جلد را لمس کنید."))
    }

    @Test
    fun deletesABookAfterConfirming() {
        val book = storedBook("کوه سپید", "سارا نیک")
        val a = shelf()
        waitUntil("the stored book") { Screen.has(a, "کوه سپید") }
        var item: View = Screen.withText(a, "کوه سپید").first()
        // The climb goes from the title TextView up to the RecyclerView's direct child, the whole
        // row, and the long press is done on that row.
        while (item.parent !is RecyclerView) item = item.parent as View
        item.performLongClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(Screen.views(dialog.window!!.decorView).any { (it as? TextView)?.text == app.getString(R.string.confirm_delete_book_title) })
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil("the empty shelf") { Screen.has(a, app.getString(R.string.bookshelf_empty_title)) }
        // Deleting must remove the EPUB file from storage as well as removing the book from the
        // shelf.
        assertFalse(File(Uri.parse(book.href).path!!).exists())
    }
}
