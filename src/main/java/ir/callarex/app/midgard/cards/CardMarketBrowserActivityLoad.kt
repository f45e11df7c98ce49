/*
 * Fetches one page of a feed for a query on the IO dispatcher, then fills the activity's views
 * from the response. The generation captured when this object was built is checked against the
 * activity's current one, so loading flags and spinners are cleared only for the newest load. On
 * success it updates the wallet text, minimum price, rows, paging and panels; on failure it shows
 * the error state.
 */
package ir.callarex.app.midgard.cards

import android.view.View

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

internal class CardMarketBrowserActivityLoad internal constructor(private val generation: Int, private val activity: CardMarketBrowserActivity, private val feed: String, private val page: Int, private val query: String) {
        suspend operator fun invoke() {
            val result = withContext(Dispatchers.IO) {
                CardMarketBrowserActivityLoadPageRequest(activity, feed, page, query)()
            }
            // Drop results of a request that has since been superseded
            if (generation != activity.generation) return
            activity.loading = false
            activity.progress.visibility = View.GONE
            activity.loadMoreProgress.visibility = View.GONE
            result.onSuccess { body ->
                activity.walletText.text = "کیف پول: ${activity.money(body.optLong("wallet_balance_toman"))}"
                val data = body.optJSONObject("data") ?: JSONObject()
                // Falls back to 1,000 when the response has no minimum.
                activity.minimumListingPrice = data.optLong("minimum_listing_price_toman", 1_000)
                val items = data.optJSONArray("items") ?: JSONArray()
                // Items are appended to the existing rows, and entries that are not objects are
                // skipped.
                for (i in 0 until items.length()) items.optJSONObject(i)
                    ?.let(activity.rows::add)
                activity.hasMore = data.optBoolean("has_more")
                // The next page number comes from the requested page, so loading page 2 sets it to
                // 3.
                activity.page = page + 1
                activity.adapter.notifyDataSetChanged()
                if (activity.rows.isEmpty()) activity.showEmptyState() else activity.statePanel.visibility = View.GONE
            }
            result.onFailure { activity.showErrorState(it.message ?: "خطا در دریافت کارت‌ها") }
        }
    }
