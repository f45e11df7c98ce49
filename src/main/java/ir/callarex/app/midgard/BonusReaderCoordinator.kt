/*
 * Watches the reader's position and shows a floating badge for a game stage when the game runtime
 * reports one at the current progress. Tapping the badge opens ScenarioGameActivity. Two paths
 * share the same state: start() runs a loop that refreshes every 15 seconds, and onLocator stores
 * the newest Locator and may trigger one immediate refresh. Each refresh removes the current badge
 * before it adds a new one. stop() cancels both jobs and removes the badge, and start() calls it
 * first so that repeated starts never stack loops.
 */
package ir.callarex.app.midgard

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.SystemClock
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.readium.r2.shared.publication.Locator

/**
 * نمایش نشانهٔ مرحلهٔ بازی روی صفحهٔ مطالعه بر اساس پیشرفت خواندن.
 */
class BonusReaderCoordinator(private val activity: AppCompatActivity, private val book: String) {
    private val client = GameRuntimeClient(activity)
    /**
     * The repeating loop and the one-off refresh from onLocator are kept apart, so stop() can
     * cancel both and onLocator can tell whether its own refresh is still running.
     */
    private var poll: Job? = null
    private var query: Job? = null
    private var marker: TextView? = null
    private var locator: Locator? = null
    /**
     * Holds the elapsedRealtime milliseconds of the last refresh that had a locator, so a poll
     * also delays the next locator-triggered request.
     */
    private var lastQueryAt = 0L

    fun start() {
        stop()
        poll = activity.lifecycleScope.launch {
            // The refresh runs before the delay. Until onLocator has supplied a locator, each tick
            // returns early.
            while (isActive) { refresh(); delay(15_000L) }
        }
    }

    fun onLocator(value: Locator) {
        locator = value
        // صفحه‌زدن سریع نباید شلیک درخواست‌های متعدد ایجاد کند.
        if (SystemClock.elapsedRealtime() - lastQueryAt > 1_500L && query?.isActive != true) {
            query = activity.lifecycleScope.launch { refresh() }
        }
    }

    private suspend fun refresh() {
        val value = locator ?: return
        // This is stamped before the progression check, so a locator with no progression still
        // throttles later queries.
        lastQueryAt = SystemClock.elapsedRealtime()
        // The whole-publication progression is preferred over progression within the resource. If
        // both are null, nothing is requested and the current badge stays.
        val progress = value.locations.totalProgression ?: value.locations.progression ?: return
        val response = runCatching {
            client.request("markers", mapOf(
                "book" to book,
                "progress" to progress.toString(),
                "href" to value.href.toString()
            ))
        }.getOrNull()
        // A failed request or an error thrown by the client becomes an empty list, so the badge is
        // removed.
        val ahead = response?.optJSONArray("markers") ?: JSONArray()
        removeMarker()
        if (ahead.length() == 0 || activity.isFinishing) return

        // Only the first marker is shown, in the order the response gives.
        val stage = ahead.getJSONObject(0)
        val view = TextView(activity).apply {
            text = "✦  ${stage.optString("title")}"
            contentDescription = "نشانهٔ روایت پنهان: ${stage.optString("title")}"
            setTextColor(Color.rgb(255, 226, 151))
            textSize = 14f
            setPadding(24, 17, 24, 17)
            background = GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                intArrayOf(0xEE252039.toInt(), 0xEE483365.toInt())).apply {
                cornerRadius = 30f
                setStroke(2, Color.rgb(232, 199, 117))
            }
            elevation = 20f
            // The handler captures this refresh's stage, locator and progress, so the intent
            // carries the position from when the badge was made.
            setOnClickListener {
                activity.startActivity(Intent(activity, ScenarioGameActivity::class.java).apply {
                    putExtra("stage_id", stage.optLong("id"))
                    putExtra("book", book)
                    putExtra("href", value.href.toString())
                    putExtra("progress", progress)
                })
            }
        }
        marker = view
        val root = activity.window.decorView.findViewById<ViewGroup>(android.R.id.content)!!
        // Converts 24 dp to pixels. At density 2.0 this is 48 px, which gives a bottom margin of
        // 192 px.
        val margin = (24 * activity.resources.displayMetrics.density).toInt()
        root.addView(view, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            android.view.Gravity.BOTTOM or android.view.Gravity.CENTER_HORIZONTAL).apply {
            bottomMargin = margin * 4; leftMargin = margin; rightMargin = margin
        })
        // One pulse only: a fade to 0.65 over 1300 ms and back over 1300 ms, with no repeat.
        marker?.animate()?.alpha(0.65f)?.setDuration(1300)?.withEndAction {
            marker?.animate()?.alpha(1f)?.setDuration(1300)?.start()
        }?.start()
    }

    private fun removeMarker() {
        // Cancelling stops the pending end action from animating the view after it is detached.
        marker?.animate()?.cancel()
        marker?.let { (it.parent as? ViewGroup)?.removeView(it) }
        marker = null
    }

    fun stop() {
        // Nulling the jobs lets the next onLocator see no active query.
        poll?.cancel(); query?.cancel(); poll = null; query = null
        removeMarker()
    }
}
