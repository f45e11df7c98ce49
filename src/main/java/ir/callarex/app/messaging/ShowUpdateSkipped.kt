package ir.callarex.app.messaging

import kotlinx.coroutines.CoroutineScope

/**
 * Records that an app update was skipped by sending the update's skipped event through the
 * messaging client.
 */
internal class ShowUpdateSkipped(private val update: AppUpdate) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) { MessagingRuntime.client.updateEvent(update, "skipped") }
}
