package ir.callarex.app.utils

import androidx.fragment.app.Fragment
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

class LifecycleDelegates(private val fragment: Fragment) {

    /**
     * A value tied to the fragment's view. It is dropped when the view owner is cleared, which
     * happens after onDestroyView, so onDestroyView can still read it.
     */
    fun <T> viewLifecycleAware(): ReadWriteProperty<Fragment, T> =
        object : ReadWriteProperty<Fragment, T> {
            private var value: T? = null

            init {
                fragment.viewLifecycleOwnerLiveData.observeForever { owner ->
                    if (owner == null) value = null
                }
            }

            override fun getValue(thisRef: Fragment, property: KProperty<*>): T =
                value ?: throw IllegalStateException("${property.name} is read outside the view lifecycle.")

            override fun setValue(thisRef: Fragment, property: KProperty<*>, value: T) {
                this.value = value
            }
        }
}
