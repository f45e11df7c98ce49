/*
 * Hands the given action and payload straight to the activity's request call, forwarding them the
 * same way mutateResult does.
 */
package ir.callarex.app.midgard.cards

import org.json.JSONObject

internal suspend fun showListingDialogResult(
    activity: CardCenterActivity,
    action: String,
    payload: JSONObject
): Result<JSONObject> = activity.request(action, payload)
