package ir.callarex.app.services

import android.content.Context
import android.os.Looper
import android.view.View
import android.widget.LinearLayout
import androidx.navigation.createGraph
import androidx.navigation.fragment.NavHostFragment
import androidx.navigation.fragment.fragment
import ir.callarex.app.AppTestRunner
import ir.callarex.app.R
import ir.callarex.app.profile.ProfileTestKit.allText
import ir.callarex.app.profile.ProfileTestKit.button
import ir.callarex.app.profile.ProfileTestKit.host
import ir.callarex.app.profile.ProfileTestKit.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(AppTestRunner::class)
class ServicesTabTest {
    private val context: Context get() = RuntimeEnvironment.getApplication()

    @Test
    fun cardsOpenTheirScreens() {
        // The tab's navigation graph comes with the main screen; the same destination ids here.
        val host = NavHostFragment()
        // The host is attached first so its navController exists before a graph is set on it.
        host(host)
        // Only the services start screen and two of its targets, under the same ids the real tab
        // graph uses.
        host.navController.graph = host.navController.createGraph(R.id.tab_services, R.id.navigation_services) {
            fragment<ServicesFragment>(R.id.navigation_services)
            fragment<RulesFragment>(R.id.navigation_rules)
            fragment<EventsFragment>(R.id.navigation_events)
        }
        // Idling creates the start fragment, so its view can take the click.
        shadowOf(Looper.getMainLooper()).idle()
        host.requireView().findViewById<View>(R.id.serviceRules).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The rules card navigated to the rules destination.
        assertEquals(R.id.navigation_rules, host.navController.currentDestination?.id)
    }

    @Test
    fun eventsAreListedAndJoinOpensTheLink() {
        val list = host(EventsFragment()).findViewById<LinearLayout>(R.id.eventsContainer)
        waitUntil("events") { allText(list).contains("هفتهٔ کتاب‌خوانی") }
        // Picks the join button that sits with this event's title.
        button(list, context.getString(R.string.events_join), "هفتهٔ کتاب‌خوانی").performClick()
        // Joining starts an activity with the event's link rather than joining in the app.
        assertEquals("https://library.example/events/reading-week", shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.dataString)
    }

    @Test
    fun rulesAreShown() {
        assertTrue(allText(host(RulesFragment())).contains(context.getString(R.string.rules_copyright_body)))
    }
}
