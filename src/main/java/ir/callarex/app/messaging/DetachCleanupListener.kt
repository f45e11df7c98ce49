/*
 * Removes a layout-change listener from a root view and an optional anchor view once the watched
 * view leaves its window.
 */
package ir.callarex.app.messaging

import android.view.View
import android.view.ViewGroup

class DetachCleanupListener(
    private val root: ViewGroup,
    private val listener: View.OnLayoutChangeListener,
    private val navigationAnchor: View?
) : View.OnAttachStateChangeListener {
    override fun onViewAttachedToWindow(view: View) = Unit

    /**
     * Reattaching does nothing, so after one detach the listener stays removed.
     */
    override fun onViewDetachedFromWindow(view: View) {
        root.removeOnLayoutChangeListener(listener)
        navigationAnchor?.removeOnLayoutChangeListener(listener)
    }
}
