/*
 * Drives the reader screen end to end under Robolectric against the stub server. Each test signs
 * in, imports a publication the way a download does, opens it in readerRepository and only then
 * builds a ReaderActivity for it. It then checks what the screen shows or what was stored locally
 * or on the server. The helpers fix the order every test depends on: import yields the local id,
 * open requires a successful repository open before the activity exists, and idle or
 * Screen.waitFor let the main looper finish asynchronous work before any assertion. Page scripts
 * are imitated by calling the WebView's registered JavaScript interface directly.
 */
package ir.callarex.app.reader

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import android.graphics.Color
import android.speech.tts.TextToSpeech
import android.view.ActionMode
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import ir.callarex.app.Application
import ir.callarex.app.AppTestRunner
import ir.callarex.app.R
import ir.callarex.app.Screen
import ir.callarex.app.StubServer
import ir.callarex.app.data.model.Highlight
import ir.callarex.app.outline.NavigationFragment
import ir.callarex.app.ui.WatermarkView
import java.io.File
import java.net.URL
import java.net.URLEncoder
import java.util.Locale
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.readium.r2.navigator.Decoration
import org.readium.r2.navigator.epub.EpubNavigatorFragment
import org.readium.r2.navigator.epub.EpubPreferencesEditor
import org.readium.r2.navigator.util.BaseActionModeCallback
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.util.Try
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowTextToSpeech

@RunWith(AppTestRunner::class)
class ReaderTest {
    /**
     * A getter rather than a stored value, so each access reads the application Robolectric
     * created for the current test.
     */
    private val app get() = RuntimeEnvironment.getApplication() as Application

    /** Adds [file] to the library as a download does and returns its local id. */
    private fun import(file: File): Long = runBlocking {
        // The id comes only from the callback; if importPreparedPublication has not called it by
        // the time the block ends, 0 is returned.
        var id = 0L
        app.bookshelf.importPreparedPublication(file, null, false) { localId, _ -> id = localId }
        id
    }

    /**
     * Copies the stub server's sample EPUB into filesDir, overwriting any earlier copy so each
     * call starts from the unmodified file.
     */
    private fun copyOfSample(): File =
        File(app.filesDir, "book.epub").also { File(StubServer.dir, "content/book-2.epub").copyTo(it, overwrite = true) }

    /** Opens the book as the bookshelf does, then its reader screen. */
    private fun open(bookId: Long): ActivityController<ReaderActivity> {
        // check throws IllegalStateException when the repository cannot open the book, so no
        // activity is built for a book that is not open.
        check(runBlocking { app.readerRepository.open(bookId) } is Try.Success)
        val intent = ReaderActivityContract().createIntent(app, ReaderActivityContract.Arguments(bookId))
        // setup() takes the activity through create, start and resume; idle then runs the tasks
        // those steps posted to the main looper.
        return Robolectric.buildActivity(ReaderActivity::class.java, intent).setup().also { idle() }
    }

    private fun idle() = shadowOf(android.os.Looper.getMainLooper()).idle()

    private fun model(activity: ReaderActivity) = activity.readerFragment.model

    /**
     * The position of the navigator's current locator, where 1 is the first page.
     */
    private fun position(activity: ReaderActivity) = activity.readerFragment.navigator.currentLocator.value.locations.position

    /** The page's WebView and the interface its script reports selections and taps through. */
    private fun page(activity: ReaderActivity): Pair<WebView, EpubNavigatorFragment.PageBridge> {
        // single() fails unless exactly one WebView is in the window, so this expects a single
        // laid-out page.
        val web = Screen.views(activity.window.decorView).filterIsInstance<WebView>().single()
        // Calls on the interface registered under "readium" stand in for the page's own script
        // reporting selections, taps and decorations.
        return web to shadowOf(web).getJavascriptInterface("readium") as EpubNavigatorFragment.PageBridge
    }

    /** The view [id] once the reader's latest popup shows it. */
    private fun inPopup(id: Int): View {
        lateinit var view: View
        // Polls until the latest popup window's content has a shown view with this id, capturing
        // it as a side effect of the check.
        Screen.waitFor("popup") { shadowOf(app).latestPopupWindow?.contentView?.findViewById<View>(id)?.takeIf { it.isShown }?.also { view = it } != null }
        return view
    }

    @Test
    fun readsAnEpubWithPagesOutlineBookmarksSettingsAndWatermark() {
        // signIn returns the phone number, which is compared later with the watermark text.
        val phone = Screen.signIn()
        val id = import(copyOfSample())
        val first = open(id)
        var reader = first.get()
        assertTrue(reader.readerFragment is EpubReaderFragment)
        // A newly imported book opens at its first position.
        assertEquals(1, position(reader))
        // Once the page the book opens at has loaded, its chapter is known and the phone is marked in it.
        Screen.waitFor("the marked page") { ShadowLog.getLogsForTag("WM_TEST").any { it.msg.startsWith("→ injecting into WebView") } }
        assertEquals("فصل یکم", reader.readerFragment.navigator.currentLocator.value.title)

        // Turning the page is saved and the book reopens there.
        (reader.readerFragment as EpubReaderFragment).navigator.goForward()
        // Progression is stored on the book row as Locator JSON; one goForward from position 1
        // must make its locations.position 2.
        Screen.waitFor("saved progression") {
            runBlocking { app.bookRepository.get(id) }?.progression?.let { JSONObject(it).getJSONObject("locations").getInt("position") } == 2
        }

        // Text size and line spacing as the settings sheet sets them.
        val settings = model(reader).settings!!
        (settings.editor as EpubPreferencesEditor).apply {
            // The wait below expects one increment from the default to give a font size of 1.1.
            fontSize.increment()
            lineHeight.set(1.6)
            publisherStyles.set(false)
        }
        // The edited preferences only reach the navigator once committed; the wait then polls the
        // navigator's settings until they show.
        settings.commit()
        Screen.waitFor("applied settings") { (reader.readerFragment as EpubReaderFragment).navigator.settings.value.fontSize == 1.1 }
        // The settings menu item must open the dialog fragment tagged "Settings" in the reader
        // fragment's child fragment manager.
        shadowOf(reader).clickMenuItem(R.id.settings)
        Screen.waitFor("settings sheet") {
            (reader.readerFragment.childFragmentManager.findFragmentByTag("Settings") as? androidx.fragment.app.DialogFragment)?.dialog?.isShowing == true
        }

        // The same page is bookmarked once; a second time says so.
        shadowOf(reader).clickMenuItem(R.id.bookmark)
        Screen.waitFor("bookmark saved") { Screen.has(reader, "نشان ذخیره شد.") }
        // A second bookmark on the same page only shows the duplicate message; the count below
        // confirms that nothing new was stored.
        shadowOf(reader).clickMenuItem(R.id.bookmark)
        Screen.waitFor("already bookmarked") { Screen.has(reader, "این صفحه پیش‌تر نشان شده است.") }
        assertEquals(1, runBlocking { model(reader).bookmarks.first() }.size)

        // The tiled watermark shows the signed-in phone.
        shadowOf(reader).clickMenuItem(R.id.pattern_watermark)
        idle()
        // single() asserts that exactly one WatermarkView is visible after choosing the pattern
        // watermark.
        val watermark = Screen.views(reader.window.decorView).filterIsInstance<WatermarkView>().single { it.visibility == View.VISIBLE }
        assertEquals(phone, watermark.text)

        // Closing the screen closes the book, so it opens again at the saved page and settings.
        first.pause().stop().destroy()
        reader = open(id).get()
        // The new screen restores the position saved earlier, 2, rather than starting at 1.
        assertEquals(2, position(reader))
        val navigator = (reader.readerFragment as EpubReaderFragment).navigator
        // Doubles are compared within 0.001.
        assertEquals(1.1, navigator.settings.value.fontSize, 0.001)
        assertEquals(1.6, navigator.settings.value.lineHeight, 0.001)

        // The table of contents takes the reader to the first chapter and closes.
        shadowOf(reader).clickMenuItem(R.id.toc)
        lateinit var contents: Fragment
        Screen.waitFor("contents") {
            val outline = reader.supportFragmentManager.findFragmentByTag(ReaderActivity.OUTLINE_FRAGMENT_TAG)
            // The outline hosts several child fragments; only a NavigationFragment whose view has
            // been created is used.
            outline?.childFragmentManager?.fragments?.firstOrNull { it is NavigationFragment && it.view != null }?.also { contents = it } != null
        }
        val list = contents.requireView().findViewById<RecyclerView>(R.id.list_view)
        // Row 0 has to be bound by the RecyclerView before its view can be clicked.
        Screen.waitFor("contents rows") { list.findViewHolderForAdapterPosition(0) != null }
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        Screen.waitFor("outline closed") { reader.supportFragmentManager.findFragmentByTag(ReaderActivity.OUTLINE_FRAGMENT_TAG) == null }
        // The first row of the contents leads back to position 1.
        assertEquals(1, position(reader))
    }

    @Test
    fun highlightsAndSharesExcerpts() {
        val phone = Screen.signIn()
        val reader = open(import(copyOfSample())).get()
        val model = model(reader)
        // The title stays null until the page has loaded.
        Screen.waitFor("the loaded page") { reader.readerFragment.navigator.currentLocator.value.title != null }
        // A locator for the current page carrying a chosen text, so the stored highlight and the
        // excerpt both hold that text.
        val locator = reader.readerFragment.navigator.currentLocator.value.copy(text = Locator.Text(highlight = "متنی برای برجسته کردن"))
        // Reads the flow's current value each time it is called, so the waits below see fresh
        // decorations.
        fun decorations() = runBlocking { model.highlightDecorations.first() }

        // An empty note means no note mark, so exactly one decoration is expected.
        model.addHighlight(locator, Highlight.Style.HIGHLIGHT, Color.RED, "")
        Screen.waitFor("highlight") { decorations().size == 1 }
        // The decoration's extras carry the highlight's stored id as a Long; the later calls
        // address the highlight by this id.
        val id = decorations().single().extras["id"] as Long
        runBlocking { model.addOrUpdateTint(id, Highlight.Style.UNDERLINE, Color.GREEN) }
        // Changing the tint replaces the decoration's style, and Underline compares by its colour.
        Screen.waitFor("new tint") { decorations().single().style == Decoration.Style.Underline(Color.GREEN) }
        model.updateHighlightAnnotation(id, "یادداشت")
        // any() is used because a note adds a mark decoration next to the highlight's own.
        Screen.waitFor("note mark") { decorations().any { it.style is DecorationStyleAnnotationMark } }
        model.deleteHighlight(id)
        // Deleting the highlight removes the highlight decoration and its note mark together.
        Screen.waitFor("deleted") { decorations().isEmpty() }

        // An excerpt saved from the reader comes back among the user's excerpts with its place.
        val bookReference = model.publication.metadata.identifier!!
        // The client reports through a callback; the wait polls until it has set the result.
        var saved: ReaderExcerptClient.Result<Long?>? = null
        ReaderExcerptClient.createPrivateExcerpt(app, bookReference, "شب‌های کویر", phone, locator) { saved = it }
        Screen.waitFor("saved excerpt") { saved != null }
        // On failure the assertion shows the client's message.
        assertTrue(saved!!.message, saved!!.success)
        var mine: ReaderExcerptClient.Result<List<ReaderExcerptClient.ReaderExcerpt>>? = null
        ReaderExcerptClient.loadMine(app, bookReference, "شب‌های کویر", phone) { mine = it }
        Screen.waitFor("my excerpts") { mine != null }
        // single() asserts that the user has exactly one excerpt for this book.
        val excerpt = mine!!.value!!.single()
        assertEquals("متنی برای برجسته کردن", excerpt.text)
        assertEquals("فصل یکم", excerpt.chapterTitle)
        // The stored locator JSON must parse back to a locator with the same href.
        assertEquals(locator.href, Locator.fromJSON(JSONObject(excerpt.locatorJson))!!.href)
        // It is private: the book's community does not list it.
        val communityExcerpts = JSONObject(URL("https://reader-service.example/api/book_community.php?action=excerpts&book_id=" +
            URLEncoder.encode(bookReference, "UTF-8")).readText()).getJSONArray("excerpts").toString()
        // The whole list is the failure message, so a leak shows what was listed.
        assertFalse(communityExcerpts, "متنی برای برجسته کردن" in communityExcerpts)

        // The outline's reviews button finds the book's community and opens it on its reviews.
        shadowOf(reader).clickMenuItem(R.id.toc)
        // Clicks the outline's reviews button by its label.
        Screen.click(reader, "نظرهای خوانندگان")
        var community: android.content.Intent? = null
        Screen.waitFor("community screen") { shadowOf(reader).nextStartedActivity?.also { community = it } != null }
        // The community screen must be started with book id "2" and opened on its reviews tab.
        assertEquals("2", community!!.getStringExtra("community_book_id"))
        assertEquals("reviews", community!!.getStringExtra("community_initial_tab"))
    }

    @Test
    fun readingToTheEndSendsBookFinished() {
        val phone = Screen.signIn()
        // The sample with a last chapter of many pages, as a real book has.
        val book = File(app.filesDir, "long.epub")
        ZipFile(copyOfSample()).use { zip ->
            ZipOutputStream(book.outputStream()).use { out ->
                zip.entries().asSequence().forEach { e ->
                    val text = zip.getInputStream(e).readBytes()
                    // A new ZipEntry built from the name alone, so none of the original entry's
                    // recorded sizes is carried over to the changed content.
                    out.putNextEntry(ZipEntry(e.name))
                    out.write(if (e.name.endsWith("c1.xhtml")) String(text).replace("</p>", "</p><p>${"راه ".repeat(1500)}</p>").toByteArray() else text)
                }
            }
        }
        val navigator = (open(import(book)).get().readerFragment as EpubReaderFragment).navigator
        // goForward returns false once there is no next page; idling after each turn lets the next
        // page load before the following turn.
        while (navigator.goForward()) idle()
        Screen.waitFor("book_finished") {
            // Opens the stub server's state database read-only and waits until exactly one
            // book_finished event exists for the signed-in phone's account.
            SQLiteDatabase.openDatabase(File(StubServer.dir, "state.db").path, null, SQLiteDatabase.OPEN_READONLY).use {
                DatabaseUtils.longForQuery(it, "SELECT COUNT(*) FROM game_events WHERE event = 'book_finished'" +
                    " AND account_id = (SELECT id FROM accounts WHERE phone = ?)", arrayOf(phone))
            } == 1L
        }
    }

    @Test
    fun aSelectionInThePageOpensTheReadersMenuAndSavesAHighlight() {
        Screen.signIn()
        val reader = open(import(copyOfSample())).get()
        val (web, page) = page(reader)
        // As on a device: the page reports the selection, then its WebView starts the selection's action mode.
        page.onSelection("پایان راه", 20f, 200f, 120f, 220f)
        // The callback passed here adds no items of its own, so the highlight item checked below
        // must come from the reader's handling of the mode.
        val mode = web.startActionMode(object : BaseActionModeCallback() {
            override fun onCreateActionMode(mode: ActionMode, menu: Menu) = true
            override fun onActionItemClicked(mode: ActionMode, item: MenuItem) = false
        }, ActionMode.TYPE_FLOATING)!!
        assertTrue(mode.menu.findItem(R.id.highlight).isVisible)
        // Choosing highlight opens the colour popup, and picking yellow stores the highlight.
        mode.menu.performIdentifierAction(R.id.highlight, 0)
        inPopup(R.id.yellow).performClick()
        Screen.waitFor("saved highlight") {
            // singleOrNull stays null unless exactly one highlight is stored, so the wait also
            // rules out duplicates.
            runBlocking { model(reader).highlights.first() }.singleOrNull()?.locator?.text?.highlight == "پایان راه"
        }
    }

    @Test
    fun aTapOnAHighlightOrItsNoteMarkOpensItsPopup() {
        Screen.signIn()
        val reader = open(import(copyOfSample())).get()
        val model = model(reader)
        val locator = reader.readerFragment.navigator.currentLocator.value.copy(text = Locator.Text(highlight = "فصل یکم"))
        // A note is given, so the page is expected to draw two decorations: the highlight and its
        // note mark.
        model.addHighlight(locator, Highlight.Style.HIGHLIGHT, Color.YELLOW, "یادداشت")
        // The page draws what the navigator gives it, each by its template, and reports a tap on it.
        val page = page(reader).second
        lateinit var shown: List<JSONObject>
        Screen.waitFor("highlight and note mark in the page") {
            // The bridge returns the drawn decorations as a JSON array string, which is turned
            // into a list of objects.
            JSONArray(page.decorations()).let { a -> List(a.length()) { a.getJSONObject(it) } }.also { shown = it }.size == 2
        }
        // Splits by whether the id ends with "highlight"; single() on each side asserts exactly
        // one highlight and one mark.
        val (highlight, mark) = shown.partition { it.getString("id").endsWith("highlight") }.let { it.first.single() to it.second.single() }
        assertTrue(mark.getString("element").contains("annotation-mark"))
        // A tap on the mark must open the note dialog showing the note's text.
        page.onDecorationTapped(mark.getString("group"), mark.getString("id"), 0f, 40f, 8f, 60f)
        Screen.waitFor("note popup") {
            ShadowDialog.getShownDialogs().any { d -> d.isShowing && d.findViewById<TextView>(R.id.note)?.text?.toString() == "یادداشت" }
        }
        // A tap on the highlight itself opens the edit popup instead.
        page.onDecorationTapped(highlight.getString("group"), highlight.getString("id"), 20f, 40f, 120f, 60f)
        // The edit popup offers to delete the stored highlight.
        inPopup(R.id.del).performClick()
        Screen.waitFor("deleted") { runBlocking { model.highlights.first() }.isEmpty() }
    }

    @Test
    fun showsComicsWithTheirFitModeAndPdfPages() {
        Screen.signIn()
        // The same PNG serves as both comic pages.
        val png = File(StubServer.dir, "content/cover-1.png").readBytes()
        val cbz = File(app.filesDir, "comic.cbz")
        ZipOutputStream(cbz.outputStream()).use { zip ->
            listOf("p1.png", "p2.png").forEach { zip.putNextEntry(ZipEntry(it)); zip.write(png); zip.closeEntry() }
        }
        val comic = open(import(cbz)).get()
        assertTrue(comic.readerFragment is ImageReaderFragment)
        // The fill mode must show the page image cropped to fill, which is ImageView's
        // CENTER_CROP.
        shadowOf(comic).clickMenuItem(R.id.comic_mode_fill)
        idle()
        val page = Screen.views(comic.window.decorView).filterIsInstance<ImageView>().single { it.id == org.readium.r2.navigator.R.id.imageView }
        assertEquals(ImageView.ScaleType.CENTER_CROP, page.scaleType)

        val pdf = File(app.filesDir, "doc.pdf")
        // A hand-written two-page PDF: a catalog, a page tree with Count 2 and two 200 by 200
        // pages.
        pdf.writeText(
            "%PDF-1.4\n1 0 obj << /Type /Catalog /Pages 2 0 R >> endobj\n" +
                "2 0 obj << /Type /Pages /Kids [3 0 R 4 0 R] /Count 2 >> endobj\n" +
                "3 0 obj << /Type /Page /Parent 2 0 R /MediaBox [0 0 200 200] >> endobj\n" +
                "4 0 obj << /Type /Page /Parent 2 0 R /MediaBox [0 0 200 200] >> endobj\n" +
                "trailer << /Root 1 0 R >>\n%%EOF\n"
        )
        val reader = open(import(pdf)).get()
        val fragment = reader.readerFragment as PdfReaderFragment
        // goForward succeeds because a second page exists, and it moves the position from 1 to 2.
        assertTrue(fragment.navigator.goForward())
        assertEquals(2, position(reader))
    }

    /** A device whose speech engine has no data for any language. */
    @Implements(TextToSpeech::class)
    class NoVoiceData : ShadowTextToSpeech() {
        @Implementation
        override fun setLanguage(locale: Locale): Int = TextToSpeech.LANG_MISSING_DATA
    }

    @Test
    @Config(shadows = [NoVoiceData::class])
    fun readAloudWithoutVoiceDataOffersToInstallIt() {
        Screen.signIn()
        val reader = open(import(copyOfSample())).get()
        val install = Intent(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA)
        // Registers an activity for the install-data intent, so that intent resolves to an
        // installer on this device.
        shadowOf(app.packageManager).addResolveInfoForIntent(install, ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "tts"; name = "Installer" } })
        // tts!! asserts that the model offers read-aloud for this book; restarting it asks the
        // shadowed engine for a language.
        runBlocking { model(reader).tts!!.highlightRestart(reader.readerFragment) }
        lateinit var dialog: AlertDialog
        Screen.waitFor("install offer") {
            // Advances the main looper clock 100 ms on every poll so delayed tasks can run.
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100))
            ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>().firstOrNull { d ->
                d.isShowing && Screen.views(d.window!!.decorView).any { it is TextView && it.text.endsWith("نصب شود؟") }
            }?.also { dialog = it } != null
        }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        // Accepting the offer must start an activity with the install-data action.
        assertEquals(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA, shadowOf(app).nextStartedActivity.action)
    }
}
