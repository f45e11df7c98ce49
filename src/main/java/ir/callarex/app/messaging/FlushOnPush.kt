/*
 * Flushes campaign events through the shared messaging client, the same call as flushAfterSync.
 */
package ir.callarex.app.messaging

fun flushOnPush() {
    MessagingRuntime.client.flushCampaignEvents()
}
