// Stands in for Readium (the Readium toolkit API as this app calls it), for local runs and tests:
// content protections that unlock an asset before it is parsed.
package org.readium.r2.shared.publication.protection

import org.readium.r2.shared.publication.Publication
import org.readium.r2.shared.util.Error
import org.readium.r2.shared.util.asset.Asset
import org.readium.r2.shared.util.data.ReadError

/**
 * Recognises a protected asset and gives back an unlocked view of it (e.g. a container that
 * decrypts its entries). The opener tries each protection in turn.
 */
interface ContentProtection {

    suspend fun open(
        asset: Asset,
        credentials: String?,
        allowUserInteraction: Boolean,
    ): org.readium.r2.shared.util.Try<OpenResult, OpenError>

    /** The unlocked [asset], and changes to make to the publication before it is built. */
    class OpenResult(
        val asset: Asset,
        val onCreatePublication: Publication.Builder.() -> Unit = {},
    )

    sealed class OpenError(override val message: String, override val cause: Error?) : Error {
        /** Not protected by this scheme: the next protection (or none) applies. */
        class AssetNotSupported(cause: Error? = null) : OpenError("Asset not supported by this protection.", cause)

        /** The asset belongs to this scheme but could not be unlocked. */
        class Reading(override val cause: ReadError) : OpenError(cause.message, cause)

        override fun toString(): String = "ContentProtection.OpenError.${javaClass.simpleName}: $message"
    }
}
