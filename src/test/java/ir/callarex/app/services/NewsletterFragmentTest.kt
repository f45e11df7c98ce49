/*
 * Hosts the newsletter screen over server rows inserted for the test. Twelve articles tagged
 * uniquely for this run are inserted; the first page must show the newest and not the oldest,
 * "more" must load the older page, and the download button must start an activity with an https
 * link.
 */
package ir.callarex.app.services

import android.content.Context
import android.view.View
import android.widget.LinearLayout
import ir.callarex.app.AppTestRunner
import ir.callarex.app.R
import ir.callarex.app.profile.ProfileTestKit.allText
import ir.callarex.app.profile.ProfileTestKit.host
import ir.callarex.app.profile.ProfileTestKit.serverSql
import ir.callarex.app.profile.ProfileTestKit.waitUntil
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

// Needs the messaging area's app_messaging.php (newsletter, update_event) on the stand-in server.
@RunWith(AppTestRunner::class)
class NewsletterFragmentTest {
    private val context: Context get() = RuntimeEnvironment.getApplication()

    @Test
    fun listsArticlesPagesOlderOnesAndDownloadsTheRelease() {
        // The tag differs on every run, so articles kept from earlier runs never match.
        val tag = "خبر-" + System.nanoTime()
        // Titles run tag-1. to tag-12.; the trailing dot keeps "tag-1." from matching inside
        // "tag-12.".
        repeat(12) { serverSql("INSERT INTO newsletter_articles (title, body, published_at) VALUES (?, 'متن', 0)", "$tag-${it + 1}.") }
        // OR IGNORE leaves an existing release row with this version code in place.
        serverSql("INSERT OR IGNORE INTO app_releases (version_code, version_name, apk_url, published_at) VALUES (13, '3.3.0', 'https://library.example/app.apk', 0)")
        val root = host(NewsletterFragment())
        val list = root.findViewById<LinearLayout>(R.id.newsletterArticles)
        waitUntil("first page") { allText(list).contains("$tag-12.") }
        // Twelve articles do not fit the first page, so the oldest is left for "more".
        assertFalse(allText(list).contains("$tag-1."))

        root.findViewById<View>(R.id.newsletterMore).performClick()
        waitUntil("older page") { allText(list).contains("$tag-1.") }

        root.findViewById<View>(R.id.newsletterDownload).performClick()
        // The download button hands the release link to another activity instead of fetching it.
        waitUntil("browser") { shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null }
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.dataString!!.startsWith("https://"))
    }
}
