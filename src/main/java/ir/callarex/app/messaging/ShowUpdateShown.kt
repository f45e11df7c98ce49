package ir.callarex.app.messaging

import kotlinx.coroutines.CoroutineScope

/**
 * Records that an app update prompt was shown by sending the update's shown event through the
 * client.
 */
internal class ShowUpdateShown(private val update: AppUpdate) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) { MessagingRuntime.client.updateEvent(update, "shown") }
}
