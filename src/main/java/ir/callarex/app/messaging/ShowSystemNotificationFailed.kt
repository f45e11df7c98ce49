/*
 * Reports a system notification failure as a campaign event tagged system and failed, with the
 * given source.
 */
package ir.callarex.app.messaging

import kotlinx.coroutines.CoroutineScope

internal class ShowSystemNotificationFailed(
    private val message: AppMessage,
    private val error: Throwable,
    private val source: String,
) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
        // Throwable.message is nullable, so the event may carry no error text.
        MessagingRuntime.client.campaignEvent(message, "system", "failed", error.message, source)
    }
}
