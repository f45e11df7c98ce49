/*
 * Requests a license and, for audiobooks, runs preparation polling alongside it on the IO
 * dispatcher. Whether the request succeeds or throws, polling is stopped before returning.
 */
package ir.callarex.app.security

import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch

import okhttp3.Call

internal suspend fun CoroutineScope.requestLicenseWithPolling(
    client: SecurePublicationClient,
    isAudiobook: Boolean,
    phone: String,
    sessionToken: String,
    bookId: String,
    chapterNumber: Int,
    onState: (SecureDownloadState) -> Unit,
): SecurePublicationClient.LicenseResponse {
    // Holds a progress call that the poller may be running, so this function can cancel it.
    val progressCall = AtomicReference<Call?>(null)
    // Audiobooks report server-side preparation progress while the license request is pending.
    val pollJob = if (isAudiobook) {
        launch(Dispatchers.IO) { pollLicensePreparation(client, phone, sessionToken, bookId, chapterNumber, onState, progressCall) }
    } else {
        null
    }
    return try {
        client.requestLicense(phone, sessionToken, bookId, isAudiobook, chapterNumber)
    } finally {
        // Cancelling any stored HTTP call first lets a poll that is blocked on the network end
        // promptly, so the join below need not wait for it.
        progressCall.getAndSet(null)?.cancel()
        pollJob?.cancelAndJoin()
    }
}
