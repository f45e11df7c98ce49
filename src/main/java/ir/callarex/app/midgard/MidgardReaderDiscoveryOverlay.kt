/*
 * Builds, entirely in code, a reader overlay with a pulsing crack, a hint that fades in next to
 * it, and a hidden card holding a title, body text, spinner and button. Tapping the crack runs
 * reveal, which dims the overlay, fades out the crack and hint, and grows the card into view. The
 * first button press shows the spinner, disables the button and calls onClaim. The caller then
 * answers with showClaimed or showError, and each of these hides the spinner and rewires the
 * button. Layout is forced right-to-left, so END gravity and end margins place the crack and hint
 * at the left edge.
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
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.graphics.ColorUtils
import com.google.android.material.button.MaterialButton

/**
 * Overlay placed over the reader: a glowing crack at the page edge that, when
 * tapped, reveals a card for claiming a prophecy fragment.
 */
class MidgardReaderDiscoveryOverlay(
    context: Context,
    private val onClaim: () -> Unit,
    private val onReturnToMidgard: () -> Unit,
) : FrameLayout(context) {
    private val density = resources.displayMetrics.density
    private val crack: CrackView
    private val hint: TextView
    private val card: LinearLayout
    private val title: TextView
    private val body: TextView
    private val action: MaterialButton
    private val progress: ProgressBar

    init {
        layoutDirection = View.LAYOUT_DIRECTION_RTL
        // While the overlay is not clickable, touches that miss the crack fall through to the
        // reader underneath; reveal sets this to true so the dimmed overlay captures taps.
        isClickable = false
        importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
        elevation = Float.MAX_VALUE

        crack = CrackView(context).apply {
            contentDescription = "نشانه پنهان در صفحه"
            isClickable = true
            setOnClickListener { reveal() }
        }
        addView(crack, LayoutParams(dp(56), dp(172), Gravity.END or Gravity.CENTER_VERTICAL).apply {
            marginEnd = dp(8)
        })

        hint = TextView(context).apply {
            text = "چیزی اینجا با متن یکی نیست."
            setTextColor(0xFFE8CF7D.toInt())
            textSize = 12f
            gravity = Gravity.CENTER
            setPadding(dp(12), dp(8), dp(12), dp(8))
            background = rounded(0xD51A1721.toInt(), 18f, 0x6A8D7541.toInt())
            alpha = 0f
            // The hint appears 650 ms after construction and takes 500 ms to fade in.
            animate().alpha(1f).setStartDelay(650L).setDuration(500L).start()
        }
        // The end margin of 66 dp is the crack's 56 dp width plus its 8 dp margin plus a 2 dp gap,
        // so the hint sits beside the crack without overlapping it.
        addView(hint, LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
            Gravity.END or Gravity.CENTER_VERTICAL).apply { marginEnd = dp(66) })

        card = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(dp(24), dp(24), dp(24), dp(20))
            background = rounded(0xF0171720.toInt(), 26f, 0x998A7139.toInt())
            // The card stays gone and fully transparent until reveal makes it visible and animates
            // its alpha to 1.
            visibility = View.GONE
            alpha = 0f
        }

        title = TextView(context).apply {
            text = "پاره پیشگویی"
            textSize = 23f
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            setTextColor(0xFFF3D47C.toInt())
            gravity = Gravity.CENTER
        }
        body = TextView(context).apply {
            text = "خطوطی که لحظه‌ای پیش وجود نداشتند، میان حاشیه صفحه بیدار شده‌اند.\n\nاین پاره برای همه در یک جای کتاب ظاهر نمی‌شود."
            textSize = 15f
            setTextColor(0xFFEAE6DB.toInt())
            gravity = Gravity.CENTER
            setLineSpacing(dp(3).toFloat(), 1f)
            setPadding(0, dp(12), 0, 0)
        }
        progress = ProgressBar(context).apply { visibility = View.GONE }
        action = MaterialButton(context).apply {
            text = "برداشتن پاره"
            isAllCaps = false
            textSize = 15f
            setTextColor(0xFF191409.toInt())
            backgroundTintList = ColorStateList.valueOf(0xFFE6C35F.toInt())
            setOnClickListener {
                // A visible spinner means a claim is already in flight, so repeated taps are
                // ignored until showClaimed or showError hides it.
                if (progress.visibility == View.VISIBLE) return@setOnClickListener
                progress.visibility = View.VISIBLE
                isEnabled = false
                onClaim()
            }
        }
        card.addView(title, matchWrap())
        card.addView(body, matchWrap())
        card.addView(progress, LinearLayout.LayoutParams(dp(34), dp(34)).apply { topMargin = dp(12) })
        card.addView(action, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(52)).apply { topMargin = dp(14) })
        addView(card, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
            Gravity.CENTER).apply { marginStart = dp(22); marginEnd = dp(22) })
    }

    private fun reveal() {
        isClickable = true
        setBackgroundColor(0xB5000000.toInt())
        // Setting GONE when the fade ends stops the invisible crack from catching clicks and ends
        // its redraw loop.
        crack.animate().alpha(0f).setDuration(220L).withEndAction { crack.visibility = View.GONE }.start()
        hint.animate().alpha(0f).setDuration(180L).withEndAction { hint.visibility = View.GONE }.start()
        card.visibility = View.VISIBLE
        // The card starts at 92% scale and grows to full size while fading in over 320 ms.
        card.scaleX = .92f; card.scaleY = .92f
        card.animate().alpha(1f).scaleX(1f).scaleY(1f).setDuration(320L).start()
    }

    /**
     * The response's fragment, artifact and rewards fill the card. Like the other view updates
     * here, this must run on the main thread.
     */
    fun showClaimed(response: MidgardResponse) {
        progress.visibility = View.GONE
        action.isEnabled = true
        val fragment = response.fragment
        // The default title is used when there is no fragment or its title is blank.
        title.text = fragment?.title?.takeIf { it.isNotBlank() } ?: "پاره نخست ثبت شد"
        val text = fragment?.fragment_text.orEmpty().trim()
        val artifact = response.claimed_artifact?.let {
            val name = it.artifact_title?.takeIf { title -> title.isNotBlank() }
            val code = it.artifact_code?.takeIf { value -> value.isNotBlank() }
            // The artifact line appears only when the name is non-blank, and the code line is
            // added only when the code is also non-blank. For example, a name "X" with a blank
            // code gives a single line with no seal line.
            if (name == null) "" else "\n\nآوردهٔ قبیله‌ای تو: $name${code?.let { value -> "\nمهر ثبت: $value" }.orEmpty()}"
        }.orEmpty()
        val rewards = response.rewards?.let {
            buildString {
                // Null or zero values are skipped. For example, xp=50, points=0 and a blank badge
                // yield just "\n\n+50 XP".
                if ((it.xp ?: 0) > 0) append("\n\n+${it.xp} XP")
                if ((it.points ?: 0) > 0) append("  •  +${it.points} امتیاز")
                it.badge?.takeIf { badge -> badge.isNotBlank() }?.let { badge -> append("\nنشان تازه: $badge") }
            }
        }.orEmpty()
        // Blank fragment text is replaced by a fixed placeholder sentence, and the artifact and
        // rewards text is still appended.
        body.text = if (text.isBlank()) {
            "پاره در دفتر پیشگویی ثبت شد. نوشته‌هایش هنوز در سایه پنهان مانده‌اند." + artifact + rewards
        } else {
            "$text$artifact$rewards"
        }
        action.text = "بازگشت به میدگارد"
        // This replaces the claim listener, so from now on the button only navigates back and
        // never claims again.
        action.setOnClickListener { onReturnToMidgard() }
    }

    fun showError(message: String) {
        progress.visibility = View.GONE
        action.isEnabled = true
        body.text = "$message\n\nمی‌توانی دوباره تلاش کنی."
        action.text = "تلاش دوباره"
        // The retry listener sets the spinner and the disabled state itself before calling
        // onClaim, so a second failure can call showError again.
        action.setOnClickListener { progress.visibility = View.VISIBLE; action.isEnabled = false; onClaim() }
    }

    private fun rounded(fill: Int, radius: Float, stroke: Int) = GradientDrawable().apply {
        setColor(fill)
        // The radius is given in dp and scaled to pixels, which keeps the corners the same
        // physical size on any density.
        cornerRadius = radius * density
        setStroke(dp(1), stroke)
    }
    private fun matchWrap() = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    /**
     * The result is truncated toward zero. At a density of 2.625, dp(7) is 18.375, which becomes
     * 18 px.
     */
    private fun dp(value: Int) = (value * density).toInt()

    private inner class CrackView(context: Context) : View(context) {
        private val glow = Paint(Paint.ANTI_ALIAS_FLAG)
        private val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeCap = Paint.Cap.ROUND
            strokeJoin = Paint.Join.ROUND
        }
        private val path = Path()
        // Elapsed time for the pulse is measured from when the view was constructed.
        private val startedAt = System.nanoTime()
        override fun onDraw(canvas: Canvas) {
            val t = (System.nanoTime() - startedAt) / 1_000_000_000f
            val cx = width * .58f; val cy = height * .52f
            // The sine keeps pulse between 0.1 and 1.0, with a period of about 1.9 s (2π/3.3). The
            // glow alpha therefore swings between 81 and 135, and the outer stroke alpha between
            // 99 and 180.
            val pulse = (.55f + .45f * kotlin.math.sin(t * 3.3f)).coerceIn(0f, 1f)
            // The glow is centred at 58% of the width and 52% of the height, with a radius of 0.75
            // × width, and fades to transparent at its edge.
            glow.shader = RadialGradient(cx, cy, width * .75f, ColorUtils.setAlphaComponent(0xFFF1C85E.toInt(), (75 + 60 * pulse).toInt()), Color.TRANSPARENT, Shader.TileMode.CLAMP)
            canvas.drawCircle(cx, cy, width * .75f, glow)
            // The shader is cleared so the paint carries no gradient into later frames.
            glow.shader = null
            // The zigzag runs through six points, from 8% to 94% of the height, and swings left
            // and right of cx.
            path.reset(); path.moveTo(cx, height * .08f); path.lineTo(cx - width * .10f, height * .26f); path.lineTo(cx + width * .08f, height * .43f)
            path.lineTo(cx - width * .05f, height * .62f); path.lineTo(cx + width * .12f, height * .82f); path.lineTo(cx + width * .02f, height * .94f)
            // A wide translucent stroke and then a 1 dp bright core are drawn along the same path,
            // which gives a glowing line.
            stroke.color = ColorUtils.setAlphaComponent(0xFFFFD96D.toInt(), (90 + 90 * pulse).toInt()); stroke.strokeWidth = dp(7).toFloat(); canvas.drawPath(path, stroke)
            stroke.color = 0xFFFFE8A7.toInt(); stroke.strokeWidth = dp(1).toFloat(); canvas.drawPath(path, stroke)
            // dir −1 sends the branch toward smaller x and dir 1 toward larger x, and length is a
            // fraction of the width.
            drawBranch(canvas, cx, height * .43f, -1, .28f)
            drawBranch(canvas, cx - width * .05f, height * .62f, 1, .34f)
            // This schedules the next frame, so the view redraws continuously while it is drawn.
            postInvalidateOnAnimation()
        }
        private fun drawBranch(canvas: Canvas, x: Float, y: Float, dir: Int, length: Float) {
            // drawBranch reuses the shared path, so it must run only after the main crack has been
            // stroked. Each branch is two segments rising 7% and then 14% of the height.
            path.reset(); path.moveTo(x, y); path.lineTo(x + dir * width * length, y - height * .07f); path.lineTo(x + dir * width * (length + .08f), y - height * .14f)
            stroke.color = 0xB0FFE4A0.toInt(); stroke.strokeWidth = dp(1).toFloat(); canvas.drawPath(path, stroke)
        }
    }
}
