package ir.callarex.app.profile

import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import java.io.File
import ir.callarex.app.StubServer
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Session set-up and view-tree look-ups shared by the profile and services tests. */
object ProfileTestKit {
    /** Signs a new phone up on the stand-in server and stores the session as the login screens do. */
    fun signIn(context: Context, name: String = "سارا"): Pair<String, String> {
        val phone = StubServer.newPhone()
        val token = StubServer.signUp(phone, DeviceUtils.deviceId(context))
        context.getSharedPreferences("user_session", 0).edit().clear()
            .putString("phone", phone).putString("session_token", token).putString("name", name).commit()
        return phone to token
    }

    /** Sets test-only server state (e.g. an admin role) in the stand-in's SQLite, as tests may. */
    fun serverSql(sql: String, vararg args: String) {
        val code = "import sqlite3,sys; c=sqlite3.connect(sys.argv[1]); c.execute(sys.argv[2], sys.argv[3:]); c.commit()"
        val p = ProcessBuilder(listOf("python3", "-c", code, File(StubServer.dir, "state.db").path, sql) + args).inheritIO().start()
        check(p.waitFor() == 0) { "server state update failed" }
    }

    /** Runs the main looper until [done] holds (network replies arrive from other threads). */
    fun waitUntil(what: String = "condition", done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 20_000
        while (!done()) {
            check(System.currentTimeMillis() < deadline) { "timed out waiting for $what" }
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    /** Shows [fragment] in a plain AppCompat host under a Material theme; returns its view. */
    fun host(fragment: Fragment): View {
        RuntimeEnvironment.getApplication().setTheme(com.google.android.material.R.style.Theme_MaterialComponents_DayNight_NoActionBar)
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        return fragment.requireView()
    }

    fun texts(root: View): List<TextView> =
        if (root is ViewGroup) (0 until root.childCount).flatMap { texts(root.getChildAt(it)) }
        else listOfNotNull(root as? TextView)

    fun allText(root: View) = texts(root).joinToString("\n") { it.text.toString() }

    /** The view labelled [label] in the card whose title is [card] (or the first one anywhere). */
    fun button(root: View, label: String, card: String? = null): TextView = texts(root).first {
        it.text.toString() == label && (card == null || allText(it.parent as View).contains(card))
    }
}
