package ir.callarex.app.domain

import ir.callarex.app.R
import ir.callarex.app.utils.UserError
import org.readium.r2.shared.util.Error

/** Why adding a book to the library failed. */
sealed class ImportError(override val message: String, override val cause: Error?) : Error {

    /** The file could not be fetched (network, LCP). */
    class Download(cause: Error) : ImportError("Download failed: ${cause.message}", cause)

    /** The OPDS entry has no link to fetch. */
    class NoAcquisition : ImportError("No acquisition link.", null)

    /** Copying into the app's storage failed. */
    class Storage(cause: Error) : ImportError("Storage failed: ${cause.message}", cause)

    /** Readium could not open the file as a publication. */
    class Publication(cause: Error) : ImportError("Cannot open the publication: ${cause.message}", cause)

    class Database(cause: Error?) : ImportError("Could not add the publication to the database.", cause)

    fun toUserError(): UserError = when (this) {
        is Download -> UserError(R.string.import_publication_download_failed, cause = this)
        is NoAcquisition -> UserError(R.string.import_publication_no_acquisition, cause = this)
        is Storage -> UserError(R.string.import_publication_unexpected_io_exception, cause = this)
        is Publication -> UserError(R.string.publication_error_invalid_publication, cause = this)
        is Database -> UserError(R.string.import_publication_unable_add_pub_database, cause = this)
    }
}
