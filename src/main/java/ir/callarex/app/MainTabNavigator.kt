/*
 * Moves a NavController into one tab's nested graph and back to that graph's start destination. A
 * caller-supplied action gets the first chance to enter the tab, and direct navigation is used
 * only if that fails.
 */
package ir.callarex.app

import androidx.navigation.NavController
import androidx.navigation.NavGraph
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.navOptions

class MainTabNavigator(
    private val controller: NavController,
    private val tabIds: Set<Int>
) {

    /**
     * Returns true only when the current destination ends up as the tab graph's start destination;
     * it returns false for ids outside tabIds, for nodes that are not graphs, or when the tab
     * cannot be entered.
     */
    fun open(tabId: Int, enterTab: () -> Boolean): Boolean {
        // True when the current destination lies inside the tab's graph.
        fun inTab(): Boolean =
            generateSequence(controller.currentDestination) { it.parent }.any { it.id == tabId }

        if (tabId !in tabIds) return false
        val tab = controller.graph.findNode(tabId) as? NavGraph ?: return false
        val start = tab.findStartDestination()
        if (!inTab()) {
            // Its result is ignored; tab membership is checked again from the controller instead.
            enterTab()
            if (!inTab()) {
                controller.navigate(
                    tabId,
                    null,
                    navOptions {
                        launchSingleTop = true
                        restoreState = false
                        popUpTo(controller.graph.findStartDestination().id) { saveState = false }
                    }
                )
            }
        }
        if (!inTab()) return false
        if (controller.currentDestination?.id != start.id) {
            // This returns false when start is not on the back stack, and then start is navigated
            // to, clearing entries back to the tab graph.
            if (!controller.popBackStack(start.id, false)) {
                controller.navigate(
                    start.id,
                    null,
                    navOptions {
                        launchSingleTop = true
                        popUpTo(tabId) { inclusive = false }
                    }
                )
            }
        }
        return controller.currentDestination?.id == start.id
    }
}
