/*
 * Sends a list_for_sale request for one card instance at one price through the activity's request
 * and returns its Result.
 */
package ir.callarex.app.midgard.cards

import java.util.UUID

import org.json.JSONObject

internal class CardMarketBrowserActivityListSaleRequest internal constructor(private val activity: CardMarketBrowserActivity, private val id: Long, private val price: Long) {
        suspend operator fun invoke(): Result<JSONObject> = activity.request("list_for_sale", JSONObject()
            .put("instance_id", id)
            .put("price_toman", price)
            .put("idempotency_key", "android:list_for_sale:" + UUID.randomUUID()))
    }
