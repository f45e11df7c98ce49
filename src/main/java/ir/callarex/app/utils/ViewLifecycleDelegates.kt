/*
 * Lets a fragment obtain a read-write property delegate by passing itself to LifecycleDelegates
 * and calling its viewLifecycleAware.
 */
package ir.callarex.app.utils

import androidx.fragment.app.Fragment
import kotlin.properties.ReadWriteProperty

fun <T> Fragment.viewLifecycle(): ReadWriteProperty<Fragment, T> =
    LifecycleDelegates(this).viewLifecycleAware()
