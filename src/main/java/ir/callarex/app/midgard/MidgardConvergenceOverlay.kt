/*
 * Builds a full-screen overlay that shows, for each faction listed in MidgardStoryBible, its
 * progress toward a shared goal, in one of two tabbed views over an animated backdrop. The init
 * block builds the fixed chrome once: a header with a close control, an intro text, two tab
 * buttons and a scrolling content column. bind stores the response and local store, show picks the
 * starting tab and fades in, and each tab click goes through setMode. rebuild clears the content
 * column and refills it from the stored data. dismiss fades out, hides the view and then calls
 * onDismissed.
 */
package ir.callarex.app.midgard

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.Shader
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import androidx.core.graphics.ColorUtils
import com.google.android.material.button.MaterialButton
import kotlin.math.sin

/**
 * Starts hidden and is only drawn after show; the content column is rebuilt from scratch on every
 * mode change or on a bind while visible.
 */
class MidgardConvergenceOverlay @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : FrameLayout(context, attrs) {
    /**
     * Picks which builder rebuild runs: HALLS shows one card per faction, OBSERVATORY shows a
     * combined percent and a ranked list.
     */
    private enum class Mode { HALLS, OBSERVATORY }

    private val hallsButton: MaterialButton
    private val observatoryButton: MaterialButton
    private val content: LinearLayout

    /**
     * May still be null after bind; every read below falls back to store values, lore defaults or
     * 0.
     */
    private var response: MidgardResponse? = null
    private var store: MidgardLocalStore? = null
    private var mode = Mode.HALLS

    /**
     * Runs only from the end action of the fade-out in dismiss, so it fires after the view is
     * already GONE.
     */
    var onDismissed: (() -> Unit)? = null

    init {
        // Right-to-left direction mirrors every START gravity, marginStart and marginEnd used
        // below.
        layoutDirection = LAYOUT_DIRECTION_RTL
        // Being clickable makes the overlay consume touches, so views behind it get none;
        // focusable-in-touch-mode lets the requestFocus in show succeed, and the key listener
        // below depends on that focus.
        isClickable = true
        isFocusableInTouchMode = true
        setBackgroundColor(Color.BLACK)

        // Added before the shell, so the backdrop draws underneath all other content.
        addView(ConvergenceBackdrop(context), LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))

        val shell = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(16), dp(18), dp(16), dp(12))
        }

        val header = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
        }
        header.addView(TextView(context).apply {
            text = "خزانهٔ بی‌نام"
            textSize = 24f
            setTextColor(0xFFF1D782.toInt())
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            gravity = Gravity.START
        }, LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        header.addView(TextView(context).apply {
            text = "بستن  ×"
            textSize = 14f
            setTextColor(0xFFD8C583.toInt())
            gravity = Gravity.CENTER
            setPadding(dp(14), dp(10), dp(14), dp(10))
            // Colours are ARGB ints. Literals below 0x80000000, such as 0x42171E2A, already fit in
            // an Int, while 0xFF… literals are Longs and need toInt().
            background = rounded(0x42171E2A, 18f, 0x58715E32)
            setOnClickListener { dismiss() }
        }, LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        shell.addView(header, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))

        shell.addView(TextView(context).apply {
            text = "زیر تالار پیمان‌ها خزانه‌ای بیدار شده که با نیروی یک خاندان گشوده نمی‌شود. هر قبیله بخشی متفاوت از راه را کامل می‌کند؛ اگر یک حلقه نرسد، دروازه برای همه بسته می‌ماند."
            textSize = 14f
            setTextColor(0xFFD9DEE8.toInt())
            gravity = Gravity.START
            setLineSpacing(dp(3).toFloat(), 1f)
            setPadding(0, dp(10), 0, dp(12))
        }, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))

        val tabs = LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL }
        hallsButton = tabButton("حرم‌های هم‌قسمان").apply { setOnClickListener { setMode(Mode.HALLS) } }
        observatoryButton = tabButton("رصدخانهٔ همگرایی").apply { setOnClickListener { setMode(Mode.OBSERVATORY) } }
        // Both tabs have weight 1 and zero width, so they split the row evenly; the two 4dp
        // margins leave an 8dp gap between them.
        tabs.addView(hallsButton, LinearLayout.LayoutParams(0, dp(48), 1f).apply { marginEnd = dp(4) })
        tabs.addView(observatoryButton, LinearLayout.LayoutParams(0, dp(48), 1f).apply { marginStart = dp(4) })
        shell.addView(tabs, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))

        content = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(0, dp(10), 0, dp(26))
        }
        val scroll = ScrollView(context).apply {
            isFillViewport = true
            addView(content, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        }
        // Zero height with weight 1 gives the scroll view whatever height the header, intro and
        // tabs leave over.
        shell.addView(scroll, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f))
        addView(shell, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))

        // Back is handled only on ACTION_UP and consumed by returning true. The listener only
        // receives keys while the overlay holds focus.
        setOnKeyListener { _, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
                dismiss()
                true
            } else {
                false
            }
        }
        visibility = GONE
    }

    /**
     * Rebuilds at once only when the overlay is visible; when it is hidden, the next show calls
     * rebuild anyway.
     */
    fun bind(response: MidgardResponse?, store: MidgardLocalStore) {
        this.response = response
        this.store = store
        if (visibility == VISIBLE) rebuild()
    }

    /**
     * Always resets the tab, so the tab a user chose before dismissing is not kept.
     */
    fun show(startAtObservatory: Boolean = false) {
        mode = if (startAtObservatory) Mode.OBSERVATORY else Mode.HALLS
        rebuild()
        visibility = VISIBLE
        // Alpha is set to 0 only after the content is built and the view made visible, so the 220
        // ms fade starts from fully transparent.
        alpha = 0f
        requestFocus()
        animate().alpha(1f).setDuration(220).start()
    }

    /**
     * Restores alpha to 1 after hiding. A call while already hidden still runs the animation and
     * still invokes onDismissed.
     */
    fun dismiss() {
        animate().alpha(0f).setDuration(170).withEndAction {
            visibility = GONE
            alpha = 1f
            onDismissed?.invoke()
        }.start()
    }

    /**
     * Tapping the tab that is already active does nothing, so no rebuild.
     */
    private fun setMode(value: Mode) {
        if (mode == value) return
        mode = value
        rebuild()
    }

    /**
     * Clears the content column before repainting the tabs. The active tab gets an opaque gold
     * tint with dark text, the other a translucent dark tint with light text.
     */
    private fun rebuild() {
        content.removeAllViews()
        hallsButton.backgroundTintList = ColorStateList.valueOf(if (mode == Mode.HALLS) 0xFFB18A38.toInt() else 0x5A1A2434)
        observatoryButton.backgroundTintList = ColorStateList.valueOf(if (mode == Mode.OBSERVATORY) 0xFFB18A38.toInt() else 0x5A1A2434)
        hallsButton.setTextColor(if (mode == Mode.HALLS) 0xFF120E06.toInt() else 0xFFE2D4A2.toInt())
        observatoryButton.setTextColor(if (mode == Mode.OBSERVATORY) 0xFF120E06.toInt() else 0xFFE2D4A2.toInt())
        when (mode) {
            Mode.HALLS -> buildHalls()
            Mode.OBSERVATORY -> buildObservatory()
        }
    }

    private fun buildHalls() {
        // The server's faction code wins; the stored code is used only when the response or its
        // faction is null.
        val ownFaction = response?.faction?.code ?: store?.factionCode
        // Null when there is no competition, no stages, or no stage whose code equals
        // active_stage_code.
        val worldStage = response?.competition?.stages?.firstOrNull { it.stage_code == response?.competition?.active_stage_code }
        sectionTitle(
            worldStage?.title?.let { "حرم‌ها • $it" } ?: "سازه‌های درون‌قبیله‌ای",
            response?.competition?.my_mission?.mission_body?.takeIf { it.isNotBlank() }
                ?: response?.campaign?.story_hook?.takeIf { it.isNotBlank() }
                ?: "هر حرم آورده‌های هم‌نوع را به یک ابزار واقعی تبدیل می‌کند."
        )
        // Cards follow the lore list order. Server factions whose code is missing from that list
        // get no card.
        MidgardStoryBible.factions.forEach { lore ->
            val server = response?.factions?.firstOrNull { it.code == lore.code }
            val stage = worldStage?.factions?.firstOrNull { it.code == lore.code }
            val own = lore.code == ownFaction
            // Fallback chain: the stage value, then, for the own faction only, the team objective,
            // the stored value and the server faction value, and finally 0. For example, an own
            // faction with no stage entry and team_objective.progress_value 7 shows 7.
            val progress = stage?.progress
                ?: if (own) response?.team_objective?.progress_value ?: store?.teamObjectiveProgress ?: server?.team_goal_progress ?: 0
                else server?.team_goal_progress ?: 0
            val target = stage?.target
                ?: if (own) response?.team_objective?.target_value ?: store?.teamObjectiveTarget ?: server?.team_goal_target ?: 0
                else server?.team_goal_target ?: 0
            // own is passed twice, so only the player's own faction card shows the personal
            // mission line.
            content.addView(factionCard(lore, server, progress, target, own, own))
        }
    }

    private fun buildObservatory() {
        val ownFaction = response?.faction?.code ?: store?.factionCode
        val stage = response?.competition?.stages?.firstOrNull { it.stage_code == response?.competition?.active_stage_code }
        // Each row is a Triple of lore, progress and target, resolved with the same fallback chain
        // as buildHalls.
        val rows = MidgardStoryBible.factions.map { lore ->
            val server = response?.factions?.firstOrNull { it.code == lore.code }
            val stageFaction = stage?.factions?.firstOrNull { it.code == lore.code }
            val progress = stageFaction?.progress
                ?: if (lore.code == ownFaction) response?.team_objective?.progress_value ?: store?.teamObjectiveProgress ?: server?.team_goal_progress ?: 0
                else server?.team_goal_progress ?: 0
            val target = stageFaction?.target
                ?: if (lore.code == ownFaction) response?.team_objective?.target_value ?: store?.teamObjectiveTarget ?: server?.team_goal_target ?: 0
                else server?.team_goal_target ?: 0
            Triple(lore, progress, target)
        }
        // Only joinable factions with a positive target count. Progress is capped at the target,
        // so one faction cannot make up for another. Example: rows 30/20 and 5/10 give
        // (20+5)*100/30 = 83 by integer division.
        val activeRows = rows.filter { it.first.joinable && it.third > 0 }
        val activeProgress = activeRows.sumOf { it.second.coerceAtMost(it.third) }
        val activeTarget = activeRows.sumOf { it.third }
        // A server-supplied world or global percent replaces the computed one, even when that
        // value is 0.
        val worldPercent = response?.competition?.world_percent
            ?: response?.campaign?.global_percent
            ?: if (activeTarget > 0) activeProgress * 100 / activeTarget else 0
        val stageTitle = stage?.title ?: "آمادگی جهان"
        sectionTitle(
            "$stageTitle: $worldPercent٪",
            response?.competition?.fairness_note
                ?: "رقابت دیده می‌شود، اما گشایش نهایی به رسیدن همهٔ ابزارها نیاز دارد."
        )

        content.addView(progressBar(worldPercent, 100, 0xFFE7C763.toInt()).apply {
            layoutParams = LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, dp(12)).apply { bottomMargin = dp(14) }
        })

        // Ranks by progress ratio, highest first. Rows with a zero target score −1 and sink to the
        // end. On equal ratios, DARKNESS goes after the others, and sortedWith is stable, so any
        // other ties keep lore order.
        val ranked = rows.sortedWith(compareByDescending<Triple<MidgardStoryBible.FactionMission, Int, Int>> {
            if (it.third > 0) it.second / it.third.toFloat() else -1f
        }.thenBy { if (it.first.code == "DARKNESS") 1 else 0 })
        ranked.forEachIndexed { index, (lore, progress, target) ->
            val percent = if (target > 0) progress * 100 / target else 0
            val server = response?.factions?.firstOrNull { it.code == lore.code }
            content.addView(raceRow(index + 1, lore, server, progress, target, percent, lore.code == ownFaction))
        }

        content.addView(TextView(context).apply {
            text = response?.competition?.darkness_status
                ?: "اصل رقابت: هیچ جناحی XP یا یافتهٔ ثبت‌شده‌اش را با عقب‌افتادن از دست نمی‌دهد. نتیجه فقط زمان و شکل گشایش مرحلهٔ بعد را تغییر می‌دهد."
            textSize = 13f
            setTextColor(0xFFC8D1DE.toInt())
            gravity = Gravity.START
            setLineSpacing(dp(3).toFloat(), 1f)
            setPadding(dp(14), dp(14), dp(14), dp(14))
            background = rounded(0x8C101722.toInt(), 18f, 0x4A68778B)
        }, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply { topMargin = dp(12) })
    }

    /**
     * The card body shows artifact, assembly and role text. Below it comes exactly one of three
     * endings: a count with a bar when the target is positive, a watch-only note for non-joinable
     * factions, or a note that stats have not arrived.
     */
    private fun factionCard(
        lore: MidgardStoryBible.FactionMission,
        server: MidgardFactionDto?,
        progress: Int,
        target: Int,
        own: Boolean,
        showMission: Boolean,
    ): View = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dp(15), dp(13), dp(15), dp(13))
        // The own card gets a faint accent fill (alpha 42) and a strong stroke (190); other cards
        // get a dark fill and a weak stroke (78).
        background = rounded(if (own) ColorUtils.setAlphaComponent(lore.accentColor, 42) else 0xC70B111A.toInt(), 20f, ColorUtils.setAlphaComponent(lore.accentColor, if (own) 190 else 78))
        addView(cardTitle(if (own) "${lore.title} • پیمان تو" else lore.title, lore.accentColor))
        // Server text replaces the lore text only when it is non-null and not blank.
        val artifact = server?.artifact_plural?.takeIf { it.isNotBlank() } ?: lore.artifactPlural
        val assembly = server?.assembly_description?.takeIf { it.isNotBlank() } ?: lore.internalAssembly
        val role = server?.convergence_role?.takeIf { it.isNotBlank() } ?: lore.convergenceRole
        val mission = server?.personal_task?.takeIf { it.isNotBlank() } ?: lore.personalTask
        addView(cardBody("آورده: $artifact\n$assembly\n$role"))
        if (showMission) addView(cardBody("مأموریت تو: $mission").apply { setTextColor(0xFFF0E4BE.toInt()) })
        if (target > 0) {
            addView(cardBody("$progress از $target $artifact"))
            addView(progressBar(progress, target, lore.accentColor), LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, dp(9)))
        } else if (!lore.joinable) {
            addView(cardBody("عضو نمی‌پذیرد • مسیر فقط برای مشاهده باز است"))
        } else {
            addView(cardBody("آمار این حرم هنوز از سرور دریافت نشده است."))
        }
        layoutParams = LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply { bottomMargin = dp(9) }
    }

    /**
     * One ranked row: a title line with the rank and either the percent or a fixed label, then a
     * detail line and a thin bar.
     */
    private fun raceRow(
        rank: Int,
        lore: MidgardStoryBible.FactionMission,
        server: MidgardFactionDto?,
        progress: Int,
        target: Int,
        percent: Int,
        own: Boolean,
    ): View = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dp(13), dp(11), dp(13), dp(11))
        background = rounded(if (own) 0xD2282130.toInt() else 0xBC0A1018.toInt(), 17f, ColorUtils.setAlphaComponent(lore.accentColor, if (own) 170 else 65))
        addView(LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            addView(cardTitle("$rank. ${lore.title}${if (own) " • تو" else ""}", lore.accentColor), LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
            addView(cardTitle(if (target > 0) "$percent٪" else "قفل", 0xFFE9DCA8.toInt()))
        })
        val artifact = server?.artifact_plural?.takeIf { it.isNotBlank() } ?: lore.artifactPlural
        val role = server?.convergence_role?.takeIf { it.isNotBlank() } ?: lore.convergenceRole
        // A positive target shows "progress / target"; otherwise the faction's role text stands in
        // for the count.
        addView(cardBody(if (target > 0) "$progress / $target • $artifact" else role))
        // With target 0 the bar max becomes 1, so any positive progress fills it and zero leaves
        // it empty.
        addView(progressBar(progress, target.coerceAtLeast(1), lore.accentColor), LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, dp(8)))
        layoutParams = LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply { bottomMargin = dp(8) }
    }

    /**
     * Adds the section title and subtitle straight into the content column, so it must run after
     * rebuild has cleared it.
     */
    private fun sectionTitle(title: String, subtitle: String) {
        content.addView(cardTitle(title, 0xFFF1D782.toInt()).apply { textSize = 19f })
        content.addView(cardBody(subtitle).apply { setPadding(0, dp(4), 0, dp(12)) })
    }

    private fun cardTitle(value: String, color: Int) = TextView(context).apply {
        text = value
        textSize = 15f
        setTextColor(color)
        typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        gravity = Gravity.START
    }

    private fun cardBody(value: String) = TextView(context).apply {
        text = value
        textSize = 13.5f
        setTextColor(0xFFD4DAE4.toInt())
        gravity = Gravity.START
        setLineSpacing(dp(2).toFloat(), 1f)
        setPadding(0, dp(6), 0, dp(5))
    }

    /**
     * Builds a horizontal bar; callers set its height through layout params.
     */
    private fun progressBar(value: Int, maxValue: Int, color: Int) = ProgressBar(
        context,
        null,
        android.R.attr.progressBarStyleHorizontal,
    ).apply {
        // The max is at least 1 and progress is clamped into 0..max, so 150 of 100 draws a full
        // bar and a negative value an empty one.
        max = maxValue.coerceAtLeast(1)
        progress = value.coerceIn(0, max)
        progressTintList = ColorStateList.valueOf(color)
        progressBackgroundTintList = ColorStateList.valueOf(0x473E4757)
    }

    /**
     * Only text and shape are set here; rebuild sets the tint and text colour for each mode.
     */
    private fun tabButton(label: String) = MaterialButton(context).apply {
        text = label
        textSize = 13f
        isAllCaps = false
        cornerRadius = dp(16)
    }

    /**
     * The radius goes through dp as a whole number, so a fractional radiusDp would be truncated
     * first; the stroke is always 1dp wide.
     */
    private fun rounded(fill: Int, radiusDp: Float, strokeColor: Int) = GradientDrawable().apply {
        setColor(fill)
        cornerRadius = dp(radiusDp.toInt()).toFloat()
        setStroke(dp(1), strokeColor)
    }

    /**
     * Truncates toward zero: 3dp at density 2.75 is 8.25px, which becomes 8.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()

    /**
     * Repaints itself about every 33 ms while attached, layering a vertical gradient, a pulsing
     * radial glow and 24 drifting dots.
     */
    private class ConvergenceBackdrop(context: Context) : View(context) {
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        // Time base for the animation phase, taken when the backdrop is created.
        private val start = System.nanoTime()

        override fun onDraw(canvas: Canvas) {
            // Seconds since creation, as a float.
            val phase = ((System.nanoTime() - start) / 1_000_000_000f)
            // A new gradient is built each frame, so it always matches the current height.
            paint.shader = LinearGradient(
                0f,
                0f,
                0f,
                height.toFloat(),
                intArrayOf(0xFF02050A.toInt(), 0xFF101929.toInt(), 0xFF04070C.toInt()),
                null,
                Shader.TileMode.CLAMP,
            )
            canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), paint)

            // pulse moves between 0 and 1 with a period of about 9 s (2π/0.7), so the glow's
            // centre alpha moves between 36 and 52.
            val pulse = 0.5f + 0.5f * sin(phase * 0.7f)
            paint.shader = RadialGradient(
                width * 0.5f,
                height * 0.32f,
                width * 0.76f,
                intArrayOf(
                    ColorUtils.setAlphaComponent(0xFF3F72A3.toInt(), (36 + pulse * 16).toInt()),
                    ColorUtils.setAlphaComponent(0xFF7551A8.toInt(), 22),
                    Color.TRANSPARENT,
                ),
                floatArrayOf(0f, .5f, 1f),
                Shader.TileMode.CLAMP,
            )
            canvas.drawCircle(width * .5f, height * .32f, width * .76f, paint)
            // Clears the shader so the dots below draw in plain paint.color.
            paint.shader = null

            // Dots drift right at speeds that cycle over three values and up at speeds that cycle
            // over four, and wrap around the edges. x never goes negative, so one modulo is
            // enough.
            repeat(24) { index ->
                val x = (index * .191f + phase * .002f * (index % 3 + 1)) % 1f * width
                // Kotlin % keeps the sign of its left side, so y adds 1 and takes the modulo
                // again. At phase 10 with index 0: -0.08 % 1 = -0.08, then +1 gives 0.92.
                val y = ((index * .317f - phase * .008f * (index % 4 + 1)) % 1f + 1f) % 1f * height
                // Every third dot is gold and the rest blue; alpha steps through 25, 34, 43, 52
                // and 61 by index.
                paint.color = ColorUtils.setAlphaComponent(if (index % 3 == 0) 0xFFE8C967.toInt() else 0xFF70C9F0.toInt(), 25 + index % 5 * 9)
                // Radius cycles through 0.7, 1.1 and 1.5dp.
                canvas.drawCircle(x, y, (.7f + index % 3 * .4f) * resources.displayMetrics.density, paint)
            }
            // Rescheduling only while attached ends the redraw loop once the view leaves the
            // window.
            if (isAttachedToWindow) postInvalidateDelayed(33)
        }
    }
}
