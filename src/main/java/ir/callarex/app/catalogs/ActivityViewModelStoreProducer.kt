/*
 * Returns the host activity's ViewModelStore, so ViewModels obtained through it are shared with
 * that activity.
 */
package ir.callarex.app.catalogs

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelStore

class ActivityViewModelStoreProducer(
    private val fragment: Fragment
) : () -> ViewModelStore {
    override fun invoke(): ViewModelStore = fragment.requireActivity().viewModelStore
}
