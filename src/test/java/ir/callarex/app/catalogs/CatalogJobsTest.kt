/*
 * Robolectric tests that drive catalog pieces on their own hosts: world-map taps that either start
 * other activities or navigate to the catalog, the coming-soon badge on publication rows, the
 * release countdown header, and review posting on the book community screen. Each test builds its
 * own activity through CatalogTestKit.host or Screen.start. It then advances the main looper with
 * later or polls with Screen.waitFor until the asynchronous view state appears. Tests that look a
 * class up through need are skipped, not failed, when that class cannot be loaded.
 */
package ir.callarex.app.catalogs

import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RatingBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.navigation.NavController
import androidx.navigation.createGraph
import androidx.navigation.fragment.FragmentNavigatorDestinationBuilder
import androidx.navigation.fragment.NavHostFragment
import androidx.navigation.fragment.fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import ir.callarex.app.AppTestRunner
import ir.callarex.app.R
import ir.callarex.app.Screen
import ir.callarex.app.catalogs.CatalogTestKit.feed
import ir.callarex.app.catalogs.CatalogTestKit.host
import ir.callarex.app.catalogs.CatalogTestKit.map
import ir.callarex.app.catalogs.CatalogTestKit.need
import ir.callarex.app.catalogs.CatalogTestKit.shown
import ir.callarex.app.catalogs.CatalogTestKit.tap
import ir.callarex.app.data.model.Catalog
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(AppTestRunner::class)
class CatalogJobsTest {
    /**
     * A getter, so every access reads the application Robolectric created for the running test.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun worldMapOpensEachPlace() {
        // Loaded by name so that the test is skipped if Class.forName fails; its Kotlin class
        // becomes the graph's start destination below.
        val list = need<Fragment>("catalogs.CatalogFeedListFragment")
        val activity = host()
        val navHost = NavHostFragment()
        // commitNow attaches the NavHostFragment synchronously, which is what makes navController
        // usable on the next line.
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, navHost).commitNow()
        val nav: NavController = navHost.navController
        // The graph holds only the list fragment and a bare Fragment for the catalog destination,
        // joined by one action, so the final assertion can only pass if the city tap navigates
        // through that action.
        nav.graph = nav.createGraph(R.id.tab_search, R.id.navigation_catalog_list) {
            destination(FragmentNavigatorDestinationBuilder(provider.getNavigator(androidx.navigation.fragment.FragmentNavigator::class.java), R.id.navigation_catalog_list, list.kotlin).apply {
                action(R.id.action_navigation_catalog_list_to_navigation_catalog) { destinationId = R.id.navigation_catalog }
            })
            fragment<Fragment>(R.id.navigation_catalog)
        }
        // Runs 100 ms of main-looper work so the start destination's view, map included, is in the
        // window before map(activity) searches the view tree.
        CatalogTestKit.later(100)
        // The application shadow records started activities; each nextStartedActivity call removes
        // and returns the oldest, so every check below consumes the intent started by the tap just
        // before it.
        val started = shadowOf(app)
        // map(activity) is searched again before each tap rather than kept, and tap itself idles a
        // second so the travel finishes before the intent is read.
        tap(map(activity), FantasyWorldMapView.Destination.LOST_SONGS)
        assertEquals("ir.callarex.app.podcasts.PodcastActivity", started.nextStartedActivity.component!!.className)
        tap(map(activity), FantasyWorldMapView.Destination.WRITERS_CITADEL)
        val authors = started.nextStartedActivity
        assertEquals("ir.callarex.app.authors.AuthorCommunityActivity", authors.component!!.className)
        // The citadel opens the author community with the notebook flag set; false is the default
        // read back when the extra is absent.
        assertTrue(authors.getBooleanExtra("ketabestan.notebook", false))
        tap(map(activity), FantasyWorldMapView.Destination.FORBIDDEN_RUINS)
        assertEquals("ir.callarex.app.midgard.MidgardPhaseOneActivity", started.nextStartedActivity.component!!.className)
        // The city is the one place tested that stays inside the app: it navigates instead of
        // starting an activity.
        tap(map(activity), FantasyWorldMapView.Destination.KETABESTAN_CITY)
        assertEquals(R.id.navigation_catalog, nav.currentDestination?.id)
        // The destination's arguments carry the feed as a parcelable Catalog and the format the
        // city opens on.
        val args = nav.currentBackStackEntry!!.arguments!!
        assertEquals("https://catalog.example/api/catalog.xml", (args.getParcelable<Catalog>("catalogFeed"))!!.href)
        assertEquals("text", args.getString("initialFormat"))
    }

    @Test
    fun comingSoonBadgeShowsForAPrelaunchBook() {
        // Book 6 is released next week (prelaunch.php); book 1 is out.
        val books = feed("https://books.example/api/catalog.xml").publications.filter { it.metadata.identifier in setOf("1", "6") }
        val activity = host()
        val list = RecyclerView(activity).apply { layoutManager = LinearLayoutManager(activity) }
        activity.setContentView(list)
        // The click callback is a no-op; only binding matters here.
        list.adapter = PublicationAdapter { }.apply { submitList(books) }
        // Rows are told apart by the badge's tag, which the adapter is expected to set to the
        // publication identifier; firstOrNull gives null until that row is bound.
        fun badge(id: String) = Screen.views(list).firstOrNull { it.id == R.id.comingSoonBadge && it.tag == id }
        Screen.waitFor("the coming-soon badge") { badge("6")?.visibility == View.VISIBLE }
        // Book 1's badge must exist and be GONE; if its row were never bound the !! would fail the
        // test.
        assertEquals(View.GONE, badge("1")!!.visibility)
    }

    @Test
    fun releaseCountdownShowsAndOpensItsBook() {
        val activity = host()
        val root = LinearLayout(activity)
        activity.setContentView(root)
        var opened: JSONObject? = null
        // The header is a lifecycle observer, so adding it to an already resumed activity delivers
        // the start events at once; the lambda keeps the JSON object the header hands back when
        // clicked.
        activity.lifecycle.addObserver(ReleaseCountdownHeader(root) { opened = it })
        Screen.waitFor("the countdown") { Screen.withText(activity, "سفر به ستاره‌ها").isNotEmpty() }
        // About a week to go: the day box reads ۰۶ or ۰۷.
        assertTrue(Screen.views(root).filterIsInstance<TextView>().any { it.text == "۰۶" || it.text == "۰۷" })
        // A click on the header's first child must pass on the countdown's book, whose app_id is
        // then checked.
        root.getChildAt(0).performClick()
        assertEquals("6", opened!!.optString("app_id"))
        // MainActivity opens that id in the catalog; the book's own feed holds it.
        assertEquals(listOf("6"), feed("https://books.example/api/book_catalog.php?book_id=6").publications.map { it.metadata.identifier })
    }

    @Test
    fun bookCommunityRefusesAnEmptyReviewAndPostsARating() {
        val community = need<android.app.Activity>("catalogs.community.BookCommunityActivity")
        // signIn returns the signed-in phone, which is reused to make the posted review text
        // unique.
        val phone = Screen.signIn()
        val activity = Screen.start(community, Intent(app, community)
            .putExtra("community_book_id", "2").putExtra("community_book_title", "شب‌های کویر"))
        val reviews = activity.findViewById<LinearLayout>(R.id.reviewsContainer)
        // Either outcome of loading counts: at least one review row, or the empty-list message.
        Screen.waitFor("the reviews") { reviews.childCount > 0 || Screen.has(activity, app.getString(R.string.community_no_reviews)) }
        val status = activity.findViewById<TextView>(R.id.communityPostStatus)
        // Submitting with neither text nor rating must be refused locally with the status message
        // below.
        activity.findViewById<View>(R.id.submitReviewButton).performClick()
        assertEquals("متن نظر را بنویسید یا از یک تا پنج ستاره انتخاب کنید.", status.text.toString())
        activity.findViewById<RatingBar>(R.id.reviewRatingBar).rating = 4f
        // The phone makes the text unique, so the wait below only matches the row for this review.
        val text = "شعرهایی آرام برای شب‌های بی‌خوابی؛ $phone"
        activity.findViewById<EditText>(R.id.reviewTextInput).setText(text)
        activity.findViewById<View>(R.id.submitReviewButton).performClick()
        // Polls until a reviewText view with exactly this text is listed, then the status must
        // read as accepted.
        Screen.waitFor("the review listed") { Screen.views(reviews).any { it.id == R.id.reviewText && (it as TextView).text == text } }
        assertEquals("نظر شما ثبت شد.", status.text.toString())
    }
}
