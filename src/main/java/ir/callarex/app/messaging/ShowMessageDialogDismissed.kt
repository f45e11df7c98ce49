/*
 * Reports an in-app message dismissal: when invoked, it sends the message's campaign event tagged
 * in_app and dismissed.
 */
package ir.callarex.app.messaging

import kotlinx.coroutines.CoroutineScope

internal class ShowMessageDialogDismissed(private val message: AppMessage) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) { MessagingRuntime.client.campaignEvent(message, "in_app", "dismissed") }
}
