/*
 * Shows a full-screen overlay that starts as a pulsing drawn emblem with a hint label; tapping the
 * emblem dims the background, fades both out and scales a card in. The card's button runs
 * beginClaim, which shows a spinner, disables the button and calls onClaim. The host must then
 * call showClaimed or showError, and each of them hides the spinner, re-enables the button and
 * rebinds its click listener. After showClaimed the button calls onReturnToMidgard, while after
 * showError it retries the claim.
 */
package ir.callarex.app.midgard

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RadialGradient
import android.graphics.Shader
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.core.graphics.ColorUtils

import com.google.android.material.button.MaterialButton

import kotlin.math.sin

class MidgardPhaseTwoReaderOverlay(
    context: Context,
    private val onClaim: () -> Unit,
    private val onReturnToMidgard: () -> Unit,
) : FrameLayout(context) {

    private val density = resources.displayMetrics.density
    private val mark: RoyalMarkView
    private val hint: TextView
    private val card: LinearLayout
    private val title: TextView
    private val body: TextView
    private val progress: ProgressBar
    private val action: MaterialButton

    init {
        // RTL direction makes every START gravity and marginStart below resolve to the right edge,
        // since children inherit this direction.
        layoutDirection = LAYOUT_DIRECTION_RTL
        // The largest possible elevation sorts this overlay above any sibling with a finite
        // elevation.
        elevation = Float.MAX_VALUE
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_YES

        mark = RoyalMarkView(context).apply {
            isClickable = true
            contentDescription = "شاهد تاریخی پنهان"
            setOnClickListener { reveal() }
        }
        // The emblem is a fixed 74 by 150 dp box, vertically centred and inset 8 dp from the start
        // edge.
        addView(mark, LayoutParams(dp(74), dp(150), Gravity.START or Gravity.CENTER_VERTICAL).apply {
            marginStart = dp(8)
        })

        hint = TextView(context).apply {
            text = "مُهری روی این ثبت بیدار شده است."
            textSize = 12f
            setTextColor(0xFFEED681.toInt())
            gravity = Gravity.CENTER
            setPadding(dp(12), dp(8), dp(12), dp(8))
            background = rounded(0xD30D1521.toInt(), 18f, 0x827A6635.toInt())
        }
        // The 76 dp start margin places the hint next to the emblem's strip rather than on top of
        // it.
        addView(hint, LayoutParams(
            LayoutParams.WRAP_CONTENT,
            LayoutParams.WRAP_CONTENT,
            Gravity.START or Gravity.CENTER_VERTICAL
        ).apply { marginStart = dp(76) })

        // The card starts GONE and fully transparent so reveal can fade it in from nothing.
        card = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(dp(24), dp(24), dp(24), dp(20))
            background = rounded(0xF00B111B.toInt(), 26f, 0xA28E7336.toInt())
            visibility = View.GONE
            alpha = 0f
        }

        title = TextView(context).apply {
            text = "روایت تاج"
            textSize = 23f
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            setTextColor(0xFFF3D47C.toInt())
            gravity = Gravity.CENTER
        }
        body = TextView(context).apply {
            text = "این صفحه قرار نیست به\u200cعنوان حقیقت نهایی تفسیر شود. بازی فقط وجود و محل این شاهد را برای پرونده «دو تاج، یک جنگ» ثبت می\u200cکند.\n\nثبت آن یک سهم به هدف مشترک فرقه تو اضافه می\u200cکند."
            textSize = 15f
            setTextColor(0xFFEAE6DB.toInt())
            gravity = Gravity.CENTER
            setLineSpacing(dp(3).toFloat(), 1f)
            setPadding(0, dp(12), 0, 0)
        }
        progress = ProgressBar(context).apply { visibility = View.GONE }
        action = MaterialButton(context).apply {
            text = "ثبت شاهد برای فرقه"
            isAllCaps = false
            textSize = 15f
            setTextColor(0xFF181307.toInt())
            backgroundTintList = ColorStateList.valueOf(0xFFE4C15C.toInt())
            setOnClickListener { beginClaim() }
        }
        card.addView(title, matchWrap())
        card.addView(body, matchWrap())
        card.addView(progress, LinearLayout.LayoutParams(dp(34), dp(34)).apply { topMargin = dp(12) })
        card.addView(action, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, dp(52)).apply {
            topMargin = dp(14)
        })

        addView(card, LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.WRAP_CONTENT,
            Gravity.CENTER
        ).apply {
            marginStart = dp(22)
            marginEnd = dp(22)
        })
    }

    private fun reveal() {
        setBackgroundColor(0xB8000000.toInt())
        // Making the emblem GONE after the fade also ends RoyalMarkView's per-frame redraw loop,
        // because a GONE view is never drawn and so never reschedules itself.
        mark.animate().alpha(0f).setDuration(180).withEndAction { mark.visibility = View.GONE }.start()
        hint.animate().alpha(0f).setDuration(180).withEndAction { hint.visibility = View.GONE }.start()
        card.visibility = View.VISIBLE
        // The card grows from 92% to full size while its alpha goes from 0 to 1 over the same 320
        // ms.
        card.scaleX = 0.92f
        card.scaleY = 0.92f
        card.animate().alpha(1f).scaleX(1f).scaleY(1f).setDuration(320).start()
    }

    private fun beginClaim() {
        // The spinner's visibility doubles as the in-flight flag, so repeated taps before
        // showClaimed or showError do not call onClaim twice.
        if (progress.visibility == View.VISIBLE) return
        progress.visibility = View.VISIBLE
        action.isEnabled = false
        onClaim()
    }

    fun showClaimed(response: MidgardResponse) {
        progress.visibility = View.GONE
        action.isEnabled = true
        // A null phase2 or team_matrix leaves items empty, and no progress line is added.
        val matrix = response.phase2?.team_matrix
        val artifact = response.claimed_artifact
        // Each item reads title: count/target with fallbacks, e.g. items (A, 3, 5) and (null,
        // null, 10) give "A: 3/5  •  <default label>: 0/10".
        val items = matrix?.items.orEmpty().joinToString("  •  ") { item ->
            "${item.title ?: "شاهد"}: ${item.count ?: 0}/${item.target ?: 0}"
        }
        title.text = "شاهد ثبت شد"
        body.text = buildString {
            append("گزارش تو به پرونده جمعی فرقه افزوده شد. این ثبت پاسخ نهایی جنگ نیست؛ فقط یکی از سه شاهد لازم است.")
            // The artifact paragraph appears only for a non-blank title, and the code line is
            // nested inside it, so a code without a title is never shown.
            artifact?.artifact_title?.takeIf { it.isNotBlank() }?.let {
                append("\n\nحرم قبیله این شاهد را به «$it» تبدیل کرد.")
                artifact.artifact_code?.takeIf { code -> code.isNotBlank() }
                    ?.let { code -> append("\nمهر ثبت: $code") }
            }
            if (items.isNotBlank()) append("\n\n$items")
            // A null milestone flag is treated as not reached.
            if (matrix?.milestone_reached == true) {
                append("\n\nسه شاخه شاهد به آستانه رسیدند؛ لایه بعدی پرونده در جهان باز شده است.")
            }
        }
        action.text = "بازگشت به پرونده جنگ"
        // Replacing the listener means later taps return to the host instead of claiming again.
        action.setOnClickListener { onReturnToMidgard() }
    }

    /**
     * The title is left as it was; only the body, the button text and the listener are reset.
     */
    fun showError(message: String) {
        progress.visibility = View.GONE
        action.isEnabled = true
        body.text = "$message\n\nبرای ثبت شاهد دوباره تلاش کن."
        action.text = "تلاش دوباره"
        action.setOnClickListener { beginClaim() }
    }

    private fun rounded(fill: Int, radiusDp: Float, strokeColor: Int): GradientDrawable =
        GradientDrawable().apply {
            setColor(fill)
            // The radius is given in dp and scaled to pixels here; the stroke is always 1 dp.
            cornerRadius = radiusDp * density
            setStroke(dp(1), strokeColor)
        }

    private fun matchWrap() = LinearLayout.LayoutParams(
        LayoutParams.MATCH_PARENT,
        LayoutParams.WRAP_CONTENT
    )

    /**
     * Conversion truncates toward zero, e.g. 74 dp at density 2.625 is 194.25 and becomes 194 px.
     */
    private fun dp(value: Int) = (value * density).toInt()

    /**
     * Draws a pulsing glow, a ring and a closed crown-like outline, and redraws itself every frame
     * while it is drawn.
     */
    private inner class RoyalMarkView(context: Context) : View(context) {
        private val glow = Paint(Paint.ANTI_ALIAS_FLAG)
        private val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeCap = Paint.Cap.ROUND
            strokeJoin = Paint.Join.ROUND
        }
        private val path = Path()
        // The pulse phase is measured from construction time, so each new emblem starts its cycle
        // at the same point.
        private val started = System.nanoTime()

        override fun onDraw(canvas: Canvas) {
            // Pulse value oscillating between 0 and 1, driving glow and outline alpha.
            val seconds = (System.nanoTime() - started) / 1_000_000_000f
            // The sine completes one cycle about every 2.24 s (2π / 2.8), so the glow alpha swings
            // between 55 and 125 and the stroke alpha between 130 and 230.
            val pulse = 0.5f + 0.5f * sin(seconds * 2.8f)
            val cx = width * 0.5f
            val cy = height * 0.48f

            // A new gradient is built on each frame because its centre colour alpha changes with
            // the pulse.
            glow.shader = RadialGradient(
                cx,
                cy,
                width * 0.75f,
                ColorUtils.setAlphaComponent(0xFFE7C45F.toInt(), (55 + 70 * pulse).toInt()),
                Color.TRANSPARENT,
                Shader.TileMode.CLAMP
            )
            canvas.drawCircle(cx, cy, width * 0.72f, glow)
            // Clearing the shader keeps the paint plain for any later use.
            glow.shader = null

            stroke.color = ColorUtils.setAlphaComponent(
                0xFFFFDF7D.toInt(),
                (130 + 100 * pulse).toInt()
            )
            stroke.strokeWidth = dp(2).toFloat()
            canvas.drawCircle(cx, cy, width * 0.26f, stroke)

            path.reset()
            // The points run from the lower left to a peak, down to a central dip, up to a second
            // peak and to the lower right, all offset from the centre as fractions of the view
            // size.
            path.moveTo(cx - width * 0.22f, cy + height * 0.05f)
            path.lineTo(cx - width * 0.12f, cy - height * 0.08f)
            path.lineTo(cx, cy - height * 0.01f)
            path.lineTo(cx + width * 0.12f, cy - height * 0.08f)
            path.lineTo(cx + width * 0.22f, cy + height * 0.05f)
            path.close()
            canvas.drawPath(path, stroke)
            // Requesting the next frame here keeps the animation going for as long as the view is
            // drawn.
            postInvalidateOnAnimation()
        }
    }
}
