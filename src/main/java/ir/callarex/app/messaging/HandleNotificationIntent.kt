/*
 * Records that a system notification for this campaign and occurrence was opened from the given
 * source.
 */
package ir.callarex.app.messaging

fun handleNotificationIntent(campaignId: Long, occurrence: String, source: String) {
    MessagingRuntime.client.campaignEventFromIntent(campaignId, occurrence, "system", "opened", source)
}
