/*
 * Sends a follow or unfollow request for a channel in a lifecycle coroutine, reloading on success.
 */
package ir.callarex.app.authors

import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

internal fun AuthorCommunityActivity.toggleFollow(follow: Boolean, channelId: Long) {
    lifecycleScope.launch {
        val result = runCatching {
            // A true flag sends unfollow, and false sends follow.
            api(
                if (follow) "unfollow" else "follow",
                mapOf("channel_id" to channelId.toString())
            )
        }
        result.onSuccess { load() }
            .onFailure {
                // Busy state is cleared here only on failure.
                setBusy(false)
                showError(it.message ?: "ثبت دنبال‌کردن ناموفق بود.")
            }
    }
}
