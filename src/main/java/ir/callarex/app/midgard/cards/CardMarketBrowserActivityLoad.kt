package ir.callarex.app.midgard.cards

import android.view.View

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

internal class CardMarketBrowserActivityLoad internal constructor(private val generation: Int, private val `$this`: CardMarketBrowserActivity, private val feed: String, private val page: Int, private val query: String) {
        suspend operator fun invoke() {
            val result = withContext(Dispatchers.IO) {
                CardMarketBrowserActivityLoadPageRequest(`$this`, feed, page, query)()
            }
            // Drop results of a request that has since been superseded
            if (generation != `$this`.generation) return
            // Flags and spinners are reset only for the current generation, so a stale result
            // leaves them to the newer load.
            `$this`.loading = false
            `$this`.progress.visibility = View.GONE
            `$this`.loadMoreProgress.visibility = View.GONE
            result.onSuccess { body ->
                `$this`.walletText.text = "کیف پول: ${`$this`.money(body.optLong("wallet_balance_toman"))}"
                val data = body.optJSONObject("data") ?: JSONObject()
                // Falls back to 1,000 toman when the server omits the minimum.
                `$this`.minimumListingPrice = data.optLong("minimum_listing_price_toman", 1_000)
                val items = data.optJSONArray("items") ?: JSONArray()
                // Items are appended to rows rather than replacing them. Entries that are not
                // objects are skipped.
                for (i in 0 until items.length()) items.optJSONObject(i)
                    ?.let(`$this`.rows::add)
                `$this`.hasMore = data.optBoolean("has_more")
                // Advances only on success, so after a failure the same page is requested again.
                `$this`.page = page + 1
                `$this`.adapter.notifyDataSetChanged()
                if (`$this`.rows.isEmpty()) `$this`.showEmptyState() else `$this`.statePanel.visibility = View.GONE
            }
            result.onFailure { `$this`.showErrorState(it.message ?: "خطا در دریافت کارت‌ها") }
        }
    }
