/*
 * Asks the activity's request call for the "history" action, sending the given instance id under
 * the key instance_id.
 */
package ir.callarex.app.midgard.cards

import org.json.JSONObject

internal suspend fun loadHistoryResult(
    activity: CardCenterActivity,
    instanceId: Long
): Result<JSONObject> = activity.request("history", JSONObject().put("instance_id", instanceId))
