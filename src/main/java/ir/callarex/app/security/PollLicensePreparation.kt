/*
 * Polls the client for preparation progress every two seconds until the enclosing scope is
 * cancelled. States go out through onState, and progressCall is shared so the caller can cancel an
 * in-flight request.
 */
package ir.callarex.app.security

import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

import okhttp3.Call

internal suspend fun CoroutineScope.pollLicensePreparation(
    client: SecurePublicationClient,
    phone: String,
    sessionToken: String,
    bookId: String,
    chapterNumber: Int,
    onState: (SecureDownloadState) -> Unit,
    progressCall: AtomicReference<Call?>,
) {
    while (isActive) {
        try {
            client.pollPreparation(phone, sessionToken, bookId, chapterNumber, onState, progressCall)
        } catch (error: CancellationException) {
            throw error
        } catch (ignored: Exception) {
            // Any other failure becomes a Preparing message, and polling continues after the usual
            // delay.
            onState(SecureDownloadState.Preparing("در حال برقراری دوباره ارتباط…"))
        }
        // delay is also a cancellation point, so cancelAndJoin can stop the loop here.
        delay(2_000)
    }
}
