// Stands in for Readium's navigator (a renderer), for local runs and tests: settings that
// navigators and engines take as preferences, and the editable preference values of the settings UI.
package org.readium.r2.navigator.preferences

import java.util.Locale
import kotlinx.coroutines.flow.StateFlow

/** Something whose [settings] follow the preferences submitted to it. */
interface Configurable<S : Configurable.Settings, P : Configurable.Preferences<P>> {
    val settings: StateFlow<S>

    fun submitPreferences(preferences: P)

    /** The values in force. */
    interface Settings

    /** The user's choices; unset ones are null. [plus] lets the choices of [other] win. */
    interface Preferences<P> {
        operator fun plus(other: P): P
    }
}

/** One editable choice: [value] is the user's (null when unset), [effectiveValue] the one in force. */
interface Preference<T> {
    val value: T?
    val effectiveValue: T
    /** False when another setting makes this one have no effect. */
    val isEffective: Boolean

    fun set(value: T?)

    fun clear() = set(null)
}

interface RangePreference<T : Comparable<T>> : Preference<T> {
    val supportedRange: ClosedRange<T>

    fun increment()

    fun decrement()

    fun format(value: T): String
}

interface EnumPreference<T> : Preference<T> {
    val supportedValues: List<T>
}

/** Edits preferences of type [P] through [Preference] properties. */
interface PreferencesEditor<P> {
    val preferences: P

    fun clear()
}

/** How a range preference steps up or down. */
interface ProgressionStrategy<T> {
    fun increment(value: T): T

    fun decrement(value: T): T
}

class DoubleIncrement(private val step: Double) : ProgressionStrategy<Double> {
    // Rounded so that repeated steps of 0.1 do not drift (1.2000000000000002).
    override fun increment(value: Double): Double = round(value + step)

    override fun decrement(value: Double): Double = round(value - step)

    private fun round(value: Double) = Math.round(value * 1e6) / 1e6
}

/** A preference reading and writing through the given functions, e.g. one field of an editor's preferences. */
class SimplePreference<T>(
    private val read: () -> T?,
    private val write: (T?) -> Unit,
    private val default: () -> T,
    private val effective: () -> Boolean = { true },
) : Preference<T> {
    override val value: T? get() = read()
    override val effectiveValue: T get() = read() ?: default()
    override val isEffective: Boolean get() = effective()
    override fun set(value: T?) = write(value)
}

/** The same preference seen through [from] and written back through [to]. */
fun <T, V> Preference<T>.map(from: (T) -> V, to: (V) -> T): Preference<V> {
    val source = this
    return object : Preference<V> {
        override val value: V? get() = source.value?.let(from)
        override val effectiveValue: V get() = from(source.effectiveValue)
        override val isEffective: Boolean get() = source.isEffective
        override fun set(value: V?) = source.set(value?.let(to))
    }
}

/** The preference limited to [range]: set values are clamped, and it steps by [progressionStrategy]. */
fun <T : Comparable<T>> Preference<T>.withSupportedRange(
    range: ClosedRange<T>,
    progressionStrategy: ProgressionStrategy<T>,
    label: (T) -> String = { v -> if (v is Double) String.format(Locale.ROOT, "%.1f", v) else v.toString() },
): RangePreference<T> {
    val source = this
    return object : RangePreference<T>, Preference<T> by source {
        override val supportedRange: ClosedRange<T> = range
        override fun set(value: T?) = source.set(value?.coerceIn(range))
        override fun increment() = set(progressionStrategy.increment(effectiveValue))
        override fun decrement() = set(progressionStrategy.decrement(effectiveValue))
        override fun format(value: T): String = label(value)
    }
}

/** The preference limited to [values]; other values are ignored when set. */
fun <T> Preference<T>.withSupportedValues(values: List<T>): EnumPreference<T> {
    val source = this
    return object : EnumPreference<T>, Preference<T> by source {
        override val supportedValues: List<T> = values
        override fun set(value: T?) {
            if (value == null || value in values) source.set(value)
        }
    }
}
