/*
 * Drives the catalog through the main activity: openCity signs in, switches to the search tab,
 * taps the world map's city and waits for the feed heading, then hands back the activity and its
 * NavController. The tests go on to check feed navigation and search filtering, the publication
 * detail's price, sample import and share flow, and the author works screen. The main activity and
 * both catalog fragments are loaded by name, and openCity also assumes the application class is
 * the app's own, so any miss skips the test. The 3000dp tall screen qualifier lets more feed rows
 * be laid out, and so found by text, at once.
 */
package ir.callarex.app.catalogs

import android.animation.ValueAnimator
import android.app.Activity
import android.content.Intent
import android.widget.AutoCompleteTextView
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.navigation.NavController
import androidx.navigation.Navigation
import ir.callarex.app.AppTestRunner
import ir.callarex.app.R
import ir.callarex.app.Screen
import ir.callarex.app.catalogs.CatalogTestKit.later
import ir.callarex.app.catalogs.CatalogTestKit.map
import ir.callarex.app.catalogs.CatalogTestKit.need
import ir.callarex.app.catalogs.CatalogTestKit.shown
import ir.callarex.app.catalogs.CatalogTestKit.tap
import ir.callarex.app.data.model.Catalog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assume.assumeTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The catalog as the app reaches it: the main screen's search tab, its world map, then the city's
 * feed.
 */
@Config(qualifiers = "w411dp-h3000dp")
@RunWith(AppTestRunner::class)
class CatalogScreensTest {
    private val app get() = RuntimeEnvironment.getApplication()

    private fun openCity(): Pair<Activity, NavController> {
        val main = need<Activity>("MainActivity")
        // These two lookups only serve to skip the test when a fragment class cannot be loaded;
        // the results are unused.
        need<Any>("catalogs.CatalogFragment")
        need<Any>("catalogs.CatalogFeedListFragment")
        // Later code casts app to ir.callarex.app.Application to reach bookRepository, so any
        // other application class skips the test instead.
        assumeTrue(app.javaClass.name == "ir.callarex.app.Application")
        Screen.signIn()
        // Shelves scroll on every frame while animators run; Robolectric's frames never end then.
        ValueAnimator::class.java.getMethod("setDurationScale", Float::class.javaPrimitiveType).invoke(null, 0f)
        val activity = Screen.start(main)
        // main is a Class<Activity>, so openMainTab can only be reached by reflection.
        main.getMethod("openMainTab", Int::class.javaPrimitiveType).invoke(activity, R.id.tab_search)
        later(100)
        // Looked up after the tab is opened and the looper has run, since the nav host lives in
        // the search tab's layout.
        val nav = Navigation.findNavController(activity, R.id.nav_host_fragment)
        tap(map(activity), FantasyWorldMapView.Destination.KETABESTAN_CITY)
        // The feed's heading text is the signal that the city's feed has loaded.
        Screen.waitFor("the city's feed") { Screen.has(activity, "تازه‌ترین‌ها") }
        return activity to nav
    }

    @Test
    fun feedShowsGroupsAndNavigationAndFiltersBySearch() {
        val (activity, nav) = openCity()
        // The city opens on text books: its shelves hold no comic.
        Screen.waitFor("the server's shelf") { Screen.has(activity, "تازه‌ها") && Screen.has(activity, "باغ آینه‌ها") }
        assertTrue(Screen.withText(activity, "قهرمان کوچه").isEmpty())
        // A navigation entry opens its feed in the same screen, as a "see all" grid.
        Screen.click(activity, "شنیدنی‌ها")
        later(100)
        // The navigation entry's arguments must name the listen shelf's feed and set the grid flag
        // section_grid_r29.
        val args = nav.currentBackStackEntry!!.arguments!!
        assertEquals("https://catalog.example/api/showcase_catalog.php?shelf=listen", args.getParcelable<Catalog>("catalogFeed")!!.href)
        assertTrue(args.getBoolean("section_grid_r29"))
        // Popping returns to the city's feed, which must show its heading again before the search
        // runs.
        nav.popBackStack()
        Screen.waitFor("the feed again") { Screen.has(activity, "تازه‌ترین‌ها") }
        shown<AutoCompleteTextView>(activity, R.id.catalogSearchInput)!!.setText("آینه")
        later(300)
        // The result count text starts with the number of matches, so "1 " means exactly one title
        // survives the filter; the next two lines check which one.
        Screen.waitFor("one result") { shown<TextView>(activity, R.id.catalogResultCount)?.text?.startsWith("1 ") == true }
        assertTrue(Screen.has(activity, "باغ آینه‌ها"))
        assertTrue(Screen.withText(activity, "شب‌های کویر").isEmpty())
    }

    @Test
    fun detailShowsPriceAndSaleStateAndShares() {
        val (activity, nav) = openCity()
        shown<AutoCompleteTextView>(activity, R.id.catalogSearchInput)!!.setText("آینه")
        later(300)
        // clickItem climbs from the title to its nearest clickable ancestor, which opens the
        // publication detail.
        CatalogTestKit.clickItem(activity, "باغ آینه‌ها")
        assertEquals(R.id.navigation_publication_detail, nav.currentDestination?.id)
        // The buy-digital label appears only once the sale state has loaded.
        Screen.waitFor("the sale state") { Screen.has(activity, app.getString(R.string.publication_buy_digital)) }
        assertTrue(shown<TextView>(activity, R.id.catalogDetailPriceText)!!.text.contains("تومان"))
        assertTrue(Screen.has(activity, "داستان دختری که در باغی قدیمی آینه‌ای می‌یابد که گذشته را نشان می‌دهد."))
        // The sample lands on the shelf.
        shown<android.view.View>(activity, R.id.sampleButton)!!.performClick()
        Screen.waitFor("the sample on the shelf") { Screen.has(activity, app.getString(R.string.import_publication_success)) }
        // Reads the repository directly to prove the sample import stored a book with this title;
        // the cast is safe only because openCity assumed the application class.
        assertTrue(kotlinx.coroutines.runBlocking { (app as ir.callarex.app.Application).bookRepository.allBooksOnce() }.any { it.title == "باغ آینه‌ها" })
        shown<android.view.View>(activity, R.id.sharePublicationButton)!!.performClick()
        later(100)
        // Sharing first shows a list dialog of share forms; the first item is the text-and-link
        // one.
        val choice = org.robolectric.shadows.ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        assertEquals("متن معرفی و لینک", choice.listView.adapter.getItem(0))
        choice.listView.performItemClick(null, 0, 0)
        // The started activity is a chooser whose EXTRA_INTENT wraps the actual share intent
        // carrying the text.
        val chooser = shadowOf(app).nextStartedActivity
        val text = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(text.contains("https://books.example/api/share_book.php?book_id=1"))
    }

    @Test
    fun creatorWorksListsTheAuthorsBooksAndChannel() {
        val (activity, nav) = openCity()
        // The creator works screen is reached directly through the catalog's action, with the
        // author's name as its only argument.
        nav.navigate(R.id.action_navigation_catalog_to_creator_works, bundleOf("author" to "مریم نمونه"))
        later(100)
        // Her text books in this feed: باغ آینه‌ها and سفر به ستاره‌ها; the channel comes for a signed-in reader.
        Screen.waitFor("her channel") { shown<TextView>(activity, R.id.creatorFollowersCount) != null }
        assertTrue(Screen.has(activity, "باغ آینه‌ها") && Screen.has(activity, "سفر به ستاره‌ها"))
        CatalogTestKit.clickItem(activity, "باغ آینه‌ها")
        assertEquals(R.id.navigation_publication_detail, nav.currentDestination?.id)
    }
}
