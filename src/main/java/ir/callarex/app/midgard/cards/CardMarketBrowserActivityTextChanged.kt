/*
 * After the wait, stores the trimmed text as the activity's query, with null stored as an empty
 * string, then reloads the list from the start.
 */
package ir.callarex.app.midgard.cards

import kotlinx.coroutines.delay

internal class CardMarketBrowserActivityTextChanged internal constructor(private val activity: CardMarketBrowserActivity, private val text: CharSequence?) {
        suspend operator fun invoke() {
            // Debounce typing before reloading the list
            delay(350L)
            activity.query = text?.toString()?.trim()
                .orEmpty()
            activity.load(true)
        }
    }
