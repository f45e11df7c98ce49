/*
 * Reports to the shared messaging client that an in-app message was opened.
 */
package ir.callarex.app.messaging

fun inAppOpened(message: AppMessage) {
    MessagingRuntime.client.campaignEvent(message, "in_app", "opened")
}
