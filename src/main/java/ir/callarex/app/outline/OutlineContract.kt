/*
 * Fixes the bundle format for a chosen reading position. createResult packs a Locator under one
 * private key, and parseResult reads it back under the same key.
 */
package ir.callarex.app.outline

import android.os.Bundle
import androidx.core.os.bundleOf
import org.readium.r2.shared.publication.Locator

/** The outline's answer to the reader: the place the user picked. */
object OutlineContract {

    private const val DESTINATION_KEY = "locator"

    /**
     * Derived from the class name, so the sender and the listener share the same key without
     * repeating a literal.
     */
    val REQUEST_KEY: String = OutlineContract::class.java.name

    data class Result(val destination: Locator)

    fun createResult(locator: Locator): Bundle = bundleOf(DESTINATION_KEY to locator)

    fun parseResult(result: Bundle): Result {
        @Suppress("DEPRECATION")
        val destination = requireNotNull(result.getParcelable<Locator>(DESTINATION_KEY))
        return Result(destination)
    }
}
