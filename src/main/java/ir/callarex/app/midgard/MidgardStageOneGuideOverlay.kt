/*
 * Full-screen right-to-left overlay that steps the user through the stage-one guide pages, one
 * card at a time. The init block builds one card once: labels, a round sigil, a horizontal
 * progress bar and two buttons. After that, render() only swaps the card's contents for the page
 * at index. show() resets to the first page and fades in. The buttons call move(), which changes
 * index or, past the last page, fades out and fires onFinished. The back key and dismiss() fade
 * out and fire onDismissed. The view starts GONE, so nothing appears until show() is called.
 */
package ir.callarex.app.midgard

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import com.google.android.material.button.MaterialButton

class MidgardStageOneGuideOverlay @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {

    /**
     * Called after the fade-out that follows advancing past the last page; dismiss() never calls
     * it.
     */
    var onFinished: (() -> Unit)? = null
    /**
     * Called when the fade-out started by dismiss() ends, including a dismiss() triggered by the
     * back key.
     */
    var onDismissed: (() -> Unit)? = null

    private val pages = MidgardStoryBible.stageOneGuidePages
    /**
     * Zero-based position in pages; show() resets it to 0, and move() keeps it within
     * 0..lastIndex.
     */
    private var index = 0

    private val card = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        gravity = Gravity.CENTER_HORIZONTAL
        setPadding(dp(22), dp(22), dp(22), dp(20))
        // Hex literals above 0x7FFFFFFF are Long in Kotlin, so they need toInt(). Values that fit,
        // like the sigil fill below, are already Int.
        background = rounded(0xED0A101C.toInt(), 28f, 0x9A8E753D.toInt())
    }
    private val eyebrow = label(12f, 0xFFBDAA70.toInt(), Typeface.BOLD)
    private val sigil = label(20f, 0xFFF0D77E.toInt(), Typeface.BOLD).apply {
        gravity = Gravity.CENTER
        // A 100dp radius on a 60dp square rounds the sigil into a circle.
        background = rounded(0x50202B42, 100f, 0x9B9A7A3F.toInt())
    }
    private val title = label(25f, 0xFFF5DD96.toInt(), Typeface.BOLD).apply {
        setPadding(0, dp(14), 0, dp(11))
    }
    private val body = label(16f, 0xFFE7E3D9.toInt(), Typeface.NORMAL).apply {
        setLineSpacing(dp(4).toFloat(), 1f)
    }
    private val counter = label(12f, 0xFFAEB9CA.toInt(), Typeface.NORMAL).apply {
        setPadding(0, dp(13), 0, dp(5))
    }
    private val progress = ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal).apply {
        // Progress runs from 1 to pages.size, so the first page already shows one filled step;
        // render() keeps it at index + 1.
        max = pages.size
        progress = 1
        isIndeterminate = false
        progressTintList = ColorStateList.valueOf(0xFFE5C45F.toInt())
        progressBackgroundTintList = ColorStateList.valueOf(0xFF222B39.toInt())
    }
    private val previous = button("بازگشت", 0x49303A4C, 0xFFD5C58D.toInt()) { move(-1) }
    private val next = button("ادامهٔ مأموریت", 0xFFE5C45F.toInt(), 0xFF191307.toInt()) { move(1) }

    init {
        layoutDirection = View.LAYOUT_DIRECTION_RTL
        // Being clickable makes the full-screen overlay take touches, so views underneath do not
        // react while it is shown.
        isClickable = true
        // Lets requestFocus() in show() succeed in touch mode, which the key listener below needs
        // in order to receive the back key.
        isFocusableInTouchMode = true
        background = GradientDrawable(
            GradientDrawable.Orientation.TOP_BOTTOM,
            intArrayOf(0xFF02040A.toInt(), 0xFF0D1424.toInt(), 0xFF000000.toInt())
        )

        card.addView(eyebrow, matchWrap())
        card.addView(
            sigil,
            LinearLayout.LayoutParams(dp(60), dp(60)).apply { topMargin = dp(14) }
        )
        card.addView(title, matchWrap())
        card.addView(body, matchWrap())
        card.addView(counter, matchWrap())
        card.addView(progress, LinearLayout.LayoutParams(-1, dp(7)))

        val actions = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER
        }
        // Under RTL the first child sits on the right, so previous is on the right, and the two
        // 5dp margins leave a 10dp gap.
        actions.addView(
            previous,
            LinearLayout.LayoutParams(0, dp(50), 1f).apply { marginEnd = dp(5) }
        )
        actions.addView(
            next,
            LinearLayout.LayoutParams(0, dp(50), 1f).apply { marginStart = dp(5) }
        )
        card.addView(actions, matchWrap().apply { topMargin = dp(14) })

        addView(
            card,
            FrameLayout.LayoutParams(-1, -2).apply {
                gravity = Gravity.CENTER
                marginStart = dp(18)
                marginEnd = dp(18)
            }
        )

        // Reacts only to the key-up of back, so one press dismisses once; other keys return false
        // and pass on.
        setOnKeyListener { _, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
                dismiss()
                true
            } else false
        }
        // Hidden until show() is called.
        visibility = View.GONE
    }

    fun show() {
        index = 0
        // No card animation here, because the whole overlay fades in from alpha 0 over 240ms
        // instead.
        render(animated = false)
        visibility = View.VISIBLE
        alpha = 0f
        requestFocus()
        animate().alpha(1f).setDuration(240).start()
    }

    fun dismiss() {
        animate()
            .alpha(0f)
            .setDuration(170)
            .withEndAction {
                visibility = View.GONE
                // Restores full alpha after hiding so the view is not left transparent; show()
                // sets it to 0 again before fading in.
                alpha = 1f
                onDismissed?.invoke()
            }
            .start()
    }

    private fun move(delta: Int) {
        // Moving forward from the last page closes the guide and reports completion.
        if (delta > 0 && index == pages.lastIndex) {
            animate()
                .alpha(0f)
                .setDuration(170)
                .withEndAction {
                    visibility = View.GONE
                    alpha = 1f
                    onFinished?.invoke()
                }
                .start()
            return
        }
        // Clamps both ends. With five pages, index 0 minus 1 stays 0, and moving forward from
        // index 4 never reaches this line because the branch above handles it.
        index = (index + delta).coerceIn(0, pages.lastIndex)
        render(animated = true)
    }

    private fun render(animated: Boolean) {
        val page = pages[index]
        eyebrow.text = page.eyebrow
        sigil.text = page.sigil
        title.text = page.title
        body.text = page.body
        // With index 2 of five pages, this shows 3 of 5 and fills three of the five progress
        // steps.
        counter.text = "${index + 1} از ${pages.size}"
        progress.progress = index + 1
        // Hiding previous on the first page means move(-1) is not offered there.
        previous.visibility = if (index > 0) View.VISIBLE else View.GONE
        next.text = if (index == pages.lastIndex) "آغاز مأموریت نخست" else "ادامهٔ راهنما"
        // Only page changes animate: the card fades up from 35% alpha and from 12dp lower, while
        // the sigil turns from -8 degrees, all over 250ms.
        if (!animated) return
        AnimatorSet().apply {
            playTogether(
                ObjectAnimator.ofFloat(card, View.ALPHA, 0.35f, 1f),
                ObjectAnimator.ofFloat(card, View.TRANSLATION_Y, dp(12).toFloat(), 0f),
                ObjectAnimator.ofFloat(sigil, View.ROTATION, -8f, 0f)
            )
            duration = 250
            start()
        }
    }

    private fun label(sizeSp: Float, color: Int, style: Int): TextView =
        TextView(context).apply {
            textSize = sizeSp
            setTextColor(color)
            gravity = Gravity.CENTER
            setTypeface(Typeface.create(Typeface.DEFAULT, style))
        }

    private fun button(
        label: String,
        fill: Int,
        textColor: Int,
        action: () -> Unit
    ): MaterialButton = MaterialButton(context).apply {
        text = label
        textSize = 14f
        isAllCaps = false
        setTextColor(textColor)
        backgroundTintList = ColorStateList.valueOf(fill)
        setOnClickListener { action() }
    }

    private fun rounded(fill: Int, radiusDp: Float, stroke: Int): GradientDrawable =
        GradientDrawable().apply {
            setColor(fill)
            // radiusDp is passed to dp() as an Int, so any fraction is dropped.
            cornerRadius = dp(radiusDp.toInt()).toFloat()
            setStroke(dp(1), stroke)
        }

    private fun matchWrap(): LinearLayout.LayoutParams =
        LinearLayout.LayoutParams(-1, -2)

    /**
     * Truncates rather than rounds: at density 2.75, dp(22) is 60.5 and becomes 60.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()
}
