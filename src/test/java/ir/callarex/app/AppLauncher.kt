package ir.callarex.app

import android.app.Activity
import android.os.Looper
import ir.callarex.app.profile.DeviceManagerActivity
import ir.callarex.app.ui.SplashActivity
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The start command (start.sh): launches the app as the launcher does, under Robolectric with the
 * real Application, follows the screens it starts and prints the one it reaches. With
 * -Dlaunch.signedIn=true (start.sh --signed-in) it first signs up a new account on this device
 * through the stand-in's OTP endpoints and stores its session as the app does.
 */
@RunWith(AppTestRunner::class)
class AppLauncher {
    @Test
    fun launch() {
        if (System.getProperty("launch.signedIn").toBoolean()) {
            println("Signed up ${Screen.signIn(DeviceManagerActivity.deviceId(RuntimeEnvironment.getApplication()))}")
        }
        var screen: Activity = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // The app's own screens are followed; a system one it asks for (the notification permission) is not.
        val started = { generateSequence { shadowOf(screen).nextStartedActivity }.firstOrNull { it.component != null } }
        for (hop in 1..4) {
            val deadline = System.currentTimeMillis() + 20_000
            var next = started()
            while (next == null && System.currentTimeMillis() < deadline) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
                next = started()
            }
            if (next == null) break
            println("→ ${screen.javaClass.name} started ${next.component?.className}")
            @Suppress("UNCHECKED_CAST")
            val cls = Class.forName(next.component!!.className) as Class<Activity>
            screen = Robolectric.buildActivity(cls, next).setup().get()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        }
        println("Screen: ${screen.javaClass.name}")
        Screen.views(screen.window.decorView)
            .filterIsInstance<android.widget.TextView>()
            .filter { it.isShown && it.text.isNotBlank() }
            .forEach { println("  " + it.text.toString().replace('\n', ' ')) }
    }
}
