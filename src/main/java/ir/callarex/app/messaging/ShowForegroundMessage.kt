/*
 * Passes a foreground message to the messaging runtime to show in-app on this activity.
 */
package ir.callarex.app.messaging

import android.app.Activity

fun showForegroundMessage(activity: Activity, foregroundMessage: AppMessage) {
    MessagingRuntime.showInApp(activity, foregroundMessage)
}
