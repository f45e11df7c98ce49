/*
 * Turns on edge-to-edge drawing with transparent system bars, then pads a content view so it stays
 * clear of the status and navigation bars, the display cutout and the keyboard. The view's own
 * padding is captured once, before the inset listener is installed, so each inset pass adds to
 * those original values instead of stacking on the last pass. A posted request makes the first
 * pass run once the view can receive insets.
 */
package ir.callarex.app.utils

import android.graphics.Color
import android.view.View
import androidx.activity.SystemBarStyle
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import kotlin.math.max

fun AppCompatActivity.applySafeContentInsets(content: View, darkIcons: Boolean = false) {
    val barStyle = if (darkIcons) {
        SystemBarStyle.light(Color.TRANSPARENT, Color.TRANSPARENT)
    } else {
        SystemBarStyle.dark(Color.TRANSPARENT)
    }
    enableEdgeToEdge(statusBarStyle = barStyle, navigationBarStyle = barStyle)
    content.fitsSystemWindows = false

    val initialLeft = content.paddingLeft
    val initialTop = content.paddingTop
    val initialRight = content.paddingRight
    val initialBottom = content.paddingBottom
    val barTypes = WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.displayCutout()
    val imeBottom = WindowInsetsCompat.Type.ime()

    ViewCompat.setOnApplyWindowInsetsListener(content) { view, insets ->
        val bars = insets.getInsets(barTypes)
        val ime = insets.getInsets(imeBottom)
        // The bottom takes the larger of the bar and keyboard insets, not their sum: a 48px
        // navigation bar under an 800px keyboard gives the original bottom padding plus 800, not
        // 848.
        view.setPadding(
            initialLeft + bars.left,
            initialTop + bars.top,
            initialRight + bars.right,
            initialBottom + max(bars.bottom, ime.bottom),
        )
        // Consume these insets so descendants don't apply them a second time.
        WindowInsetsCompat.Builder(insets)
            .setInsets(barTypes or imeBottom, Insets.NONE)
            .setInsetsIgnoringVisibility(barTypes, Insets.NONE)
            .build()
    }

    content.post { ViewCompat.requestApplyInsets(content) }
}
