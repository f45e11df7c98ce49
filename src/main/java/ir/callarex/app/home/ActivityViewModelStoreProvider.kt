/*
 * Supplies the host activity's view-model store, letting a fragment share activity-scoped view
 * models.
 */
package ir.callarex.app.home

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelStore

internal class ActivityViewModelStoreProvider(private val fragment: Fragment) : () -> ViewModelStore {
  override fun invoke(): ViewModelStore = fragment.requireActivity().viewModelStore
}
