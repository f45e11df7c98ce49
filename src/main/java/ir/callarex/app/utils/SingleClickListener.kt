/*
 * Wraps a click handler so that taps within 2500 ms of the last accepted tap are dropped. The
 * timestamp moves only on accepted taps, so taps at 0, 1000 and 2600 ms fire at 0 and 2600.
 * singleClick installs this wrapper on a view.
 */
package ir.callarex.app.utils

import android.view.View

class SingleClickListener(private val click: (View) -> Unit) : View.OnClickListener {
    private var lastClick: Long = 0

    override fun onClick(v: View) {
        if (lastClickTimeout > DOUBLE_CLICK_TIMEOUT) {
            lastClick = System.currentTimeMillis()
            click(v)
        }
    }

    private val lastClickTimeout: Long
        get() = System.currentTimeMillis() - lastClick

    companion object {
        private const val DOUBLE_CLICK_TIMEOUT = 2500
    }
}

fun View.singleClick(l: (View) -> Unit) {
    setOnClickListener(SingleClickListener(l))
}
