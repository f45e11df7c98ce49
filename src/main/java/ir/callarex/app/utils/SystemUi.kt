/*
 * Helpers for the window's system bars: hiding, showing and toggling them through the window's
 * insets controller, padding a view by the bar insets plus a visible action bar, and opening a
 * URI.
 */
package ir.callarex.app.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.WindowInsets
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

private fun Activity.insetsController() =
    WindowCompat.getInsetsController(window, window.decorView)

/** Immersive reading: the bars hide and come back for a while on a swipe. */
fun hideSystemUi(activity: Activity) {
    activity.insetsController().apply {
        // With this behaviour, a swipe from the edge brings the bars back only transiently, so the
        // hidden state stays in effect.
        systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        hide(WindowInsetsCompat.Type.systemBars())
    }
}

fun showSystemUi(activity: Activity) {
    activity.insetsController().show(WindowInsetsCompat.Type.systemBars())
}

fun toggleSystemUi(activity: Activity) {
    // When the decor view has no root insets yet, the bars count as visible, so the toggle hides
    // them.
    val visible = ViewCompat.getRootWindowInsets(activity.window.decorView)
        ?.isVisible(WindowInsetsCompat.Type.statusBars()) ?: true
    if (visible) hideSystemUi(activity) else showSystemUi(activity)
}

/** Keeps the content clear of the system bars and of the action bar drawn over it. */
fun padSystemUi(view: View, insets: WindowInsets, activity: AppCompatActivity) {
    val bars = WindowInsetsCompat.toWindowInsetsCompat(insets, view)
        .getInsets(WindowInsetsCompat.Type.systemBars())
    // A hidden or absent action bar adds 0. For example, a 63 px status bar under a 168 px visible
    // action bar gives a top padding of 231.
    val actionBarHeight = activity.supportActionBar?.takeIf { it.isShowing }?.height ?: 0
    view.setPadding(bars.left, bars.top + actionBarHeight, bars.right, bars.bottom)
}

fun View.clearPadding() {
    setPadding(0, 0, 0, 0)
}

fun launchWebBrowser(context: Context, uri: Uri) {
    context.startActivity(Intent(Intent.ACTION_VIEW, uri))
}
