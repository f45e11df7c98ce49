/*
 * Sends a best-effort delivery receipt for a granted license. It posts the token from the license
 * download URL and the license's SHA-256, together with the phone and session fields from
 * deliveryBody, to a status endpoint.
 */
package ir.callarex.app.security

import android.net.Uri

import java.util.concurrent.CancellationException

import okhttp3.Request

internal suspend fun SecurePublicationClient.acknowledgeDeliveryRequest(
    license: SecurePublicationClient.LicenseResponse,
    phone: String,
    session: String,
) {
        // The delivery receipt is best-effort; failures other than cancellation are ignored.
        try {
            // If the download URL has no token query parameter, nothing is sent.
            val token = Uri.parse(license.downloadUrl).getQueryParameter("token") ?: return
            val body = deliveryBody(phone, session)
                .add("action", "receipt")
                .add("token", token)
                .add("sha256", license.sha256)
                .build()
            statusHttp.newCall(
                Request.Builder().url("https://bookstore.example/api/audio_delivery_status.php").post(body).build(),
            ).execute().close()
        } catch (error: CancellationException) {
            // Rethrowing cancellation keeps the caller's coroutine cancellable despite the
            // catch-all below.
            throw error
        } catch (ignored: Exception) {
        }
}
