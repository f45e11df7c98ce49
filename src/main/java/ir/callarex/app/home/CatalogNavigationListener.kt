/*
 * Once the catalog list becomes the current destination, jumps straight on to the catalog screen
 * with preset arguments.
 */
package ir.callarex.app.home

import android.os.Bundle

import androidx.navigation.NavController
import androidx.navigation.NavDestination

import ir.callarex.app.R

internal class CatalogNavigationListener(private val catalogArgs: Bundle) : NavController.OnDestinationChangedListener {
  override fun onDestinationChanged(
    controller: NavController,
    destination: NavDestination,
    arguments: Bundle?,
  ) {
    if (destination.id != R.id.navigation_catalog_list) return
    // Removing itself first means later visits to the list are not redirected again.
    controller.removeOnDestinationChangedListener(this)
    controller.navigate(R.id.action_navigation_catalog_list_to_navigation_catalog, catalogArgs)
  }
}
