/*
 * Requests the fixed "growth_rules" action through the activity's request call, with no payload
 * argument.
 */
package ir.callarex.app.midgard.cards

import org.json.JSONObject

internal suspend fun renderGuideResult(activity: CardCenterActivity): Result<JSONObject> {
    return activity.request("growth_rules")
}
