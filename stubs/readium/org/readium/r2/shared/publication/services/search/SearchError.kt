// Stands in for Readium (the Readium toolkit API as this app calls it), for local runs and tests:
// why a search in a publication failed.
package org.readium.r2.shared.publication.services.search

import org.readium.r2.shared.util.Error
import org.readium.r2.shared.util.data.ReadError

sealed class SearchError(override val message: String, override val cause: Error?) : Error {
    /** A resource could not be read. */
    class Reading(override val cause: ReadError) : SearchError("A resource could not be read.", cause)

    /** The search engine failed. */
    class Engine(cause: Error) : SearchError("The search engine failed.", cause)

    override fun toString(): String = "SearchError.${javaClass.simpleName}: $message"
}
