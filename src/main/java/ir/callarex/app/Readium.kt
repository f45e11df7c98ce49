package ir.callarex.app

import android.content.Context
import ir.callarex.app.security.DeviceKeyManager
import ir.callarex.app.security.KetabestanContentProtection
import org.readium.r2.lcp.LcpService
import org.readium.r2.shared.util.DebugError
import org.readium.r2.shared.util.Try
import org.readium.r2.shared.util.asset.AssetRetriever
import org.readium.r2.shared.util.http.DefaultHttpClient
import org.readium.r2.streamer.DefaultPublicationParser
import org.readium.r2.streamer.PublicationOpener

/** The Readium toolkit objects the app shares: one HTTP client, retriever and opener. */
class Readium(context: Context, deviceKeyManager: DeviceKeyManager) {

    val httpClient = DefaultHttpClient()

    val assetRetriever = AssetRetriever(context.contentResolver, httpClient)

    /** LCP may be unavailable on this build; the opener then works without it. */
    val lcpService = LcpService(context, assetRetriever)
        ?.let { Try.success(it) }
        ?: Try.failure(DebugError("liblcp is missing on the classpath"))

    // The app's own protected EPUBs are tried first, then LCP.
    val publicationOpener = PublicationOpener(
        DefaultPublicationParser(context, httpClient, assetRetriever),
        listOfNotNull(
            KetabestanContentProtection(deviceKeyManager),
            lcpService.getOrNull()?.contentProtection()
        )
    )
}
