/*
 * Carries one sync response: messages, an optional update and the poll delay in seconds.
 */
package ir.callarex.app.messaging

internal data class MessagingSync(
    val messages: List<AppMessage>,
    val update: AppUpdate?,
    val pollAfterSeconds: Long,
)
