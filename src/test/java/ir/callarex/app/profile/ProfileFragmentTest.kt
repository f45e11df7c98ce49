/*
 * Hosts ProfileFragment in a plain activity through ProfileTestKit.host and checks the profile tab
 * in three cases: a guest, a signed-in account, and navigation from the tab's rows. text() reads a
 * TextView by id. The signed-in test waits for the access fetch that runs on resume before it
 * checks which sections stay hidden.
 */
package ir.callarex.app.profile

import android.content.Context
import android.view.View
import android.widget.TextView
import ir.callarex.app.AppTestRunner
import ir.callarex.app.R
import ir.callarex.app.profile.ProfileTestKit.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(AppTestRunner::class)
class ProfileFragmentTest {
    private val context: Context get() = RuntimeEnvironment.getApplication()

    /**
     * Each call hosts a fresh fragment in a new activity.
     */
    private fun showTab(): View = ProfileTestKit.host(ProfileFragment())

    private fun text(root: View, id: Int) = root.findViewById<TextView>(id).text.toString()

    @Test
    fun guestSeesPlaceholders() {
        val root = showTab()
        assertEquals(context.getString(R.string.profile_guest_name), text(root, R.id.profileName))
        assertEquals(context.getString(R.string.profile_phone_missing), text(root, R.id.profilePhone))
        // Any state other than VISIBLE passes, whether gone or invisible.
        assertFalse(root.findViewById<View>(R.id.profileAdminSection).visibility == View.VISIBLE)
    }

    @Test
    fun signedInAccountIsShownAndItsAccessFetched() {
        val (phone, _) = ProfileTestKit.signIn(context, name = "سارا")
        val prefs = context.getSharedPreferences("user_session", 0)
        val root = showTab()
        assertEquals("سارا", text(root, R.id.profileName))
        assertEquals(phone, text(root, R.id.profilePhone))
        // The avatar shows the first character of the name.
        assertEquals("س", text(root, R.id.profileAvatar))
        // onResume asks profile_access.php and stores the account's access for this phone.
        waitUntil("profile access") { prefs.getString("profile_access_phone", null) == phone }
        assertFalse(root.findViewById<View>(R.id.profileAccessStatus).visibility == View.VISIBLE)
        assertFalse(root.findViewById<View>(R.id.profilePartnerSection).visibility == View.VISIBLE)
    }

    @Test
    fun rowsOpenTheirAccountHubSections() {
        showTab().findViewById<View>(R.id.profileWallet).performClick()
        val started = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(AccountHubActivity::class.java.name, started.component?.className)
        // The row passes its section through EXTRA_SECTION.
        assertEquals("wallet", started.getStringExtra(AccountHubActivity.EXTRA_SECTION))
    }
}
