// Stands in for Readium (the Readium toolkit API as this app calls it), for local runs and tests:
// the LCP licence service. Like the licence server stand-in it always refuses: LCP-protected
// assets are recognised and never unlocked, licences are never acquired.
package org.readium.r2.lcp

import android.content.Context
import java.io.File
import java.util.zip.ZipFile
import org.readium.r2.shared.publication.protection.ContentProtection
import org.readium.r2.shared.util.Error
import org.readium.r2.shared.util.Try
import org.readium.r2.shared.util.Url
import org.readium.r2.shared.util.asset.Asset
import org.readium.r2.shared.util.asset.AssetRetriever
import org.readium.r2.shared.util.asset.ContainerAsset
import org.readium.r2.shared.util.data.ReadError

sealed class LcpError(override val message: String, override val cause: Error? = null) : Error {
    /** The licence was refused (always, here). */
    class LicenseRefused : LcpError("The LCP licence was refused.")

    override fun toString(): String = "LcpError.${javaClass.simpleName}: $message"
}

/** Asks the user for a passphrase; never asked here, since no licence is ever accepted. */
interface LcpAuthenticating

class LcpDialogAuthentication : LcpAuthenticating

interface LcpService {

    /** True when [file] is a package carrying an LCP licence. */
    suspend fun isLcpProtected(file: File): Boolean

    suspend fun acquirePublication(lcpl: ByteArray, onProgress: (Double) -> Unit = {}): Try<AcquiredPublication, LcpError>

    fun contentProtection(authentication: LcpAuthenticating = LcpDialogAuthentication()): ContentProtection

    class AcquiredPublication(val localFile: File, val suggestedFilename: String)

    companion object {
        operator fun invoke(
            @Suppress("UNUSED_PARAMETER") context: Context,
            @Suppress("UNUSED_PARAMETER") assetRetriever: AssetRetriever,
        ): LcpService? = RefusingLcpService
    }
}

private val LICENSE_PATHS = listOf("META-INF/license.lcpl", "license.lcpl")

private object RefusingLcpService : LcpService {

    override suspend fun isLcpProtected(file: File): Boolean =
        runCatching { ZipFile(file).use { zip -> LICENSE_PATHS.any { zip.getEntry(it) != null } } }.getOrDefault(false)

    override suspend fun acquirePublication(lcpl: ByteArray, onProgress: (Double) -> Unit): Try<LcpService.AcquiredPublication, LcpError> =
        Try.failure(LcpError.LicenseRefused())

    override fun contentProtection(authentication: LcpAuthenticating): ContentProtection = object : ContentProtection {
        override suspend fun open(asset: Asset, credentials: String?, allowUserInteraction: Boolean): Try<ContentProtection.OpenResult, ContentProtection.OpenError> {
            val protected = asset is ContainerAsset && LICENSE_PATHS.any { p -> Url(p)?.let { asset.container[it] } != null }
            return Try.failure(
                if (protected) ContentProtection.OpenError.Reading(ReadError.Decoding(LcpError.LicenseRefused()))
                else ContentProtection.OpenError.AssetNotSupported(),
            )
        }
    }
}
