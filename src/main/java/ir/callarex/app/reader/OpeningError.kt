/*
 * Wraps an underlying error as one of two opening failures and maps each to a user-facing message.
 * The sealed hierarchy lets toUserError cover both cases without an else branch.
 */
package ir.callarex.app.reader

import ir.callarex.app.R
import ir.callarex.app.utils.UserError
import org.readium.r2.shared.util.Error

/** Why a stored book could not be opened for reading. */
sealed class OpeningError(override val message: String, override val cause: Error?) : Error {

    /**
     * Reuses the cause's message unchanged.
     */
    class PublicationError(cause: Error) : OpeningError(cause.message, cause)

    class CannotRender(cause: Error) : OpeningError("Cannot render the publication: ${cause.message}", cause)

    /**
     * Each case picks its own string resource and attaches this error as the cause.
     */
    fun toUserError(): UserError = when (this) {
        is PublicationError -> UserError(R.string.opening_error, cause = this)
        is CannotRender -> UserError(R.string.opening_publication_cannot_render, cause = this)
    }
}
