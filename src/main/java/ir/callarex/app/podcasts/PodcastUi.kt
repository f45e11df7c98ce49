/*
 * Builds themed Android views for podcast screens in code. The palette is fixed once at
 * construction from the night-mode flag, so an instance created before a theme change keeps the
 * old colors. Every size goes through dp. producer combines card, image and text into a clickable
 * tile built from a producer JSON object.
 */
package ir.callarex.app.podcasts

import android.content.Context
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import com.squareup.picasso.Picasso
import ir.callarex.app.R
import org.json.JSONObject

class PodcastUi(val context: Context) {
    /**
     * True only when the night bits equal UI_MODE_NIGHT_YES; an undefined mode counts as light.
     */
    val night = context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES
    val background = Color.parseColor(if (night) "#151827" else "#F7F5FB")
    val surface = Color.parseColor(if (night) "#24283C" else "#FFFFFF")
    val ink = Color.parseColor(if (night) "#F4EFFB" else "#29233F")
    val muted = Color.parseColor(if (night) "#BAB7CC" else "#777189")
    val accent = Color.parseColor(if (night) "#C4ADFF" else "#69539B")
    /**
     * Truncates toward zero: at density 2.75, dp(6) is 16.5, giving 16 pixels.
     */
    fun dp(n: Int) = (n * context.resources.displayMetrics.density).toInt()
    /**
     * Only sizes of 18f and above become bold, so the 17f producer title keeps normal weight.
     */
    fun text(value: String, size: Float = 16f, secondary: Boolean = false) = TextView(context).apply { text = value; textSize = size; setTextColor(if (secondary) muted else ink); setPadding(dp(12), dp(8), dp(12), dp(8)); textDirection = View.TEXT_DIRECTION_RTL; if (size >= 18f) setTypeface(typeface, Typeface.BOLD) }
    /**
     * Primary buttons fill with accent and draw their text in the background color; the others use
     * surface with ink text. Minimum widths are zeroed, leaving width to the label and padding.
     */
    fun button(value: String, primary: Boolean = false, action: () -> Unit) = MaterialButton(context).apply { text = value; isAllCaps = false; textSize = 13f; cornerRadius = dp(18); minHeight = dp(48); minWidth = 0; minimumWidth = 0; setPadding(dp(8), dp(4), dp(8), dp(4)); insetTop = dp(3); insetBottom = dp(3); backgroundTintList = ColorStateList.valueOf(if (primary) accent else surface); setTextColor(if (primary) this@PodcastUi.background else ink); strokeWidth = dp(1); strokeColor = ColorStateList.valueOf(if (primary) accent else Color.parseColor(if (night) "#45445E" else "#E5DFF0")); setOnClickListener { action() } }
    /**
     * Width -1 matches the parent and height -2 wraps the content, with 6dp margins on every side;
     * the params are LinearLayout ones.
     */
    fun card() = MaterialCardView(context).apply { radius = dp(20).toFloat(); cardElevation = dp(1).toFloat(); setCardBackgroundColor(surface); strokeWidth = dp(1); strokeColor = Color.parseColor(if (night) "#393C54" else "#E7E0F0"); layoutParams = LinearLayout.LayoutParams(-1, -2).apply { setMargins(dp(6), dp(6), dp(6), dp(6)) } }
    fun image(url: String, size: Int) = ImageView(context).apply {
        layoutParams = LinearLayout.LayoutParams(dp(size), dp(size)); scaleType = ImageView.ScaleType.CENTER_CROP
        // The rounded background combined with clipToOutline clips the picture to 20dp corners.
        background = GradientDrawable().apply { cornerRadius = dp(20).toFloat(); setColor(surface) }
        clipToOutline = true; contentDescription = "نشان پادکست و تولیدکننده"; setImageResource(R.drawable.cover)
        // The bundled cover shows first. Only http or https URLs are loaded, resized to the square
        // dp size, with the cover as placeholder and error image; any other string, including
        // empty, keeps the cover.
        if (url.startsWith("https://") || url.startsWith("http://")) Picasso.get().load(url).resize(dp(size), dp(size)).centerCrop().placeholder(R.drawable.cover).error(R.drawable.cover).into(this)
    }
    fun producer(p: JSONObject, action: () -> Unit): View = card().apply {
        // Screen readers announce the title and author joined by a separator, both empty when
        // missing.
        isClickable = true; isFocusable = true; contentDescription = p.optString("title") + "، " + p.optString("author")
        addView(LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER; setPadding(dp(8), dp(16), dp(8), dp(12))
            addView(image(p.optString("image"), 96))
            // Setting both minLines and maxLines to 2 gives every tile the same title height, and
            // longer titles are ellipsized.
            addView(text(p.optString("title"), 17f).apply { gravity = Gravity.CENTER; maxLines = 2; minLines = 2; ellipsize = TextUtils.TruncateAt.END })
            addView(text(p.optString("author"), 12f, true).apply { gravity = Gravity.CENTER; maxLines = 1; ellipsize = TextUtils.TruncateAt.END })
            // optInt yields 0 when episode_count is absent or not numeric.
            addView(text(p.optInt("episode_count").toString() + " قسمت  ·  ورود به پادکست", 11f, true).apply { gravity = Gravity.CENTER })
        })
        setOnClickListener { action() }
    }
}
