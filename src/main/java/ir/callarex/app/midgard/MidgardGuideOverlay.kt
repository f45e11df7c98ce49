/*
 * Presents the story bible's guide pages one at a time in a centred card, laid out right to left
 * over a nearly opaque backdrop. show() renders the current page and fades the overlay in. The
 * previous and next buttons go through move(), which re-renders after each step. Next on the last
 * page, the observatory button and any outside call all end in dismiss(), which hides the overlay
 * before it reports. The page index is kept across closings, so the caller decides with
 * show(fromStart) whether to resume or restart.
 */
package ir.callarex.app.midgard

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.material.button.MaterialButton

/**
 * The experience guide: the story bible's guide pages one at a time. The convergence page offers
 * a way to the observatory; closing the guide, by any path, reports one dismissal.
 */
class MidgardGuideOverlay(context: Context) : FrameLayout(context) {
    private val pages = MidgardStoryBible.guidePages
    /**
     * Position in pages. dismiss() does not reset it, and move() keeps it within
     * 0..pages.lastIndex. render() reads pages[index], so the story bible must supply at least one
     * page.
     */
    private var index = 0
    private var onDismissed: (() -> Unit)? = null
    private var onOpenConvergence: (() -> Unit)? = null

    private val eyebrow = label(12f, 0xFFBDAA70.toInt(), Typeface.BOLD)
    private val sigil = label(22f, 0xFFF0D77E.toInt(), Typeface.BOLD)
    private val title = label(24f, 0xFFF5DD96.toInt(), Typeface.BOLD)
    private val body = label(16f, 0xFFE7E3D9.toInt(), Typeface.NORMAL)
    private val counter = label(12f, 0xFFAEB9CA.toInt(), Typeface.NORMAL)
    /**
     * dismiss() runs before onOpenConvergence, so by the time the convergence handler runs, the
     * overlay is gone and onDismissed has already fired.
     */
    private val observatory = button("رفتن به رصدخانه", 0x49303A4C, 0xFFD5C58D.toInt()) { dismiss(); onOpenConvergence?.invoke() }
    private val previous = button("قبلی", 0x49303A4C, 0xFFD5C58D.toInt()) { move(-1) }
    private val next = button("بعدی", 0xFFE5C45F.toInt(), 0xFF191307.toInt()) { move(1) }

    init {
        layoutDirection = View.LAYOUT_DIRECTION_RTL
        // Swallows taps so the screens underneath never receive them.
        isClickable = true
        setBackgroundColor(0xF202040A.toInt())
        val card = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(22), dp(22), dp(22), dp(20))
            background = GradientDrawable().apply { setColor(0xED0A101C.toInt()); cornerRadius = dp(28).toFloat(); setStroke(dp(1), 0x9A8E753D.toInt()) }
        }
        listOf(eyebrow, sigil, title, body, counter).forEach { card.addView(it, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(8) }) }
        card.addView(observatory, LinearLayout.LayoutParams(-1, dp(48)).apply { topMargin = dp(10) })
        val actions = LinearLayout(context)
        actions.addView(previous, LinearLayout.LayoutParams(0, dp(50), 1f).apply { marginEnd = dp(5) })
        actions.addView(next, LinearLayout.LayoutParams(0, dp(50), 1f).apply { marginStart = dp(5) })
        card.addView(actions, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(6) })
        addView(card, LayoutParams(-1, -2).apply { gravity = Gravity.CENTER; marginStart = dp(18); marginEnd = dp(18) })
        // Starts hidden, and only show() makes it visible.
        visibility = View.GONE
    }

    fun setOnDismissed(value: () -> Unit) { onDismissed = value }

    fun setOnOpenConvergence(value: () -> Unit) { onOpenConvergence = value }

    /** fromStart opens at the first page; otherwise the guide reopens where it was left. */
    fun show(fromStart: Boolean) {
        if (fromStart) index = 0
        render()
        visibility = View.VISIBLE
        // Alpha is set to 0 before the 240 ms fade. dismiss() leaves alpha at 1, so without this a
        // reopened guide would appear at once instead of fading in.
        alpha = 0f
        animate().alpha(1f).setDuration(240L).start()
    }

    fun dismiss() {
        // Hidden at once, so the callback and a following show() see the overlay gone.
        animate().cancel()
        visibility = View.GONE
        alpha = 1f
        onDismissed?.invoke()
    }

    private fun move(delta: Int) {
        // Next on the last page closes the guide.
        if (delta > 0 && index == pages.lastIndex) return dismiss()
        // Clamped at both ends. For example, with five pages, index 2 and delta -1 gives 1, while
        // index 4 and delta +1 never reaches here because the guide closes instead.
        index = (index + delta).coerceIn(0, pages.lastIndex)
        render()
    }

    private fun render() {
        val page = pages[index]
        eyebrow.text = page.eyebrow
        sigil.text = page.sigil
        title.text = page.title
        body.text = page.body
        // The counter is one-based: index 0 of five pages reads as page 1 of 5.
        counter.text = "راهنمای میدگارد (ویرایش ${MidgardStoryBible.GUIDE_VERSION}) • ${index + 1} از ${pages.size}"
        // Page V is the convergence observatory.
        observatory.visibility = if (page.sigil == "V") View.VISIBLE else View.GONE
        // INVISIBLE rather than GONE keeps the weighted half of the action row, so the next button
        // stays the same width on the first page.
        previous.visibility = if (index > 0) View.VISIBLE else View.INVISIBLE
        // The label changes on the last page to match move(), where next closes the guide rather
        // than advancing.
        next.text = if (index == pages.lastIndex) "ورود به میدگارد" else "بعدی"
    }

    private fun label(size: Float, color: Int, style: Int) = TextView(context).apply {
        textSize = size
        setTextColor(color)
        gravity = Gravity.CENTER
        typeface = Typeface.create(Typeface.DEFAULT, style)
    }

    private fun button(text: String, fill: Int, color: Int, action: () -> Unit) = MaterialButton(context).apply {
        this.text = text
        isAllCaps = false
        setTextColor(color)
        backgroundTintList = ColorStateList.valueOf(fill)
        setOnClickListener { action() }
    }

    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()
}
