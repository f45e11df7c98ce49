/*
 * Maps each Readium ReadError case to a UserError with a string resource, keeping the error as
 * cause; Access shows a filesystem message and UnsupportedOperation a generic one.
 */
package ir.callarex.app.domain

import ir.callarex.app.R
import ir.callarex.app.utils.UserError
import org.readium.r2.shared.util.data.ReadError

fun ReadError.toUserError(): UserError = when (this) {
    is ReadError.Access -> UserError(R.string.publication_error_filesystem_unexpected, cause = this)
    is ReadError.Decoding -> UserError(R.string.publication_error_invalid_publication, cause = this)
    is ReadError.OutOfMemory -> UserError(R.string.publication_error_out_of_memory, cause = this)
    is ReadError.UnsupportedOperation -> UserError(R.string.publication_error_unexpected, cause = this)
}
