/*
 * Tells the shared messaging client to flush its campaign events.
 */
package ir.callarex.app.messaging

fun flushAfterSync() {
    MessagingRuntime.client.flushCampaignEvents()
}
