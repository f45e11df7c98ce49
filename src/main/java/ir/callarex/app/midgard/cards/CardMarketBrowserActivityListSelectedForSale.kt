/*
 * Lists each given card instance for sale at one shared price, one request at a time on the IO
 * dispatcher, and updates a progress message after each success. When the loop ends it clears
 * loading and selection state, shows a toast with the result, and reloads the list.
 */
package ir.callarex.app.midgard.cards

import android.widget.Toast

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class CardMarketBrowserActivityListSelectedForSale internal constructor(private val ids: List<Long>, private val activity: CardMarketBrowserActivity, private val price: Long) {
        suspend operator fun invoke() {
            var done = 0
            var error: String? = null
            for (id in ids) {
                val result = withContext(Dispatchers.IO) {
                    CardMarketBrowserActivityListSaleRequest(activity, id, price)()
                }
                val exception = result.exceptionOrNull()
                if (exception != null) {
                    error = exception.message ?: exception.toString()
                    // The first failure stops the loop, so later instances are not attempted and
                    // done counts only the successes before it.
                    break
                }
                done += 1
                activity.stateMessage.text = "در حال ثبت آگهی‌ها… $done از ${ids.size}"
            }
            activity.loading = false
            activity.selectMode = false
            activity.selected.clear()
            activity.updateSaleButton()
            val message = if (error == null) "$done کارت برای فروش ثبت شد." else "$done آگهی ثبت شد؛ ادامه متوقف شد: $error"
            Toast.makeText(activity, message, Toast.LENGTH_LONG).show()
            activity.load(true)
        }
    }
