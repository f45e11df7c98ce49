/*
 * Shows a guide portrait in the top-left corner; tapping it opens a speech bubble that steps
 * through a fixed list of text pages using previous, next and close buttons. Each page is revealed
 * one character at a time by a Runnable that re-posts itself on a main-thread Handler. When
 * reduced motion applies, the whole text appears at once. The host calls resume to allow typing
 * and start the portrait's looping bob and tilt, and pause to stop both. Detaching from the window
 * also calls pause.
 */
package ir.callarex.app.catalogs

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.ViewGroup
import android.view.accessibility.AccessibilityManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import ir.callarex.app.R

class WorldGuideView(context: Context) : FrameLayout(context) {
    /**
     * Main-looper handler, so typing steps run on the UI thread and can be cancelled with
     * removeCallbacks.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val pages = listOf(
        "سلام، مسافر خیال! من راهنمای این سرزمینم. با «بعدی» مکان‌ها را بشناس؛ برای سفر، حباب را ببند و مکان دلخواهت را لمس کن.",
        "تالار نجواها، دروازهٔ کتاب‌های صوتی است؛ اینجا داستان‌ها را می‌شنوی.",
        "جزایر نقش‌ونگار تو را به مرکز پادکست می‌برند. تصویر پادکست را انتخاب کن و از میان قسمت‌هایش، صدای دلخواهت را بشنو.",
        "شهر کتیبه‌ها، جای کتاب‌های متنی و خواندن است.",
        "دژ نویسندگان، تو را به دفترچه‌های جامعهٔ نویسندگان و داستان های سریالی می‌برد.",
        "دروازهٔ پیشگویی، ورودی ماجراجویی داستانی میدگارد است.",
        "برای سفر به جنگل قصه‌های گمشده و فانوس رویدادها باید به جادوگری قدرتمند تبدیل شوی.."
    )
    /**
     * Stays within 0..pages.lastIndex because showPage disables previous on the first page and
     * next on the last.
     */
    private var page = 0
    /**
     * Number of characters of the current page shown so far; reset to 0 whenever a page is shown.
     */
    private var count = 0
    /**
     * Set by resume and cleared by pause; the typing runnable does nothing while it is false.
     */
    private var running = false
    private var bob: ObjectAnimator? = null
    private var turn: ObjectAnimator? = null
    private val portrait = ImageButton(context)
    private val bubble = LinearLayout(context)
    private val message = TextView(context)
    private val counter = TextView(context)
    private val previous = Button(context)
    private val next = Button(context)
    /**
     * Each run shows one more character and re-posts itself after 32 ms until the page is
     * complete, so a 60-character page takes about 59 re-posts, roughly 1.9 s. It stops early if
     * the view is paused or the bubble is hidden.
     */
    private val type = object : Runnable {
        override fun run() {
            if (!running || bubble.visibility != VISIBLE) return
            val t = pages[page]
            count = (count + 1).coerceAtMost(t.length)
            message.text = t.take(count)
            if (count < t.length) handler.postDelayed(this, 32)
        }
    }

    init {
        layoutDirection = LAYOUT_DIRECTION_LTR
        clipChildren = false
        portrait.setImageResource(R.drawable.ketabestan_world_sage)
        portrait.scaleType = ImageView.ScaleType.FIT_CENTER
        portrait.setBackgroundColor(Color.TRANSPARENT)
        portrait.setPadding(0, 0, 0, 0)
        portrait.contentDescription = "راهنمای جهان؛ لمس برای آشنایی با مقصدها"
        // A large camera distance keeps the rotationY tilt from distorting the image in
        // perspective.
        portrait.cameraDistance = dp(1000).toFloat()
        // Works as a toggle: a visible bubble is dismissed, while a hidden one is shown and its
        // current page restarts.
        portrait.setOnClickListener { if (bubble.visibility == VISIBLE) dismiss() else { bubble.visibility = VISIBLE; showPage() } }
        addView(portrait, LayoutParams(dp(96), dp(110), Gravity.TOP or Gravity.LEFT).apply { leftMargin = dp(4); topMargin = dp(4) })

        bubble.orientation = LinearLayout.VERTICAL
        // The root is LTR so the portrait stays on the left, and the bubble is RTL. The nav row
        // inherits RTL from the bubble, so its buttons are laid out right to left.
        bubble.layoutDirection = LAYOUT_DIRECTION_RTL
        bubble.setPadding(dp(16), dp(12), dp(16), dp(8))
        bubble.background = GradientDrawable().apply {
            setColor(Color.parseColor("#F2131F2D")); cornerRadius = dp(18).toFloat(); setStroke(dp(1), Color.parseColor("#C9AD67"))
        }
        bubble.elevation = dp(8).toFloat()
        bubble.visibility = GONE
        // Being clickable lets the bubble consume taps instead of passing them to views
        // underneath.
        bubble.isClickable = true
        message.setTextColor(Color.parseColor("#F5E6B9"))
        message.textSize = 16f
        message.textDirection = TextView.TEXT_DIRECTION_RTL
        message.gravity = Gravity.RIGHT
        message.setLineSpacing(dp(4).toFloat(), 1f)
        message.importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_YES
        // Tapping the text skips the rest of the typing animation.
        message.setOnClickListener { finishTyping() }
        val scroll = ScrollView(context).apply { addView(message) }
        // The fixed 150 dp height keeps the bubble from resizing as text is typed; longer pages
        // scroll.
        bubble.addView(scroll, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(150)))

        val nav = LinearLayout(context).apply { gravity = Gravity.CENTER_VERTICAL }
        fun style(b: Button, t: String, click: () -> Unit) {
            b.text = t; b.textSize = 12f; b.minWidth = 0; b.minimumWidth = 0; b.minHeight = dp(48); b.setPadding(dp(4), 0, dp(4), 0); b.setTextColor(Color.parseColor("#F5E6B9")); b.backgroundTintList = ColorStateList.valueOf(Color.parseColor("#263749")); b.setOnClickListener { click() }
        }
        style(previous, "قبلی") { page--; showPage() }
        style(next, "بعدی") { page++; showPage() }
        val close = Button(context)
        style(close, "بستن") { dismiss() }
        counter.setTextColor(Color.parseColor("#F5E6B9")); counter.gravity = Gravity.CENTER; counter.textSize = 12f
        nav.addView(previous, LinearLayout.LayoutParams(0, dp(48), 1f))
        nav.addView(counter, LinearLayout.LayoutParams(dp(42), dp(48)))
        nav.addView(next, LinearLayout.LayoutParams(0, dp(48), 1f))
        nav.addView(close, LinearLayout.LayoutParams(0, dp(48), 1f))
        bubble.addView(nav)
        addView(bubble, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP).apply { leftMargin = dp(12); rightMargin = dp(12); topMargin = dp(112) })
    }

    /** Converts a design-space measurement into pixels for the current display density. */
    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()

    /**
     * True when the system animator scale is off (API 26 and up) or touch exploration is enabled.
     */
    private fun reducedMotion() =
        ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !ValueAnimator.areAnimatorsEnabled()) ||
            (context.getSystemService(Context.ACCESSIBILITY_SERVICE) as AccessibilityManager).isTouchExplorationEnabled)

    /**
     * Cancels any pending typing step first, so two runnables never type the same page at once.
     * The content description holds the full page, so screen readers hear all of it. If the view
     * is not running, the text stays blank until resume posts the typing step.
     */
    private fun showPage() {
        handler.removeCallbacks(type); count = 0; message.text = ""
        previous.isEnabled = page > 0; next.isEnabled = page < pages.lastIndex
        counter.text = "${page + 1}/${pages.size}"
        message.contentDescription = pages[page]
        if (reducedMotion()) finishTyping() else if (running) handler.post(type)
    }

    private fun finishTyping() { handler.removeCallbacks(type); count = pages[page].length; message.text = pages[page] }
    /**
     * Keeps page and count, so reopening from the portrait restarts the same page from the
     * beginning.
     */
    fun dismiss() { bubble.visibility = GONE; handler.removeCallbacks(type) }

    /** Resumes typing and starts the guide's idle motion. */
    fun resume() {
        running = true
        // Restarts typing only for an unfinished page in a visible bubble, removing any pending
        // post before posting again.
        if (bubble.visibility == VISIBLE && count < pages[page].length) if (reducedMotion()) finishTyping() else { handler.removeCallbacks(type); handler.post(type) }
        // The null check stops repeated resume calls from stacking extra infinite animators.
        if (!reducedMotion() && bob == null) {
            bob = ObjectAnimator.ofFloat(portrait, "translationY", 0f, -dp(3).toFloat(), 0f).apply { duration = 4200; repeatCount = ObjectAnimator.INFINITE; start() }
            turn = ObjectAnimator.ofFloat(portrait, "rotationY", -3f, 3f, -3f).apply { duration = 6100; repeatCount = ObjectAnimator.INFINITE; start() }
        }
    }

    /** Stops motion and typing. */
    fun pause() {
        running = false
        handler.removeCallbacks(type)
        // Clearing the references lets the next resume create fresh animators.
        bob?.cancel(); turn?.cancel(); bob = null; turn = null
    }

    override fun onDetachedFromWindow() {
        // Stops the pending handler posts and the infinite animators once the view leaves its
        // window.
        pause()
        super.onDetachedFromWindow()
    }
}
