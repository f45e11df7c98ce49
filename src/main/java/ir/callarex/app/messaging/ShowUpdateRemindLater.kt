package ir.callarex.app.messaging

import kotlinx.coroutines.CoroutineScope

/**
 * Records that the user chose to be reminded later about an app update via a remind_later event.
 */
internal class ShowUpdateRemindLater(private val update: AppUpdate) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) { MessagingRuntime.client.updateEvent(update, "remind_later") }
}
