/*
 * Reports to the shared messaging client that an in-app message was dismissed.
 */
package ir.callarex.app.messaging

fun inAppDismissed(message: AppMessage) {
    MessagingRuntime.client.campaignEvent(message, "in_app", "dismissed")
}
