/*
 * Sends any action name with its JSON payload through the activity's request and returns that
 * call's Result.
 */
package ir.callarex.app.midgard.cards

import org.json.JSONObject

internal class CardMarketBrowserActivityMutateRequest internal constructor(private val activity: CardMarketBrowserActivity, private val action: String, private val payload: JSONObject) {
        suspend operator fun invoke(): Result<JSONObject> = activity.request(action, payload)
    }
