/*
 * Turns a search failure into a UserError for display; Reading and Engine failures both get the
 * same generic message and keep the original error as cause.
 */
package ir.callarex.app.search

import ir.callarex.app.R
import ir.callarex.app.utils.UserError
import org.readium.r2.shared.publication.services.search.SearchError

fun SearchError.toUserError(): UserError {
    return when (this) {
        is SearchError.Reading -> {
            UserError(R.string.search_error_other, cause = this)
        }
        is SearchError.Engine -> {
            UserError(R.string.search_error_other, cause = this)
        }
    }
}
