/*
 * Buys one part in a lifecycle-bound coroutine. On success it marks the part owned and downloads
 * it; otherwise it shows the error.
 */
package ir.callarex.app.authors

import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.util.UUID

internal fun AuthorCommunityActivity.purchasePart(partId: Long, action: String, part: JSONObject) {
    lifecycleScope.launch {
        val params = mutableMapOf("part_id" to partId.toString())
        // Only wallet purchases carry an idempotency key, and each call makes a new one.
        if (action == "buy_wallet") params["idempotency_key"] = UUID.randomUUID().toString()
        val result = runCatching { api(action, params) }
        result.onSuccess {
            setBusy(false)
            // The caller's JSON object is changed in place.
            part.put("owned", true)
            downloadPart(part)
        }.onFailure {
            setBusy(false)
            showError(it.message ?: "خرید پارت ناموفق بود.")
        }
    }
}
