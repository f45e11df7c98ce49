/*
 * Requests one page of a feed for the given query through the activity, always asking for a page
 * size of 24.
 */
package ir.callarex.app.midgard.cards

import org.json.JSONObject

internal class CardMarketBrowserActivityLoadPageRequest internal constructor(private val activity: CardMarketBrowserActivity, private val feed: String, private val page: Int, private val query: String) {
        suspend operator fun invoke(): Result<JSONObject> = activity.requestPage(feed, page, 24, query)
    }
