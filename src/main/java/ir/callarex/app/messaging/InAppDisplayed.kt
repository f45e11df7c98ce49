/*
 * Reports to the shared messaging client that an in-app message was displayed.
 */
package ir.callarex.app.messaging

fun inAppDisplayed(message: AppMessage) {
    MessagingRuntime.client.campaignEvent(message, "in_app", "displayed")
}
