// Stands in for Readium (the Readium toolkit API as this app calls it), for local runs and tests.
package org.readium.r2.shared

/** Marks toolkit API that callers opt in to. */
@RequiresOptIn(level = RequiresOptIn.Level.WARNING)
@Retention(AnnotationRetention.BINARY)
@Target(
    AnnotationTarget.CLASS, AnnotationTarget.FUNCTION, AnnotationTarget.PROPERTY,
    AnnotationTarget.TYPEALIAS, AnnotationTarget.CONSTRUCTOR,
)
annotation class ExperimentalReadiumApi
