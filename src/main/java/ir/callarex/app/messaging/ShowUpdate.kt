/*
 * Passes an app update to the messaging runtime to show on the given activity.
 */
package ir.callarex.app.messaging

import android.app.Activity

fun showUpdate(activity: Activity, update: AppUpdate) {
    MessagingRuntime.showUpdate(activity, update)
}
