/*
 * Robolectric tests of how the app starts. They cover Splash routing by session state, Main's
 * bottom tabs and drawer, a requested tab and a pending gift, and book import messages. Tests that
 * sign in talk to the local server, which the offline test stops and restarts through its shell
 * scripts. Helpers build Splash or Main and advance the main looper's clock, because the screens
 * work through posted messages and animations.
 */
package ir.callarex.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.navigation.NavController
import androidx.navigation.fragment.NavHostFragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.navigation.NavigationView
import ir.callarex.app.profile.DeviceManagerActivity
import ir.callarex.app.ui.SplashActivity
import ir.callarex.app.utils.SessionManager
import java.io.File
import java.time.Duration
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(AppTestRunner::class)
class StartTest {
    /**
     * The app's own Application class, which exposes the bookshelf and book repository used by the
     * import test.
     */
    private val app get() = RuntimeEnvironment.getApplication() as Application

    /** Runs Splash until its typewriter ends and it routes; returns the screen it started. */
    private fun splashTarget(): String {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // Each check advances 100 ms of looper time so the typewriter and routing can run. The
        // loop ends when Splash finishes, or fails after 20 s of real time.
        Screen.waitFor("Splash to route") {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            splash.isFinishing
        }
        // When the typewriter ends, it shows the app name followed by an ellipsis.
        assertEquals(app.getString(R.string.app_name) + "…", splash.findViewById<android.widget.TextView>(R.id.typeText).text.toString())
        // The intent Splash started names the screen it routed to; a missing component fails the
        // test at the non-null assertion.
        return shadowOf(splash).nextStartedActivity.component!!.className
    }

    // The session must belong to this device for device_check.
    private fun signInHere(): String = Screen.signIn(DeviceManagerActivity.deviceId(app))

    @Test
    fun storedSessionBindsThisDeviceAndOpensMain() {
        signInHere()
        // Each splashTarget call builds a fresh Splash, so the second run sees the device state
        // the first run left on the server.
        assertEquals(MainActivity::class.java.name, splashTarget()) // status "empty" → device_bind
        assertEquals(MainActivity::class.java.name, splashTarget()) // now "ok"
        // Main's release countdown shows the server's campaign, its cover through Picasso.get().
        shown(main(), "بزودی در نشر نمونه")
    }

    @Test
    fun noSessionOpensProfile() {
        // No sign-in happens in this test, so Splash finds no session and routes to the profile
        // screen.
        assertEquals("ir.callarex.app.auth.ProfileActivity", splashTarget())
    }

    @Test
    fun refusedSessionOpensProfile() {
        signInHere()
        // The phone stays, but the token is replaced by one the server refuses.
        SessionManager.currentToken = "expired"
        assertEquals("ir.callarex.app.auth.ProfileActivity", splashTarget())
    }

    @Test
    fun offlineKeepsTheSessionAndOpensMain() {
        signInHere()
        val server = File("stubs/server")
        // The first space-separated field of hosts.stamp is the server address, passed to both
        // scripts as STUB_IP.
        val ip = File(server, "run/hosts.stamp").readText().substringBefore(' ')
        fun run(script: String) = ProcessBuilder("sh", File(server, script).path).apply { environment()["STUB_IP"] = ip }
            .inheritIO().start().waitFor()
        // With the server down Splash cannot reach it. The finally block restarts the server even
        // when an assertion fails, so later tests still have it.
        run("stop.sh")
        try {
            assertEquals(MainActivity::class.java.name, splashTarget())
            // Being offline must not clear the stored token.
            assertTrue(SessionManager.currentToken != null)
        } finally {
            run("start.sh")
        }
    }

    /**
     * Returns the ActivityController rather than the activity, so a test can deliver a new intent
     * to the same Main.
     */
    private fun mainController(intent: Intent = Intent(app, MainActivity::class.java)) =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup()

    private fun main(intent: Intent = Intent(app, MainActivity::class.java)): MainActivity = mainController(intent).get()

    private fun MainActivity.nav(): NavController =
        (supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment).navController

    @Test
    fun tabsLandOnTheirStartDestinations() {
        val main = main()
        // Maps each bottom tab's menu id to the start destination its graph should land on.
        val tabs = mapOf(
            R.id.tab_services to R.id.navigation_services, R.id.tab_profile to R.id.navigation_profile,
            R.id.tab_bookshelf to R.id.navigation_bookshelf, R.id.tab_search to R.id.navigation_catalog_list,
            R.id.tab_home to R.id.navigation_home,
        )
        for ((tab, start) in tabs) {
            main.findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId = tab
            // Idling lets the navigation transaction run before the destination is read.
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(start, main.nav().currentDestination!!.id)
        }
    }

    @Test
    fun drawerItemsOpenTheirScreens() {
        // A session is stored before Main is built, so logout has a phone to clear.
        Screen.signIn()
        val main = main()
        val menu = main.findViewById<NavigationView>(R.id.nav_drawer).menu
        mapOf(
            R.id.nav_wallet to "ir.callarex.app.catalogs.payment.WalletTopUpActivity",
            R.id.nav_authors to "ir.callarex.app.authors.AuthorCommunityActivity",
            R.id.nav_devices to "ir.callarex.app.profile.ShowDeviceActivity",
            R.id.nav_about to "ir.callarex.app.about.AboutActivity",
        ).forEach { (item, screen) ->
            menu.performIdentifierAction(item, 0)
            // nextStartedActivity removes the intent it returns, so each iteration reads the
            // activity its own item started.
            assertEquals(screen, shadowOf(main).nextStartedActivity.component!!.className)
        }
        // The profile item navigates inside Main instead of starting an activity.
        menu.performIdentifierAction(R.id.nav_profile, 0)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(R.id.navigation_profile, main.nav().currentDestination!!.id)
        // Logout clears the stored phone, opens Login and finishes Main.
        menu.performIdentifierAction(R.id.nav_logout, 0)
        assertEquals("ir.callarex.app.auth.LoginActivity", shadowOf(main).nextStartedActivity.component!!.className)
        assertNull(SessionManager.currentPhone)
        assertTrue(main.isFinishing)
    }

    @Test
    fun requestedTabAndPendingGift() {
        // The extra asks Main to open on the services tab instead of home.
        val controller = mainController(Intent(app, MainActivity::class.java).putExtra(MainActivity.EXTRA_OPEN_TAB, R.id.tab_services))
        val main = controller.get()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(R.id.navigation_services, main.nav().currentDestination!!.id)
        // Main removes the extra once it has handled it.
        assertFalse(main.intent.hasExtra(MainActivity.EXTRA_OPEN_TAB))

        Screen.signIn()
        // A 64-character token is stored as a pending gift.
        val token = "ab".repeat(32)
        // commit writes synchronously, so the token is stored before the new intent arrives.
        app.getSharedPreferences("commerce_state", Activity.MODE_PRIVATE).edit().putString("pending_gift", token).commit()
        // A new intent without extras still picks up the pending gift: GiftActivity opens with the
        // gift URI carrying the token, and the stored token is removed.
        controller.newIntent(Intent(app, MainActivity::class.java))
        val gift = shadowOf(main).nextStartedActivity
        assertEquals("ir.callarex.app.commerce.GiftActivity", gift.component!!.className)
        assertEquals(Uri.parse("ketabestan://gift/$token"), gift.data)
        assertNull(app.getSharedPreferences("commerce_state", Activity.MODE_PRIVATE).getString("pending_gift", null))
    }

    /**
     * Builds a minimal EPUB: the mimetype entry, a container that points at content.opf, and a
     * one-chapter package whose title and identifier the import test checks.
     */
    private fun epub(): File = File.createTempFile("book", ".epub").apply {
        ZipOutputStream(outputStream()).use { zip ->
            fun put(name: String, text: String) { zip.putNextEntry(ZipEntry(name)); zip.write(text.toByteArray()); zip.closeEntry() }
            put("mimetype", "application/epub+zip")
            put("META-INF/container.xml", """<container xmlns="urn:oasis:names:tc:opendocument:xmlns:container" version="1.0"><rootfiles><rootfile full-path="OEBPS/content.opf" media-type="application/oebps-package+xml"/></rootfiles></container>""")
            put("OEBPS/content.opf", """<package xmlns="http://www.idpf.org/2007/opf" version="3.0" unique-identifier="id"><metadata xmlns:dc="http://purl.org/dc/elements/1.1/"><dc:identifier id="id">urn:test:start</dc:identifier><dc:title>کتاب آزمایشی</dc:title><dc:creator>نویسنده</dc:creator></metadata><manifest><item id="c1" href="c1.xhtml" media-type="application/xhtml+xml"/></manifest><spine><itemref idref="c1"/></spine></package>""")
            put("OEBPS/c1.xhtml", "<html xmlns=\"http://www.w3.org/1999/xhtml\"><body><p>سلام</p></body></html>")
        }
    }

    /** Snackbars queue and animate, so the clock moves while waiting. */
    private fun shown(a: Activity, text: String) = Screen.waitFor(text) {
        // Each check advances 100 ms of looper time, so queued snackbars get to show.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        Screen.has(a, text)
    }

    @Test
    fun importResultsReachTheMainScreen() {
        val main = main()
        app.bookshelf.importPublicationFromStorage(Uri.fromFile(epub()))
        shown(main, app.getString(R.string.import_publication_success))
        // single fails unless exactly one book was imported.
        val book = runBlocking { app.bookRepository.allBooksOnce() }.single()
        assertEquals("کتاب آزمایشی", book.title)
        assertEquals("urn:test:start", book.identifier)
        assertTrue(book.url.toFile()!!.isFile)

        // A plain text file is rejected with the invalid-publication message, and the book count
        // stays at 1.
        app.bookshelf.importPublicationFromStorage(Uri.fromFile(File.createTempFile("notes", ".txt").apply { writeText("not a book") }))
        shown(main, app.getString(R.string.publication_error_invalid_publication))
        assertEquals(1, runBlocking { app.bookRepository.allBooksOnce() }.size)
    }
}
