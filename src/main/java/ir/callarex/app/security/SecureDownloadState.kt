/*
 * Models the states a secure download reports through onState callbacks; only Preparing,
 * Downloading and Failed carry data.
 */
package ir.callarex.app.security

sealed class SecureDownloadState {
    data object Idle : SecureDownloadState()
    /**
     * percent may be null, as in the poller's reconnect message.
     */
    data class Preparing(val message: String, val percent: Int? = null) : SecureDownloadState()
    data object Verifying : SecureDownloadState()
    data class Downloading(val percent: Int, val downloadedBytes: Long, val totalBytes: Long) : SecureDownloadState()
    data object AddingToLibrary : SecureDownloadState()
    data object RequestingLicense : SecureDownloadState()
    data object Complete : SecureDownloadState()
    data class Failed(val message: String) : SecureDownloadState()
}
