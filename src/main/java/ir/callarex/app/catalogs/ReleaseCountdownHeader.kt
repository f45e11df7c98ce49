/*
 * Shows a tappable header with a countdown to a book release, driven by campaign data that is
 * fetched again while the owning lifecycle is started. onStart sets the active flag, fetches data
 * and begins a one-second tick on the main thread; onStop and onDestroy stop it by clearing the
 * handler queue. Each tick calls render, which estimates the server's current time, picks a
 * campaign, rebuilds the views through build only when that campaign's JSON changes, and updates
 * the digits. The view fields are written only by build and read by render, so render does nothing
 * until data has arrived.
 */
package ir.callarex.app.catalogs

import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.DefaultLifecycleObserver
import com.squareup.picasso.Picasso
import ir.callarex.app.R
import java.util.Locale
import org.json.JSONObject

internal class ReleaseCountdownHeader(
    private val root: LinearLayout,
    private val openBook: (JSONObject) -> Unit,
) : DefaultLifecycleObserver {
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Last successful response; refresh keeps the previous value when a fetch returns null.
     */
    private var data: JSONObject? = null
    /**
     * Elapsed-realtime stamp of when data arrived, used to advance server_time locally.
     */
    private var receivedAt = 0L
    private var active = false
    /**
     * Count of ticks since construction; it drives both the rotation and the periodic refresh and
     * is never reset.
     */
    private var seconds = 0
    private var timer: LinearLayout? = null
    private var coverView: ImageView? = null
    private var endMessage: TextView? = null
    private var titleView: TextView? = null
    /**
     * Four number views in day, hour, minute, second order, matching the index order in render.
     */
    private var digits = emptyList<TextView>()
    /**
     * JSON text of the campaign currently built; an empty value forces the next non-empty render
     * to rebuild.
     */
    private var campaignKey = ""
    private val gold = Color.rgb(239, 215, 166)
    private val tick = object : Runnable {
        override fun run() {
            // Stops the loop if onStop ran after this tick was already queued.
            if (!active) return
            render()
            seconds++
            // Reload the campaign data once a minute
            if (seconds % 60 == 0) refresh()
            handler.postDelayed(this, 1_000)
        }
    }

    override fun onStart(owner: androidx.lifecycle.LifecycleOwner) {
        active = true
        refresh()
        handler.post(tick)
    }

    override fun onStop(owner: androidx.lifecycle.LifecycleOwner) {
        active = false
        // A null token removes every pending tick, so a later onStart cannot leave two loops
        // running.
        handler.removeCallbacksAndMessages(null)
    }

    override fun onDestroy(owner: androidx.lifecycle.LifecycleOwner) {
        active = false
        handler.removeCallbacksAndMessages(null)
        // Cancels any pending cover load before the view is dropped, so Picasso does not keep a
        // reference to it.
        coverView?.let { Picasso.get().cancelRequest(it) }
        root.removeAllViews()
        timer = null
        endMessage = null
        coverView = null
        titleView = null
        digits = emptyList()
    }

    /**
     * Replies are ignored once the observer is inactive, so a late response cannot rebuild views
     * after onStop or onDestroy.
     */
    private fun refresh() {
        PrelaunchRuntime.load(root.context, true) {
            if (active && it != null) {
                data = it
                receivedAt = SystemClock.elapsedRealtime()
                render()
            }
        }
    }

    private fun dp(value: Int) = (value * root.resources.displayMetrics.density).toInt()

    private fun label(value: String, size: Float, color: Int) = TextView(root.context).apply {
        text = value
        textSize = size
        setTextColor(color)
        includeFontPadding = false
    }

    private fun shape(colors: IntArray, radius: Int, stroke: Int? = null) =
        GradientDrawable(GradientDrawable.Orientation.TL_BR, colors).apply {
            cornerRadius = dp(radius).toFloat()
            if (stroke != null) setStroke(dp(1), stroke)
        }

    private fun build(campaign: JSONObject) {
        // Cancels the previous cover request first, because the new cover view replaces the one it
        // targets.
        coverView?.let { Picasso.get().cancelRequest(it) }
        root.removeAllViews()
        root.setPadding(dp(10), dp(6), dp(10), dp(6))
        // This one bg value is replaced by the default dark color; any other value goes through
        // PrelaunchRuntime.color with the same default as fallback.
        val bg = campaign.optString("bg").let {
            if (it.equals("#174B39", ignoreCase = true)) Color.rgb(0x25, 0x18, 0x3D)
            else PrelaunchRuntime.color(it, Color.rgb(0x25, 0x18, 0x3D))
        }
        val fg = PrelaunchRuntime.color(campaign.optString("fg"), Color.rgb(0xFF, 0xF8, 0xED))
        root.addView(LinearLayout(root.context).apply {
            orientation = LinearLayout.HORIZONTAL
            layoutDirection = View.LAYOUT_DIRECTION_RTL
            gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(13), dp(10), dp(13), dp(10))
            background = shape(intArrayOf(bg, Color.rgb(15, 17, 36)), 15, Color.argb(95, 215, 180, 113))
            elevation = dp(2).toFloat()
            isClickable = true
            isFocusable = true
            setOnClickListener { openBook(campaign) }
            coverView = ImageView(root.context).apply {
                scaleType = ImageView.ScaleType.CENTER_CROP
                rotation = -6f
                importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
                setImageResource(R.drawable.cover)
                background = shape(intArrayOf(gold, Color.rgb(174, 134, 75)), 5)
                clipToOutline = true
                elevation = dp(4).toFloat()
            }
            addView(coverView, LinearLayout.LayoutParams(dp(42), dp(62)).apply { marginEnd = dp(14) })
            // Only https image URLs are loaded; otherwise the bundled cover stays in place.
            campaign.optString("image").takeIf { it.startsWith("https://") }?.let {
                Picasso.get().load(it).resize(dp(42), dp(62)).centerCrop()
                    .placeholder(R.drawable.cover)
                    .error(R.drawable.cover)
                    .into(coverView)
            }
            addView(LinearLayout(root.context).apply {
                orientation = LinearLayout.VERTICAL
                addView(label(if (campaign.optBoolean("is_coming_soon")) "بزودی در نشر نمونه" else "قرارِ یک داستان تازه", 9f, gold))
                titleView = label(campaign.optString("title_text"), 13f, fg).apply {
                    maxLines = 1
                    ellipsize = TextUtils.TruncateAt.END
                    setTypeface(typeface, Typeface.BOLD)
                    setPadding(0, dp(3), 0, dp(5))
                }
                addView(titleView)
                val list = mutableListOf<TextView>()
                timer = LinearLayout(root.context).apply {
                    orientation = LinearLayout.HORIZONTAL
                    // The digit row is forced left-to-right inside the right-to-left card, so days
                    // come first on the left.
                    layoutDirection = View.LAYOUT_DIRECTION_LTR
                    gravity = Gravity.START
                    listOf("روز", "ساعت", "دقیقه", "ثانیه").forEach { unit ->
                        addView(LinearLayout(root.context).apply {
                            orientation = LinearLayout.VERTICAL
                            gravity = Gravity.CENTER
                            setPadding(dp(4), dp(3), dp(4), dp(3))
                            background = shape(intArrayOf(Color.argb(18, 255, 255, 255), Color.argb(45, 0, 0, 0)), 7, Color.argb(40, 227, 201, 145))
                            val number = label("۰۰", 17f, fg).apply {
                                gravity = Gravity.CENTER
                                typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
                                minWidth = dp(28)
                                importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
                            }
                            list += number
                            addView(number)
                            addView(label(unit, 8f, gold))
                        }, LinearLayout.LayoutParams(0, dp(40), 1f).apply { marginEnd = dp(5) })
                    }
                }
                // Stored as a copy so later additions to the local list cannot change digits.
                digits = list.toList()
                addView(timer, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
                endMessage = label(campaign.optString("end_text"), 11f, gold).apply {
                    visibility = View.GONE
                    maxLines = 2
                }
                addView(endMessage)
            }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            addView(label("‹", 23f, gold).apply {
                gravity = Gravity.CENTER
                importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
            }, LinearLayout.LayoutParams(dp(18), LinearLayout.LayoutParams.WRAP_CONTENT).apply { marginStart = dp(6) })
        }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
    }

    /**
     * Does nothing until a response with a campaigns array exists.
     */
    private fun render() {
        val response = data ?: return
        // Estimates server time in seconds as the last server_time plus whole seconds elapsed
        // since arrival; for example server_time 1000 received 2,500 ms ago gives 1002.
        val now = response.optLong("server_time") + (SystemClock.elapsedRealtime() - receivedAt) / 1000
        val campaigns = response.optJSONArray("campaigns") ?: return
        // Shadows the lifecycle flag; this is the list of campaigns to show.
        val active = (0 until campaigns.length())
            .mapNotNull(campaigns::optJSONObject)
            .filter {
                // Keeps app campaigns that are not yet released, or that are released but whose
                // end_mode is anything except hide.
                it.optBoolean("app") && (it.optLong("release_at") > now ||
                    it.optString("end_mode") != "hide")
            }
        root.visibility = if (active.isEmpty()) View.GONE else View.VISIBLE
        if (active.isEmpty()) {
            campaignKey = ""
            return
        }
        // Rotate to the next campaign every 8 seconds
        val campaign = active[(seconds / 8) % active.size]
        val first = campaign.toString()
        // Comparing full JSON text means a changed field or a rotation rebuilds the card, while a
        // same-campaign tick only updates text.
        if (first != campaignKey) {
            campaignKey = first
            build(campaign)
        }
        // Clamped at zero so a past release shows the end message instead of negative digits.
        val remaining = (campaign.optLong("release_at") - now).coerceAtLeast(0)
        timer?.visibility = if (remaining > 0) View.VISIBLE else View.GONE
        endMessage?.visibility = if (remaining <= 0) View.VISIBLE else View.GONE
        // For 90,061 seconds this gives 1 day, 1 hour, 1 minute and 1 second, each formatted as
        // two digits in the fa-IR locale.
        listOf(remaining / 86_400, ((remaining / 3_600) % 24), ((remaining / 60) % 60), (remaining % 60)).forEachIndexed { index, value ->
            digits.getOrNull(index)?.text = String.format(Locale("fa", "IR"), "%02d", value)
        }
        root.contentDescription = campaign.optString("title_text") + if (remaining == 0L) {
            "، ${campaign.optString("end_text")}"
        } else {
            "، ${((remaining / 86_400))} روز و ${((remaining / 3_600) % 24)} ساعت و ${((remaining / 60) % 60)} دقیقه و ${(remaining % 60)} ثانیه تا انتشار، مشاهده کتاب"
        }
    }
}
