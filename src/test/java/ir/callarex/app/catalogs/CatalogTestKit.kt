/*
 * Helpers shared by the catalog tests: loading app classes by name and skipping when they cannot
 * be loaded, fetching and parsing an OPDS 1 feed, hosting a themed AppCompatActivity, advancing
 * the main looper, and finding or tapping views in an activity's tree. tap and clickItem end by
 * advancing the main looper, so posted work has run before the caller asserts.
 */
package ir.callarex.app.catalogs

import android.app.Activity
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import ir.callarex.app.Screen
import java.time.Duration
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assume.assumeTrue
import org.readium.r2.opds.OPDS1Parser
import org.readium.r2.shared.opds.Feed
import org.readium.r2.shared.util.AbsoluteUrl
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Screens of the catalog that join the build at merge are named by string; their tests skip until then. */
object CatalogTestKit {
    /**
     * runCatching turns a failed Class.forName into null; the name is taken relative to the
     * ir.callarex.app package.
     */
    fun cls(name: String): Class<*>? = runCatching { Class.forName("ir.callarex.app.$name") }.getOrNull()

    @Suppress("UNCHECKED_CAST")
    fun <T> need(name: String): Class<T> {
        // A failed assumption makes JUnit skip the test instead of failing it.
        assumeTrue("$name joins the build at merge", cls(name) != null)
        return cls(name) as Class<T>
    }

    /**
     * The request runs synchronously on the calling thread, use closes the response, and either !!
     * throws if the body or the parsed feed is null.
     */
    fun feed(url: String): Feed = OkHttpClient().newCall(Request.Builder().url(url).build()).execute()
        .use { OPDS1Parser.parse(it.body!!.bytes(), AbsoluteUrl(url)!!).feed!! }

    fun host(): AppCompatActivity {
        // The Material theme is set on the application before the activity is built, so Material
        // widgets inflated into it can resolve their attributes.
        RuntimeEnvironment.getApplication().setTheme(com.google.android.material.R.style.Theme_MaterialComponents_DayNight_NoActionBar)
        return Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
    }

    /**
     * idleFor moves the paused main looper's clock forward by ms and runs every task due in that
     * window.
     */
    fun later(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Taps a place of the world map as a finger would, and lets the travel finish. */
    fun tap(map: FantasyWorldMapView, place: FantasyWorldMapView.Destination) {
        val p = map.pointOf(place)
        val t = SystemClock.uptimeMillis()
        // Down and up share the same point and down time, with the up 50 ms later, so the map sees
        // a tap rather than a drag.
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, p.y, 0))
        map.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, p.x, p.y, 0))
        later(1_000)
    }

    /** Clicks the list item (the nearest view that listens) showing [text]. */
    fun clickItem(a: Activity, text: String) {
        Screen.waitFor(text) { Screen.has(a, text) }
        var v: View = Screen.withText(a, text).first()
        // Climbs parents until one has a click listener; if the root is reached first, casting a
        // non-View parent throws.
        while (!v.hasOnClickListeners()) v = v.parent as View
        v.performClick()
        later(100)
    }

    /**
     * first() throws if no FantasyWorldMapView is in the window.
     */
    fun map(a: Activity) = Screen.views(a.window.decorView).filterIsInstance<FantasyWorldMapView>().first()

    /**
     * The cast is unchecked; isShown is true only when the view and all its ancestors are visible
     * and attached.
     */
    fun <V : View> shown(a: Activity, id: Int): V? =
        Screen.views(a.window.decorView).firstOrNull { it.id == id && it.isShown } as V?
}
