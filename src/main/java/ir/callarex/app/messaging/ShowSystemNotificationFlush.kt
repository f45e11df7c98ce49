/*
 * Asks the shared messaging client to flush campaign events whenever this suspend function object
 * is invoked.
 */
package ir.callarex.app.messaging

import kotlinx.coroutines.CoroutineScope

internal class ShowSystemNotificationFlush : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) { MessagingRuntime.client.flushCampaignEvents() }
}
