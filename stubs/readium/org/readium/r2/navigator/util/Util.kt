// Stands in for Readium's navigator (a renderer), for local runs and tests: helpers around the
// navigators (edge taps, action mode callbacks, fragment factories).
package org.readium.r2.navigator.util

import android.view.ActionMode
import android.view.Menu
import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentFactory
import org.readium.r2.navigator.OverflowableNavigator
import org.readium.r2.navigator.input.InputListener
import org.readium.r2.navigator.input.TapEvent

/** Turns taps on the side edges of the navigator into page turns; other taps pass on. */
class DirectionalNavigationAdapter(
    private val navigator: OverflowableNavigator,
    private val edgeFraction: Float = 0.3f,
    private val animatedTransition: Boolean = false,
) : InputListener {

    override fun onTap(event: TapEvent): Boolean {
        val view = (navigator as? Fragment)?.view ?: return false
        val width = view.width.takeIf { it > 0 } ?: return false
        val x = event.point.x / width
        // In a right-to-left layout the left edge leads forward.
        val rtl = view.layoutDirection == View.LAYOUT_DIRECTION_RTL
        return when {
            x < edgeFraction -> if (rtl) navigator.goForward(animatedTransition) else navigator.goBackward(animatedTransition)
            x > 1 - edgeFraction -> if (rtl) navigator.goBackward(animatedTransition) else navigator.goForward(animatedTransition)
            else -> false
        }
    }
}

/** An action mode callback with nothing to prepare or clean up. */
abstract class BaseActionModeCallback : ActionMode.Callback {
    override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean = false

    override fun onDestroyActionMode(mode: ActionMode) {}
}

/** A factory making [T] (the navigator fragment) with [create]; other fragments as usual. */
inline fun <reified T : Fragment> createFragmentFactory(crossinline create: () -> T): FragmentFactory =
    object : FragmentFactory() {
        override fun instantiate(classLoader: ClassLoader, className: String): Fragment =
            if (className == T::class.java.name) create() else super.instantiate(classLoader, className)
    }
