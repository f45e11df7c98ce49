/*
 * Forwards a caller-chosen action and payload unchanged to the activity's request call and returns
 * its result.
 */
package ir.callarex.app.midgard.cards

import org.json.JSONObject

internal suspend fun mutateResult(
    activity: CardCenterActivity,
    action: String,
    payload: JSONObject
): Result<JSONObject> = activity.request(action, payload)
