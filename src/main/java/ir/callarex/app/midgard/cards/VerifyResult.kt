/*
 * Sends the query under the key query as the payload of the "verify" action, passing false as the
 * request call's third argument.
 */
package ir.callarex.app.midgard.cards

import org.json.JSONObject

internal suspend fun verifyResult(
    activity: CardCenterActivity,
    query: String
): Result<JSONObject> = activity.request("verify", JSONObject().put("query", query), false)
