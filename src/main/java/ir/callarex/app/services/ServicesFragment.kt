/*
 * Menu screen whose cards each open a sub-screen through the Navigation component. onViewCreated
 * wires five pairs of card and destination through bindNavigation.
 */
package ir.callarex.app.services

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import ir.callarex.app.R

/** صفحهٔ خدمات با پیوند به زیربخش‌ها */
class ServicesFragment : Fragment(R.layout.fragment_services) {
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        bindNavigation(view, R.id.serviceNewsletter, R.id.navigation_newsletter)
        bindNavigation(view, R.id.serviceSupport, R.id.navigation_support)
        bindNavigation(view, R.id.serviceEvents, R.id.navigation_events)
        bindNavigation(view, R.id.serviceRequests, R.id.navigation_collaboration)
        bindNavigation(view, R.id.serviceRules, R.id.navigation_rules)
    }

    private fun bindNavigation(root: View, cardId: Int, destinationId: Int) {
        root.findViewById<View>(cardId).setOnClickListener {
            // The controller is looked up on each click, so the check below sees the current back
            // stack.
            val navController = findNavController()
            // جلوگیری از ناوبری تکراری وقتی مقصد فعلی دیگر صفحهٔ خدمات نیست.
            if (navController.currentDestination?.id == R.id.navigation_services) {
                // A second quick tap, handled after the first navigate has already left this
                // screen, fails the check and does nothing.
                navController.navigate(destinationId)
            }
        }
    }
}
