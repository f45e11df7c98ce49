/*
 * Passes the activity's current section value to its request call as the action name, without a
 * payload argument.
 */
package ir.callarex.app.midgard.cards

import org.json.JSONObject

internal suspend fun loadSectionResult(activity: CardCenterActivity): Result<JSONObject> {
    return activity.request(activity.section)
}
