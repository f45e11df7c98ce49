/*
 * Tests HomeFragment inside the bookshelf test host. A feed that has loaded once must be shown
 * again from its cached copy when a later fragment cannot reach the server. The continue-reading
 * card must open ReaderActivity for the book most recently marked as opened. Both tests poll the
 * screen with waitUntil instead of relying on timing.
 */
package ir.callarex.app.home

import android.view.View
import ir.callarex.app.AppTestRunner
import ir.callarex.app.R
import ir.callarex.app.Screen
import ir.callarex.app.bookshelf.BookshelfReadingHistory
import ir.callarex.app.bookshelf.hostFragment
import ir.callarex.app.bookshelf.storedBook
import ir.callarex.app.bookshelf.waitUntil
import ir.callarex.app.reader.ReaderActivity
import java.net.InetAddress
import java.net.UnknownHostException
import okhttp3.Dns
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(AppTestRunner::class)
class HomeFragmentTest {

    @Test
    fun showsTheFeedAndItsCachedCopyWhenTheServerFails() {
        val a = hostFragment(HomeFragment())
        waitUntil("the feed") { Screen.has(a, "تازه‌های متنی") }
        // The next visit cannot reach the server: its client resolves no host.
        val offline = HomeFragment()
        // Replaces the fragment's lazily built OkHttpClient through reflection on the Kotlin
        // delegate field homeHttpClient$delegate. The new client's DNS lookup always throws
        // UnknownHostException. Renaming the property breaks this line.
        HomeFragment::class.java.getDeclaredField("homeHttpClient\$delegate").apply { isAccessible = true }
            .set(offline, lazyOf(OkHttpClient.Builder().dns(object : Dns {
                override fun lookup(hostname: String): List<InetAddress> = throw UnknownHostException(hostname)
            }).build()))
        // commitNow swaps the fragment synchronously, so the waits below already see the offline
        // instance.
        a.supportFragmentManager.beginTransaction().replace(android.R.id.content, offline).commitNow()
        waitUntil("the saved copy") { Screen.has(a, "ارتباط موقتاً برقرار نشد؛ نسخه ذخیره‌شده نمایش داده می‌شود. برای تازه‌سازی لمس کنید.") }
        waitUntil("the cached sections") { Screen.has(a, "تازه‌های متنی") }
    }

    @Test
    fun continueReadingOpensTheLastBook() {
        // Opening protects a plain EPUB for the signed-in account first.
        Screen.signIn()
        storedBook("دریای آرام", "نسیم پاک")
        val last = storedBook("کوچهٔ باران", "امید روشن")
        // Only the second stored book is marked as opened, so the card must pick it over the
        // first.
        BookshelfReadingHistory(RuntimeEnvironment.getApplication()).markOpened(last.id!!)
        val a = hostFragment(HomeFragment())
        waitUntil("the continue card") { Screen.has(a, "کوچهٔ باران") }
        a.findViewById<View>(R.id.homeContinueButton).performClick()
        // The reader starts asynchronously; peekNextStartedActivity leaves the intent queued for
        // nextStartedActivity below.
        waitUntil("the reader") { shadowOf(a).peekNextStartedActivity() != null }
        val intent = shadowOf(a).nextStartedActivity
        assertEquals(ReaderActivity::class.java.name, intent.component?.className)
        assertEquals(last.id, intent.getLongExtra("bookId", 0))
    }
}
