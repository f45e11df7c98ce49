/*
 * Builds a full-screen scene with a hold-to-confirm interaction: a background image, far fog, a
 * gradient vignette, drifting particles, three tappable circular portals, a hold seal and near
 * fog, stacked in that order. bind() writes each portal's count label, badge, ring and pulse from
 * a MidgardPhase2Dto, and should run before a portal is focused so the assigned flag and source
 * kind are set. Tapping a portal, or focusAssigned(), goes through focusWitness(), which swaps and
 * zooms the background, fades every portal out, shows the seal only for the assigned "world"
 * witness and reports a WitnessVisual. showOverview() brings the portals back. Holding the seal
 * until its ring fills fires onWorldWitnessCompleted, and the fog and pulse loops re-schedule
 * themselves until cancelled or detached.
 */
package ir.callarex.app.midgard

import android.animation.Animator
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Outline
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.Shader
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewOutlineProvider
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.core.graphics.ColorUtils

import ir.callarex.app.R

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin
import kotlin.random.Random

class MidgardPhaseTwoView(context: Context) : FrameLayout(context) {
    /**
     * Passed to onWitnessSelected; count and target are parsed back from the portal label, and
     * sourceKind is non-null only for the assigned code.
     */
    data class WitnessVisual(val code: String, val title: String, val count: Int, val target: Int, val assigned: Boolean, val sourceKind: String?)

    /**
     * label, badge and count are children 1, 2 and 3 of root, in the order createPortal adds them;
     * assigned is rewritten by bind and read by the pulse loop and showOverview.
     */
    private data class Portal(val root: FrameLayout, val ring: FrameLayout, val label: TextView, val badge: TextView, val count: TextView, val title: String, var assigned: Boolean = false)

    private val density = resources.displayMetrics.density
    private val base = ImageView(context)
    private val vignette = View(context)
    private val fogBack = ImageView(context)
    private val fogFront = ImageView(context)
    private val particleLayer = PhaseTwoParticleView(context)
    /**
     * Insertion-ordered map keyed by witness code; the keys are matched against the DTO item codes
     * and witness_type.
     */
    private val portals = linkedMapOf<String, Portal>()
    private val holdSeal = HoldSealView(context)
    private var assignedCode: String? = null
    private var selectedCode: String? = null
    private var sourceKind: String? = null

    var onWitnessSelected: ((WitnessVisual) -> Unit)? = null
    var onWorldWitnessCompleted: (() -> Unit)? = null

    /**
     * Each addView stacks above the previous one, so fogFront ends up over the portals and seal;
     * it is left non-clickable so touches pass through to the views beneath.
     */
    init {
        // With RTL, START is the right edge and END the left, so BATTLEFIELD_TRACE sits on the
        // right and FORGOTTEN_ECHO on the left.
        layoutDirection = LAYOUT_DIRECTION_RTL
        setBackgroundColor(Color.BLACK)
        base.scaleType = ImageView.ScaleType.CENTER_CROP
        base.setImageResource(R.drawable.ketabestan_forbidden_ruins)
        addView(base, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))

        fogBack.scaleType = ImageView.ScaleType.CENTER_CROP
        fogBack.setImageResource(R.drawable.ketabestan_world_clouds_far)
        fogBack.alpha = 0.28f
        addView(fogBack, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))

        // The middle gradient stop has the lowest alpha, so the top and bottom are darkened more
        // than the centre.
        vignette.background = GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, intArrayOf(0x86030913.toInt(), 0x26080D18, 0xA4000000.toInt()))
        addView(vignette, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))

        addView(particleLayer, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))

        // The top portal is pushed down 88dp; the two side portals are vertically centred with an
        // 18dp margin on each side.
        createPortal("ROYAL_RECORD", "روایت تاج", R.drawable.ketabestan_city, Gravity.TOP or Gravity.CENTER_HORIZONTAL, 88, 0)
        createPortal("BATTLEFIELD_TRACE", "ردِ میدان", R.drawable.ketabestan_forbidden_ruins, Gravity.START or Gravity.CENTER_VERTICAL, 0, 18)
        createPortal("FORGOTTEN_ECHO", "پژواک فراموش\u200cشده", R.drawable.ketabestan_whisper_hall, Gravity.END or Gravity.CENTER_VERTICAL, 0, 18)

        holdSeal.visibility = GONE
        // onWorldWitnessCompleted is read when the seal completes, so it can be assigned after
        // construction.
        holdSeal.onCompleted = { onWorldWitnessCompleted?.invoke() }
        addView(holdSeal, LayoutParams(dp(148), dp(148), Gravity.CENTER))

        fogFront.scaleType = ImageView.ScaleType.CENTER_CROP
        fogFront.setImageResource(R.drawable.ketabestan_world_fog_near)
        fogFront.alpha = 0.42f
        fogFront.isClickable = false
        addView(fogFront, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        // Posted so the first layout has given the view a width; startAtmosphere returns early
        // while width is 0 or the view is detached.
        post { startAtmosphere() }
    }

    /**
     * The base zoom from focusWitness is cancelled before the scale is reset, otherwise the
     * running animation would keep overwriting it; portals fade back to full alpha if assigned,
     * 0.73 otherwise.
     */
    fun showOverview() {
        selectedCode = null
        base.animate().cancel()
        base.setImageResource(R.drawable.ketabestan_forbidden_ruins)
        base.scaleX = 1f
        base.scaleY = 1f
        portals.values.forEach {
            it.root.visibility = VISIBLE
            it.root.animate().alpha(if (it.assigned) 1f else 0.73f).scaleX(1f).scaleY(1f).setDuration(320).start()
        }
        holdSeal.visibility = GONE
        holdSeal.reset()
    }

    /**
     * A null phase2 leaves every portal unassigned with the label "0". The target falls back to
     * threshold_per_type, e.g. count 3 with no item target and a threshold of 5 gives "3 / 5"; a
     * missing item gives count 0.
     */
    fun bind(phase2: MidgardPhase2Dto?) {
        assignedCode = phase2?.witness_type
        sourceKind = phase2?.witness?.source_kind
        // A duplicate code keeps the last item; a null code maps to an empty key, which no portal
        // uses.
        val items = phase2?.team_matrix?.items.orEmpty().associateBy { it.code.orEmpty() }
        portals.forEach { (code, portal) ->
            val item = items[code]
            val count = item?.count ?: 0
            val target = item?.target ?: phase2?.team_matrix?.threshold_per_type ?: 0
            // witnessVisual parses this exact "count / target" format, so both must change
            // together.
            portal.count.text = if (target > 0) "$count / $target" else count.toString()
            portal.assigned = code == assignedCode
            portal.root.alpha = if (portal.assigned) 1f else 0.73f
            portal.badge.text = if (portal.assigned) "ماموریت تو" else "سهم فرقه"
            portal.badge.setTextColor(if (portal.assigned) 0xFFF7D878.toInt() else 0xFFB6C0CE.toInt())
            portal.ring.background = ringDrawable(portal.assigned)
            // A portal that loses its assignment is not cancelled here; its pulse loop stops at
            // the next step because it checks portal.assigned.
            if (portal.assigned) startAssignedPulse(portal)
        }
    }

    fun focusAssigned() {
        // performClick runs the listener set in createPortal, i.e. focusWitness; nothing happens
        // before bind or for a code without a portal.
        assignedCode?.let { portals[it]?.root?.performClick() }
    }

    fun focusWitness(code: String) {
        val portal = portals[code] ?: return
        selectedCode = code
        val visual = witnessVisual(code)
        // BATTLEFIELD_TRACE falls through to the same ruins image used by the overview.
        val imageRes = when (code) {
            "ROYAL_RECORD" -> R.drawable.ketabestan_city
            "FORGOTTEN_ECHO" -> R.drawable.ketabestan_whisper_hall
            else -> R.drawable.ketabestan_forbidden_ruins
        }
        base.setImageResource(imageRes)
        // Starts slightly enlarged and eases up to 1.10 over 1.6 seconds.
        base.scaleX = 1.035f
        base.scaleY = 1.035f
        base.animate().scaleX(1.10f).scaleY(1.10f).setDuration(1_600).setInterpolator(AccelerateDecelerateInterpolator()).start()
        portals.values.forEach { item ->
            if (item === portal) {
                // The chosen portal grows as it fades; every portal ends GONE, so showOverview
                // must make them visible again.
                item.root.animate().alpha(0f).scaleX(1.18f).scaleY(1.18f).setDuration(240).withEndAction { item.root.visibility = GONE }.start()
            } else {
                // Stops any running pulse or fade before starting the fade-out.
                item.root.animate().cancel()
                item.root.animate().alpha(0f).setDuration(220).withEndAction { item.root.visibility = GONE }.start()
            }
        }
        // The seal appears only for the assigned witness whose source kind is "world"; in every
        // other case reset() clears its progress.
        val showSeal = visual.assigned && visual.sourceKind == "world"
        holdSeal.visibility = if (showSeal) VISIBLE else GONE
        if (showSeal) holdSeal.startIdlePulse() else holdSeal.reset()
        onWitnessSelected?.invoke(visual)
    }

    // Reads count and target back from the "count / target" label of the portal.
    private fun witnessVisual(code: String): WitnessVisual {
        // Throws for an unknown code; focusWitness has already checked that the portal exists.
        val portal = portals.getValue(code)
        val counts = portal.count.text.toString().split('/')
        // "3 / 5" splits into "3 " and " 5", giving 3 and 5; "7" gives count 7 and target 0;
        // non-numeric parts become 0.
        val count = counts.firstOrNull()?.trim()?.toIntOrNull() ?: 0
        val target = counts.getOrNull(1)?.trim()?.toIntOrNull() ?: 0
        return WitnessVisual(code, portal.title, count, target, code == assignedCode, if (code == assignedCode) sourceKind else null)
    }

    /**
     * The 176x196dp root stacks the 126dp ring at the top, the title at 108dp, the badge at 144dp
     * and the count at 168dp.
     */
    private fun createPortal(code: String, title: String, imageRes: Int, gravity: Int, top: Int, side: Int) {
        val root = FrameLayout(context).apply {
            isClickable = true
            isFocusable = true
            contentDescription = title
        }
        val ring = FrameLayout(context).apply {
            background = ringDrawable(false)
            setPadding(dp(4), dp(4), dp(4), dp(4))
        }
        ring.addView(ImageView(context).apply { scaleType = ImageView.ScaleType.CENTER_CROP; setImageResource(imageRes); clipToOutline = true; outlineProvider = ImageOutlineProvider() }, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        root.addView(ring, LayoutParams(dp(126), dp(126), Gravity.TOP or Gravity.CENTER_HORIZONTAL))
        root.addView(TextView(context).apply { text = title; textSize = 16f; this.gravity = Gravity.CENTER; setTextColor(0xFFF4E1A4.toInt()); setPadding(dp(10), dp(7), dp(10), dp(7)); background = rounded(0xC90A101B.toInt(), 18f, 0x806E5D35.toInt()) }, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.CENTER_HORIZONTAL).apply { topMargin = dp(108) })
        root.addView(TextView(context).apply { text = "سهم فرقه"; textSize = 10f; this.gravity = Gravity.CENTER; setPadding(dp(8), dp(4), dp(8), dp(4)); background = rounded(0xB5101723.toInt(), 14f, 0x506E7B8F) }, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.CENTER_HORIZONTAL).apply { topMargin = dp(144) })
        root.addView(TextView(context).apply { text = "0 / 0"; textSize = 11f; this.gravity = Gravity.CENTER; setTextColor(0xFFE9E4D7.toInt()) }, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.CENTER_HORIZONTAL).apply { topMargin = dp(168) })
        root.setOnClickListener { focusWitness(code) }
        addView(root, LayoutParams(dp(176), dp(196)).apply { this.gravity = gravity; topMargin = dp(top); marginStart = dp(side); marginEnd = dp(side) })
        // The child indexes must match the addView order above, or these casts fail or pick the
        // wrong view.
        portals[code] = Portal(root, ring, root.getChildAt(1) as TextView, root.getChildAt(2) as TextView, root.getChildAt(3) as TextView, title)
    }

    /**
     * Starts the back fog at -8% of the width and the front fog at +10% before the ping-pong loops
     * begin.
     */
    private fun startAtmosphere() {
        if (width <= 0 || !isAttachedToWindow) return
        fogBack.animate().cancel()
        fogFront.animate().cancel()
        fogBack.translationX = -width * 0.08f
        fogFront.translationX = width * 0.10f
        moveBack(this, true)
        moveFront(this, true)
    }

    /**
     * Each leg re-schedules the opposite direction from its end action and reads width again, e.g.
     * width 1000 moves between +80 and -80 every 11.5 seconds; the chain stops once the view is
     * detached.
     */
    private fun moveBack(view: MidgardPhaseTwoView, toRight: Boolean) {
        if (!view.isAttachedToWindow) return
        view.fogBack.animate().translationX((if (toRight) view.width else -view.width) * 0.08f).setDuration(11_500).withEndAction { moveBack(view, !toRight) }.start()
    }

    private fun moveFront(view: MidgardPhaseTwoView, toLeft: Boolean) {
        if (!view.isAttachedToWindow) return
        // The sweep is uneven: leftward legs go to -12% of the width and rightward legs to +10%,
        // 8.2 seconds each.
        view.fogFront.animate().translationX((if (toLeft) -view.width else view.width) * if (toLeft) 0.12f else 0.10f).setDuration(8_200).withEndAction { moveFront(view, !toLeft) }.start()
    }

    /**
     * ViewPropertyAnimator end actions do not run when an animation is cancelled, so these cancels
     * break the fog and pulse chains.
     */
    override fun onDetachedFromWindow() {
        fogBack.animate().cancel()
        fogFront.animate().cancel()
        portals.values.forEach { it.root.animate().cancel() }
        holdSeal.reset()
        super.onDetachedFromWindow()
    }

    /**
     * Cancelling first stops an earlier chain, whose end action would otherwise keep alternating
     * alongside the new one.
     */
    private fun startAssignedPulse(portal: Portal) {
        portal.root.animate().cancel()
        fun pulse(expand: Boolean) {
            if (!portal.assigned || !portal.root.isAttachedToWindow) return
            // Each 950ms leg alternates between scale 1.055 with alpha 1 and scale 1 with alpha
            // 0.88.
            portal.root.animate().scaleX(if (expand) 1.055f else 1f).scaleY(if (expand) 1.055f else 1f).alpha(if (expand) 1f else 0.88f).setDuration(950).withEndAction { pulse(!expand) }.start()
        }
        pulse(true)
    }

    /**
     * An active ring gets a 3dp gold stroke, an inactive one a 1dp grey stroke.
     */
    private fun ringDrawable(active: Boolean): GradientDrawable = GradientDrawable().apply {
        shape = GradientDrawable.OVAL
        setColor(if (active) 0x38392A10 else 0x4D0C1018)
        setStroke(dp(if (active) 3 else 1), if (active) 0xFFE7C45F.toInt() else 0x805B6575.toInt())
    }
    private fun rounded(fill: Int, radiusDp: Float, stroke: Int): GradientDrawable = GradientDrawable().apply { setColor(fill); cornerRadius = radiusDp * density; setStroke(dp(1), stroke) }
    /**
     * Truncates toward zero, e.g. 3dp at density 1.5 is 4.5, which becomes 4px.
     */
    private fun dp(value: Int): Int = (value * density).toInt()

    // Clips the portal image to a circle.
    private class ImageOutlineProvider : ViewOutlineProvider() {
        override fun getOutline(view: View, outline: Outline) {
            outline.setOval(0, 0, view.width, view.height)
        }
    }

    /**
     * x and y are fractions of the view size, speed is the fraction of the height per 60fps frame,
     * size is in dp and phase is in radians.
     */
    private data class PhaseTwoDot(var x: Float, var y: Float, var speed: Float, var size: Float, var phase: Float)
    private inner class PhaseTwoParticleView(context: Context) : View(context) {
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        /**
         * Speeds range from 0.0004 to 0.0016 of the height per frame and sizes from 0.8 to 3.0dp.
         */
        private val dots = List(34) { PhaseTwoDot(Random.nextFloat(), Random.nextFloat(), 0.0004f + Random.nextFloat() * 0.0012f, 0.8f + Random.nextFloat() * 2.2f, Random.nextFloat() * PI.toFloat() * 2f) }
        private var last = System.nanoTime()
        override fun onDraw(canvas: Canvas) {
            val now = System.nanoTime()
            // Elapsed time in 60fps frames, capped at 4 so a long pause does not jump the dots,
            // e.g. 33ms gives about 2 frames.
            val frames = ((now - last) / 16_666_667f).coerceIn(0f, 4f)
            last = now
            dots.forEach { d ->
                d.y -= d.speed * frames
                // Dots that rise past the top reappear just below the bottom.
                if (d.y < -0.04f) { d.y = 1.04f }
                d.phase += 0.03f * frames
                // Alpha oscillates between 65 and 135 with the sine of the phase.
                val alpha = (65 + 70 * (0.5f + 0.5f * sin(d.phase))).toInt().coerceIn(20, 145)
                paint.color = ColorUtils.setAlphaComponent(0xFFE9D27C.toInt(), alpha)
                // cos(phase) sways each dot by up to 4dp to either side.
                canvas.drawCircle(d.x * width + cos(d.phase) * dp(4), d.y * height, d.size * density, paint)
            }
            // Requests the next frame on every draw, so the layer animates continuously while it
            // is drawn.
            postInvalidateOnAnimation()
        }
    }

    /**
     * progress (0 to 1) fills the ring while held; idle (0 to 1) drives the glow and the core
     * size.
     */
    private inner class HoldSealView(context: Context) : View(context) {
        private val bg = Paint(Paint.ANTI_ALIAS_FLAG)
        private val ring = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND }
        private val core = Paint(Paint.ANTI_ALIAS_FLAG)
        private var progress = 0f
        private var idle = 0f
        private var animator: ValueAnimator? = null
        private var idleAnimator: ValueAnimator? = null
        var onCompleted: (() -> Unit)? = null
        init {
            isClickable = true
            contentDescription = "برای تثبیت شاهد، مهر را نگه دار"
        }
        /**
         * Runs 1.5 seconds each way, back and forth, until reset.
         */
        fun startIdlePulse() { idleAnimator?.cancel(); idleAnimator = ValueAnimator.ofFloat(0f, 1f).apply { duration = 1_500; repeatMode = ValueAnimator.REVERSE; repeatCount = ValueAnimator.INFINITE; addUpdateListener { idle = it.animatedValue as Float; invalidate() }; start() } }
        fun reset() { animator?.cancel(); idleAnimator?.cancel(); progress = 0f; idle = 0f; invalidate() }
        override fun performClick(): Boolean = super.performClick()
        @SuppressLint("ClickableViewAccessibility")
        override fun onTouchEvent(event: MotionEvent): Boolean {
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    // Keeps ancestors from intercepting the gesture while the seal is held.
                    parent?.requestDisallowInterceptTouchEvent(true)
                    animator?.cancel()
                    // The duration scales with what remains: from 0 it takes 2400ms and from 0.5
                    // it takes 1200ms, while 0.9 gives 240ms, raised to 350. onAnimationEnd also
                    // fires after a cancel, so completion is reported only when progress reached
                    // 1.
                    animator = ValueAnimator.ofFloat(progress, 1f).apply { duration = ((1f - progress) * 2_400).toLong().coerceAtLeast(350); interpolator = AccelerateDecelerateInterpolator(); addUpdateListener { progress = it.animatedValue as Float; invalidate() }; addListener(AnimationEndListener { if (progress >= 1f) { animator = null; onCompleted?.invoke() } }); start() }
                    return true
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    animator?.cancel()
                    // Release always drains progress back to 0 over 420ms, including after
                    // completion.
                    animator = ValueAnimator.ofFloat(progress, 0f).apply { duration = 420; addUpdateListener { progress = it.animatedValue as Float; invalidate() }; start() }
                    // Reports the click for accessibility, since onTouchEvent handles the gesture
                    // itself.
                    performClick()
                    return true
                }
            }
            // Other actions, such as moves, fall through to View's default handling.
            return super.onTouchEvent(event)
        }
        override fun onDraw(canvas: Canvas) {
            val cx = width / 2f; val cy = height / 2f; val radius = width * 0.38f
            // The gradient is rebuilt on every draw so its centre alpha follows idle, from 45 to
            // 100.
            bg.shader = RadialGradient(cx, cy, width * 0.55f, intArrayOf(ColorUtils.setAlphaComponent(0xFFE7C45F.toInt(), (45 + idle * 55).toInt()), ColorUtils.setAlphaComponent(0xFF21143B.toInt(), 85), Color.TRANSPARENT), floatArrayOf(0f, 0.52f, 1f), Shader.TileMode.CLAMP)
            canvas.drawCircle(cx, cy, width * 0.55f, bg)
            bg.shader = null
            core.color = 0xB6101420.toInt(); canvas.drawCircle(cx, cy, radius, core)
            ring.strokeWidth = dp(3).toFloat(); ring.color = 0x8094A6C4.toInt(); canvas.drawCircle(cx, cy, radius, ring)
            // The arc starts at the top (-90°) and sweeps clockwise by 360 × progress.
            ring.strokeWidth = dp(7).toFloat(); ring.color = 0xFFE8C863.toInt(); canvas.drawArc(cx - radius, cy - radius, cx + radius, cy + radius, -90f, 360f * progress, false, ring)
            // The core radius grows from 8dp to 11dp with idle.
            core.color = 0xFFF0D579.toInt(); canvas.drawCircle(cx, cy, dp(8) + dp(3) * idle, core)
            // Redraws every frame even when no animator is running.
            postInvalidateOnAnimation()
        }
    }

    /**
     * Forwards only the end callback; Android calls onAnimationEnd after a cancel as well, so the
     * action must check its own condition.
     */
    private class AnimationEndListener(private val action: () -> Unit) : Animator.AnimatorListener {
        override fun onAnimationStart(animation: Animator) = Unit
        override fun onAnimationEnd(animation: Animator) = action()
        override fun onAnimationCancel(animation: Animator) = Unit
        override fun onAnimationRepeat(animation: Animator) = Unit
    }
}
