/*
 * Wraps the activity's openFullCard as a function value that takes a card object.
 */
package ir.callarex.app.midgard.cards

import org.json.JSONObject

internal class CardMarketBrowserActivityOpenFullCard internal constructor(private val activity: CardMarketBrowserActivity) : (JSONObject) -> Unit {
        override fun invoke(card: JSONObject) {
            activity.openFullCard(card)
        }
    }
