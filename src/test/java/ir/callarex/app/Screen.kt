package ir.callarex.app

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import ir.callarex.app.utils.SessionManager
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Starts app screens as the app does (under the manifest's theme) and waits on them while they talk to the stand-in server. */
object Screen {
    fun <T : Activity> start(cls: Class<T>, intent: Intent = Intent(RuntimeEnvironment.getApplication(), cls)): T =
        Robolectric.buildActivity(cls, intent).setup().get()

    /** Signs up a new account on [deviceId] and stores it as the signed-in session; returns its phone. */
    fun signIn(deviceId: String = "robolectric"): String {
        val app = RuntimeEnvironment.getApplication()
        val phone = StubServer.newPhone()
        val token = StubServer.signUp(phone, deviceId)
        SessionManager.init(app)
        SessionManager.currentPhone = phone
        SessionManager.currentToken = token
        return phone
    }

    fun waitFor(what: String, check: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 20_000
        while (!check()) {
            check(System.currentTimeMillis() < deadline) { "timed out waiting for $what" }
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    fun views(root: View): List<View> = listOf(root) + ((root as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    fun withText(a: Activity, text: String): List<TextView> =
        views(a.window.decorView).filterIsInstance<TextView>().filter { it.isShown && it.text.toString() == text }

    fun has(a: Activity, text: String) = withText(a, text).isNotEmpty()

    /** Waits for the first view showing [text] and clicks it. */
    fun click(a: Activity, text: String, index: Int = 0) {
        waitFor(text) { withText(a, text).size > index }
        withText(a, text)[index].performClick()
    }
}
