/*
 * Full-screen overlay that renders a competition snapshot from a MidgardResponse as one of three
 * tabs, over an animated backdrop. The host passes data in with bind, opens the overlay with show,
 * and reacts to onAct or onRefresh by calling setLoading, showResponse or showError. Each of those
 * calls, and each tab or choice tap, goes through rebuild, which clears the content column and
 * renders the current tab from the shared response, tab, busy and selectedChoice fields. The close
 * label and the back key both go through dismiss, which fades the overlay out before hiding it and
 * calling onDismissed.
 */
package ir.callarex.app.midgard

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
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
import kotlin.math.cos
import kotlin.math.sin

/** Full-screen overlay showing the competition path, the player's mission and live faction ranks. */
class MidgardCompetitionOverlay @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {
    /**
     * Selects which of the three render methods rebuild calls.
     */
    private enum class Tab { PATH, MISSION, RANKS }

    /**
     * Stays null until bind or showResponse supplies one; while it has no competition, rebuild
     * shows only a message card and a refresh button.
     */
    private var response: MidgardResponse? = null
    /**
     * Read only as a fallback for the faction title in renderMission, after the response's own
     * faction title.
     */
    private var store: MidgardLocalStore? = null
    /**
     * Reset by show and changed by setTab, so each opening starts on the path tab or the mission
     * tab.
     */
    private var tab = Tab.PATH
    var onRefresh: (() -> Unit)? = null
    var onOpenLibrary: (() -> Unit)? = null
    /**
     * Receives the stage code (empty string when the mission has none) and the chosen lane code,
     * or "FINAL" for a final action.
     */
    var onAct: ((String, String) -> Unit)? = null
    var onDismissed: (() -> Unit)? = null
    /**
     * Set when the action button fires and cleared by showResponse, showError or
     * setLoading(false); while it is true the action button is disabled and repeat taps are
     * ignored.
     */
    private var busy = false
    /**
     * Code of the highlighted lane option. Null means renderMission picks the lane with the lowest
     * count, and show, setTab and showResponse reset it to null.
     */
    private var selectedChoice: String? = null

    private val status: TextView
    private val pathButton: MaterialButton
    private val missionButton: MaterialButton
    private val ranksButton: MaterialButton
    private val content: LinearLayout
    private val spinner: ProgressBar

    /**
     * Clickable so touches stop at the overlay instead of reaching views beneath it; focusable in
     * touch mode so requestFocus in show succeeds and the key listener receives the back key.
     */
    init {
        layoutDirection = LAYOUT_DIRECTION_RTL
        isClickable = true
        isFocusableInTouchMode = true
        setBackgroundColor(Color.BLACK)
        // Added first so it is drawn beneath the column added at the end of init.
        addView(VaultBackdrop(context), LayoutParams(-1, -1))

        val column = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(15), dp(18), dp(15), dp(12))
        }
        val top = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
        }
        top.addView(TextView(context).apply {
            text = "مسابقهٔ آخرین سرباز"
            textSize = 23f
            setTextColor(0xFFF2D784.toInt())
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            gravity = Gravity.START
        }, LinearLayout.LayoutParams(0, -2, 1f))
        top.addView(TextView(context).apply {
            text = "بستن  ×"
            textSize = 14f
            setTextColor(0xFFD9C681.toInt())
            gravity = Gravity.CENTER
            setPadding(dp(13), dp(9), dp(13), dp(9))
            background = rounded(0x50111620, 18f, 0x63715E32)
            setOnClickListener { dismiss() }
        })
        status = TextView(context).apply {
            textSize = 13f
            setTextColor(0xFFCAD2E1.toInt())
            gravity = Gravity.START
            setLineSpacing(dp(2).toFloat(), 1f)
            setPadding(0, dp(7), 0, dp(9))
        }
        val tabs = LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL }
        pathButton = tabButton("مسیر فصل") { setTab(Tab.PATH) }
        missionButton = tabButton("مأموریت من") { setTab(Tab.MISSION) }
        ranksButton = tabButton("رقابت زنده") { setTab(Tab.RANKS) }
        // The 3dp inner margins leave a 6dp gap between neighbouring tabs while the outer edges
        // stay flush.
        tabs.addView(pathButton, tabParams(0, 3)); tabs.addView(missionButton, tabParams(3, 3)); tabs.addView(ranksButton, tabParams(3, 0))
        content = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL; setPadding(0, dp(10), 0, dp(30)) }
        val scroll = ScrollView(context).apply { isFillViewport = true; addView(content, LayoutParams(-1, -2)) }
        spinner = ProgressBar(context).apply { visibility = GONE }
        column.addView(top); column.addView(status); column.addView(tabs, LinearLayout.LayoutParams(-1, dp(48)))
        // Weight 1 with zero height gives the scroll area all the height left after the header,
        // status and tabs, so the spinner stays pinned at the bottom.
        column.addView(scroll, LinearLayout.LayoutParams(-1, 0, 1f))
        column.addView(spinner, LinearLayout.LayoutParams(dp(34), dp(34)).apply { gravity = Gravity.CENTER_HORIZONTAL })
        addView(column, LayoutParams(-1, -1))
        // Only ACTION_UP dismisses, so one back press closes the overlay once; the event is
        // consumed so the host does not also handle it. It only arrives while the overlay holds
        // focus.
        setOnKeyListener { _, keyCode, event -> if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) { dismiss(); true } else false }
        visibility = GONE
    }

    /**
     * While hidden, only the fields are stored and rendering waits until show calls rebuild.
     */
    fun bind(response: MidgardResponse?, store: MidgardLocalStore) {
        this.response = response; this.store = store
        if (visibility == VISIBLE) rebuild()
    }

    fun show(startAtMission: Boolean = false) {
        tab = if (startAtMission) Tab.MISSION else Tab.PATH
        selectedChoice = null
        // Build the board before fading in.
        rebuild()
        visibility = VISIBLE
        // Alpha is reset to 0 here, so the 240 ms fade starts from transparent even if an earlier
        // dismiss was interrupted.
        alpha = 0f
        requestFocus()
        animate().alpha(1f).setDuration(240).start()
    }

    /**
     * Rebuilding makes the action button's enabled state match the new busy value.
     */
    fun setLoading(value: Boolean) { busy = value; spinner.visibility = if (value) VISIBLE else GONE; rebuild() }
    fun showResponse(response: MidgardResponse) { this.response = response; busy = false; spinner.visibility = GONE; selectedChoice = null; rebuild() }
    /**
     * The error card is inserted at index 0 after rebuild, so it sits above the tab content; the
     * next rebuild removes it.
     */
    fun showError(message: String) { busy = false; spinner.visibility = GONE; rebuild(); content.addView(messageCard(message, true), 0) }

    fun dismiss() {
        // Alpha goes back to 1 after hiding, and onDismissed runs only when the 170 ms fade has
        // finished.
        animate().alpha(0f).setDuration(170).withEndAction { visibility = GONE; alpha = 1f; onDismissed?.invoke() }.start()
    }

    private fun setTab(value: Tab) {
        // Tapping the current tab does nothing, so the lane selection survives.
        if (tab == value) return
        tab = value; selectedChoice = null; rebuild()
    }

    /**
     * Tab tints and the status line are refreshed on every call. For example, a null title with
     * world_percent 40 gives the fallback title, the separator, then 40 and a percent sign.
     */
    private fun rebuild() {
        content.removeAllViews()
        val body = response; val competition = body?.competition
        pathButton.backgroundTintList = tabTint(tab == Tab.PATH)
        missionButton.backgroundTintList = tabTint(tab == Tab.MISSION)
        ranksButton.backgroundTintList = tabTint(tab == Tab.RANKS)
        status.text = if (competition == null) "وضعیت زندهٔ مسابقه هنوز از سرور دریافت نشده است." else buildString {
            append(competition.title ?: "خزانهٔ بی‌نام"); append("  •  آمادگی پرده جاری: "); append(competition.world_percent ?: 0); append('٪')
        }
        if (competition == null) {
            content.addView(messageCard("برای دریافت مرحله‌ها و پیشرفت قبایل، وضعیت مسابقه را تازه کن."))
            content.addView(actionButton("تازه‌سازی") { onRefresh?.invoke() })
            return
        }
        when (tab) {
            Tab.PATH -> renderPath(competition)
            Tab.MISSION -> renderMission(competition)
            Tab.RANKS -> renderRanks(competition)
        }
    }

    /**
     * Shows the ending card when the competition has one, otherwise the story hook or the built-in
     * default text. Then it adds one card per stage in order, and last the darkness_status text or
     * its default.
     */
    private fun renderPath(competition: MidgardCompetitionDto) {
        competition.ending?.let { content.addView(endingCard(it)) } ?: content.addView(messageCard(
            competition.story_hook ?: "زیر تالار پیمان‌ها خزانه‌ای بیدار شده که با نیروی یک خاندان گشوده نمی‌شود. هر قبیله بخشی متفاوت از راه را کامل می‌کند؛ اگر یک حلقه نرسد، دروازه برای همه بسته می‌ماند."
        ))
        competition.stages.orEmpty().forEachIndexed { index, stage -> content.addView(stageCard(stage, index == 0)) }
        content.addView(messageCard(competition.darkness_status ?: "فرقه تاریکی عضو نمی‌پذیرد."))
    }

    /**
     * Checks run in a fixed order, and the first that matches ends rendering: finished campaign
     * with an ending, no mission, reading required, already contributed, cannot act. Only a
     * mission that passes them all gets the lane options and the action button.
     */
    private fun renderMission(competition: MidgardCompetitionDto) {
        // The faction label falls back from the response's faction title to the store's title to a
        // built-in default.
        val mission = competition.my_mission; val local = response?.faction?.title ?: store?.factionTitle ?: "پیمان تو"
        // The return inside let leaves renderMission, so a completed campaign shows only the
        // ending card.
        competition.ending?.takeIf { competition.campaign_complete == true }?.let { content.addView(endingCard(it)); return }
        if (mission == null) {
            content.addView(messageCard("برای دریافت مأموریت اختصاصی، ابتدا یک پیمان فعال لازم است."))
            return
        }
        content.addView(sectionTitle("مأموریت $local", mission.stage_title ?: "پرده جاری"))
        content.addView(messageCard(mission.mission_body ?: mission.mission_title.orEmpty()))
        content.addView(messageCard("آورده‌های ثبت‌شدهٔ تو: ${competition.my_artifact_count ?: 0}"))

        if (mission.requires_reading == true) {
            content.addView(messageCard("این پرده با لمس دکمه کامل نمی‌شود. باید نشانه یا شاهد معتبر را داخل کتاب پیدا و همان‌جا Claim کنی."))
            content.addView(actionButton("بازگشت به کتابخانه") { onOpenLibrary?.invoke() })
            return
        }
        if (mission.already_contributed == true) {
            // Label of the option whose code matches the recorded choice_code; when none matches,
            // or the label is blank, the lane line is left out.
            val selected = mission.options.orEmpty().firstOrNull { it.code == mission.choice_code }?.label
            val text = buildString {
                append("سهم تو در این پرده ثبت شده است."); if (!selected.isNullOrBlank()) append("\nجایگاه انتخاب‌شده: $selected")
                mission.reveal_line?.takeIf { it.isNotBlank() }?.let { append("\n\n$it") }
            }
            content.addView(messageCard(text))
            return
        }
        if (mission.can_act != true) {
            content.addView(messageCard("هنوز امکان ثبت آیین برای این حساب باز نشده است؛ دست‌کم یک آوردهٔ واقعی لازم است و پرده قبلی باید توسط همه قبایل کامل شود."))
            return
        }

        val options = mission.options.orEmpty()
        if (options.isNotEmpty()) {
            // Lane counts come from the player's own faction in the active stage; when that stage
            // or faction is missing, every lane counts as 0.
            val progress = activeOwnProgress(competition)
            val lanes = mapOf("A" to (progress?.lane_a ?: 0), "B" to (progress?.lane_b ?: 0), "C" to (progress?.lane_c ?: 0))
            // Defaults to the least-filled lane. With lane_a 5, lane_b 2 and lane_c 7, option "B"
            // is preselected; on ties minByOrNull keeps the first option, and codes other than A,
            // B or C count as 0.
            if (selectedChoice == null) selectedChoice = options.minByOrNull { lanes[it.code] ?: 0 }?.code
            content.addView(sectionTitle("جایگاه خود را انتخاب کن", "حرم به هر سه جایگاه نیاز دارد؛ کمبودها زنده نمایش داده می‌شوند."))
            options.forEach { option ->
                val code = option.code.orEmpty(); val count = lanes[code] ?: 0; val target = progress?.lane_minimum ?: 0
                // The target is raised to at least 1, so a null lane_minimum with count 2 reads
                // 2/1.
                content.addView(choiceButton("${option.label ?: code}   •   $count/${target.coerceAtLeast(1)}", selected = selectedChoice == code) {
                    // The whole tab is re-rendered so the highlight moves and the action button
                    // picks up the new choice.
                    selectedChoice = code; rebuild()
                })
            }
        }
        // A "final" action sends "FINAL" whatever the selection. Otherwise, with no options and so
        // no selection, choice stays null and the button is disabled.
        val choice = if (mission.action_type == "final") "FINAL" else selectedChoice
        val action = actionButton(mission.action_label ?: "ثبت سهم") {
            // This check repeats the enabled rule, so a tap that arrives while busy sends nothing.
            if (!busy && !choice.isNullOrBlank()) {
                busy = true
                spinner.visibility = VISIBLE
                onAct?.invoke(mission.stage_code.orEmpty(), choice)
            }
        }.apply { isEnabled = !busy && !choice.isNullOrBlank() }
        content.addView(action)
    }

    /**
     * Each scoreboard row looks up its faction through MidgardStoryBible.faction for the accent
     * colour, a fallback title and the role text. Locked rows show a fixed label instead of the
     * score, plus fixed text and no bar. The player's own row gets a brighter fill and a border at
     * alpha 180 instead of 72.
     */
    private fun renderRanks(competition: MidgardCompetitionDto) {
        content.addView(sectionTitle("رصدخانهٔ رقابت", competition.fairness_note ?: "رتبه‌ها براساس درصد تکمیل محاسبه می‌شوند."))
        competition.scoreboard.orEmpty().forEach { row ->
            val faction = MidgardStoryBible.faction(row.code); val locked = row.locked == true; val mine = row.own == true
            val card = LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL; setPadding(dp(13), dp(11), dp(13), dp(11))
                background = rounded(if (mine) 0xDF242033.toInt() else 0xC20A1018.toInt(), 17f, faction.accentColor.withAlpha(if (mine) 180 else 72))
            }
            val head = LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL }
            head.addView(cardTitle("${row.rank ?: "—"}. ${row.title ?: faction.title}${if (mine) " • تو" else ""}", faction.accentColor), LinearLayout.LayoutParams(0, -2, 1f))
            head.addView(cardTitle(if (locked) "قفل" else "${row.score ?: 0}٪", 0xFFEADDA9.toInt()))
            card.addView(head)
            card.addView(cardBody(if (locked) "عضویت بسته است؛ حضور آن فقط بخشی از روایت همگرایی است." else faction.convergenceRole))
            // A non-blank finished_at adds one green line; a blank or null value adds nothing.
            row.finished_at?.takeIf { it.isNotBlank() }?.let { card.addView(cardBody("آخرین سرباز این قبیله به دروازه رسیده است.").apply { setTextColor(0xFF8FDDB0.toInt()) }) }
            // thinProgress clamps the score, so 130 draws a full bar and a negative score an empty
            // one.
            if (!locked) card.addView(thinProgress(row.score ?: 0, 100, faction.accentColor))
            content.addView(card, blockParams())
        }
        content.addView(actionButton("تازه‌سازی رقابت") { onRefresh?.invoke() })
    }

    /**
     * Finds the stage whose stage_code equals active_stage_code, then that stage's first faction
     * marked own; it returns null if either is missing.
     */
    private fun activeOwnProgress(competition: MidgardCompetitionDto): MidgardCompetitionFactionProgressDto? =
        competition.stages.orEmpty().firstOrNull { it.stage_code == competition.active_stage_code }?.factions.orEmpty().firstOrNull { it.own == true }

    /**
     * A null state counts as "locked". Only "completed" and "open" get their own colour and status
     * text; any other value uses the grey style and the locked text. The sigil draws the stage
     * percent as an arc.
     */
    private fun stageCard(stage: MidgardCompetitionStageDto, first: Boolean): View {
        val state = stage.state ?: "locked"
        val color = when (state) { "completed" -> 0xFF78D7A1.toInt(); "open" -> 0xFFF0CB68.toInt(); else -> 0xFF69717E.toInt() }
        val card = LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.TOP; setPadding(dp(12), dp(13), dp(12), dp(13)); background = rounded(if (state == "open") 0xDD181728.toInt() else 0xBD0A1019.toInt(), 18f, color.withAlpha(105)) }
        card.addView(StageSigilView(context).apply { percent = stage.percent ?: 0; this.color = color; completed = state == "completed" }, LinearLayout.LayoutParams(dp(58), dp(58)).apply { marginEnd = dp(11) })
        val body = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        body.addView(cardTitle("${stage.eyebrow ?: "پرده"} • ${stage.title.orEmpty()}", color))
        body.addView(cardBody(stage.story_text.orEmpty()))
        body.addView(cardBody(when (state) {
            "completed" -> "کامل شد • ${stage.completion_text.orEmpty()}"
            "open" -> "پرده جاری • ${stage.percent ?: 0}٪ آمادگی"
            else -> "پس از کامل‌شدن پرده قبلی باز می‌شود."
        }).apply { setTextColor(color) })
        card.addView(body, LinearLayout.LayoutParams(0, -2, 1f))
        // Only bottomMargin is set in blockParams, so stage cards are separated by the 9dp below
        // each one.
        card.layoutParams = blockParams().apply { if (first) topMargin = 0 }
        return card
    }

    /**
     * The winner line appears only for a non-blank winner_title, and winner_reason is shown only
     * beneath it. The next-gate line falls back to default text.
     */
    private fun endingCard(ending: MidgardCompetitionEndingDto): View = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER; setPadding(dp(20), dp(20), dp(20), dp(20))
        background = rounded(0xE31A1727.toInt(), 22f, 0xC6D4AC51.toInt())
        addView(cardTitle(ending.title ?: "خزانه گشوده شد", 0xFFFFDE82.toInt()).apply { textSize = 21f; gravity = Gravity.CENTER })
        addView(cardBody(ending.body.orEmpty()).apply { textSize = 15f; gravity = Gravity.CENTER; setPadding(0, dp(10), 0, dp(8)) })
        if (!ending.winner_title.isNullOrBlank()) {
            addView(cardTitle("پیشتاز فصل: ${ending.winner_title}", 0xFFFFC867.toInt()).apply { gravity = Gravity.CENTER })
            if (!ending.winner_reason.isNullOrBlank()) addView(cardBody(ending.winner_reason).apply { gravity = Gravity.CENTER })
        }
        addView(cardTitle("دروازه بعد: ${ending.next_gate ?: "دو تاج، یک جنگ"}", 0xFF91D9F0.toInt()).apply { gravity = Gravity.CENTER })
        layoutParams = blockParams()
    }

    private fun sectionTitle(title: String, subtitle: String): View = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        addView(cardTitle(title, 0xFFF1D782.toInt()).apply { textSize = 19f })
        addView(cardBody(subtitle))
        setPadding(0, dp(4), 0, dp(7))
    }

    /**
     * The error flag switches the text, fill and border colours; the layout is the same either
     * way.
     */
    private fun messageCard(value: String, error: Boolean = false): View = TextView(context).apply {
        text = value; textSize = 14f; setTextColor(if (error) 0xFFFFB5B5.toInt() else 0xFFE0E5EE.toInt())
        gravity = Gravity.START; setLineSpacing(dp(3).toFloat(), 1f); setPadding(dp(15), dp(14), dp(15), dp(14))
        background = rounded(if (error) 0xD02A1118.toInt() else 0xC90C1420.toInt(), 17f, if (error) 0xA0783D48.toInt() else 0x6E54482D)
        layoutParams = blockParams()
    }

    /**
     * Full-width, 52dp tall, with a 9dp top margin separating it from the card above.
     */
    private fun actionButton(label: String, handler: () -> Unit): MaterialButton = MaterialButton(context).apply {
        text = label; textSize = 15f; isAllCaps = false; setTextColor(0xFF191408.toInt())
        backgroundTintList = ColorStateList.valueOf(0xFFE7C35F.toInt()); setOnClickListener { handler() }
        layoutParams = LinearLayout.LayoutParams(-1, dp(52)).apply { topMargin = dp(9) }
    }

    private fun choiceButton(label: String, selected: Boolean, handler: () -> Unit): MaterialButton = MaterialButton(context).apply {
        text = label; textSize = 13.5f; isAllCaps = false; gravity = Gravity.CENTER_VERTICAL or Gravity.START
        setTextColor(if (selected) 0xFF171208.toInt() else 0xFFE4D9BC.toInt())
        backgroundTintList = ColorStateList.valueOf(if (selected) 0xFFE2BD57.toInt() else 0xD21A202D.toInt())
        setOnClickListener { handler() }
        layoutParams = LinearLayout.LayoutParams(-1, dp(48)).apply { bottomMargin = dp(6) }
    }

    private fun cardTitle(value: String, color: Int): TextView = TextView(context).apply { text = value; textSize = 15f; setTextColor(color); typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD); gravity = Gravity.START }
    private fun cardBody(value: String): TextView = TextView(context).apply { text = value; textSize = 13.5f; setTextColor(0xFFD5DCE7.toInt()); gravity = Gravity.START; setLineSpacing(dp(2).toFloat(), 1f); setPadding(0, dp(6), 0, dp(4)) }
    /**
     * max is raised to at least 1 and the value clamped into 0..max, so a zero or negative max
     * cannot give an empty range.
     */
    private fun thinProgress(value: Int, max: Int, color: Int): ProgressBar = ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal).apply {
        this.max = max.coerceAtLeast(1); progress = value.coerceIn(0, this.max); progressTintList = ColorStateList.valueOf(color); progressBackgroundTintList = ColorStateList.valueOf(0x493E4757)
        layoutParams = LinearLayout.LayoutParams(-1, dp(7)).apply { topMargin = dp(5) }
    }
    private fun tabButton(label: String, handler: () -> Unit): MaterialButton = MaterialButton(context).apply {
        text = label; textSize = 12.5f; isAllCaps = false; cornerRadius = dp(15); setOnClickListener { handler() }
    }
    private fun tabTint(active: Boolean): ColorStateList = ColorStateList.valueOf(if (active) 0xFFD8B653.toInt() else 0xC0171B26.toInt())
    private fun tabParams(start: Int, end: Int): LinearLayout.LayoutParams = LinearLayout.LayoutParams(0, -1, 1f).apply { marginStart = dp(start); marginEnd = dp(end) }
    private fun blockParams(): LinearLayout.LayoutParams = LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(9) }
    /**
     * The radius is passed in dp units and converted here; the border is always 1dp wide.
     */
    private fun rounded(fill: Int, radius: Float, stroke: Int): GradientDrawable = GradientDrawable().apply { setColor(fill); cornerRadius = dp(radius.toInt()).toFloat(); setStroke(dp(1), stroke) }
    private fun Int.withAlpha(alpha: Int): Int = ColorUtils.setAlphaComponent(this, alpha)
    /**
     * The result is truncated toward zero; at density 2.75, dp(15) gives 41 pixels.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    /**
     * Draws a grey full ring, then an arc in the stage colour clockwise from twelve o'clock
     * sweeping percent × 3.6 degrees (25 gives 90°), then an inner circle. A checkmark is added
     * when completed is true.
     */
    private class StageSigilView(context: Context) : View(context) {
        var percent = 0; var color = 0xFFF0CB68.toInt(); var completed = false
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND }
        override fun onDraw(canvas: Canvas) {
            // The 12% inset keeps the 8%-wide round-capped stroke inside the view bounds.
            val m = width * 0.12f; paint.strokeWidth = width * 0.08f
            paint.color = 0x553B4250; canvas.drawArc(m, m, width - m, height - m, -90f, 360f, false, paint)
            // Percent is clamped to 0..100, so the arc never sweeps more than a full circle or
            // runs backward.
            paint.color = color; canvas.drawArc(m, m, width - m, height - m, -90f, percent.coerceIn(0, 100) * 3.6f, false, paint)
            paint.strokeWidth = width * 0.035f; canvas.drawCircle(width * .5f, height * .5f, width * .2f, paint)
            if (completed) { val path = Path(); path.moveTo(width * .36f, height * .51f); path.lineTo(width * .47f, height * .62f); path.lineTo(width * .67f, height * .38f); paint.strokeWidth = width * .06f; canvas.drawPath(path, paint) }
        }
    }

    /**
     * Animated background that redraws itself about every 33 ms. Each frame is derived from the
     * seconds elapsed since construction, so motion follows real time rather than how many frames
     * were drawn.
     */
    private class VaultBackdrop(context: Context) : View(context) {
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        private val path = Path()
        private val started = System.nanoTime()

        override fun onDraw(canvas: Canvas) {
            val t = (System.nanoTime() - started) / 1_000_000_000f
            // Gradients are recreated every frame from the current height, so a resize is picked
            // up on the next draw.
            paint.shader = LinearGradient(
                0f, 0f, 0f, height.toFloat(),
                intArrayOf(0xFF020408.toInt(), 0xFF111225.toInt(), 0xFF03060B.toInt()),
                null, Shader.TileMode.CLAMP
            )
            canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), paint)

            val cx = width * 0.5f
            val cy = height * 0.28f
            // Oscillates between 0 and 1, moving the glow's centre alpha between 32 and 54.
            val breathe = (sin(t * 0.75f) * 0.5f + 0.5f)
            paint.shader = RadialGradient(
                cx, cy, width * 0.72f,
                intArrayOf(
                    ColorUtils.setAlphaComponent(0xFF8053B1.toInt(), (32 + breathe * 22).toInt()),
                    ColorUtils.setAlphaComponent(0xFF3C7397.toInt(), 26),
                    Color.TRANSPARENT
                ),
                floatArrayOf(0f, 0.48f, 1f), Shader.TileMode.CLAMP
            )
            canvas.drawCircle(cx, cy, width * 0.72f, paint)
            paint.shader = null

            paint.style = Paint.Style.STROKE
            // Five partial rings with radii from 13% to 35% of the width in steps of 5.5%. Even
            // rings are gold and turn clockwise, odd rings are blue and turn counter-clockwise,
            // each at (2 + index) degrees per second.
            for (index in 0 until 5) {
                val base = width * (0.13f + index * 0.055f)
                paint.strokeWidth = resources.displayMetrics.density * (0.7f + index * 0.2f)
                paint.color = ColorUtils.setAlphaComponent(
                    if (index % 2 == 0) 0xFFE2C466.toInt() else 0xFF72BBD7.toInt(),
                    30 + index * 8
                )
                // Save and restore keep each ring's rotation from adding up on the canvas for the
                // next ring.
                canvas.save()
                canvas.rotate(t * (2f + index) * if (index % 2 == 0) 1f else -1f, cx, cy)
                val pad = base
                // Each ring draws 205 degrees, starting 31 degrees further along per index, so the
                // open gaps are staggered.
                canvas.drawArc(cx - pad, cy - pad, cx + pad, cy + pad, index * 31f, 205f, false, paint)
                canvas.restore()
            }

            paint.style = Paint.Style.FILL
            // Twenty-six dots whose orbit radius, speed, size, colour and alpha cycle on index
            // modulo 7, 3, 3, 3 and 6. A fixed phase step per index spreads them around the
            // centre.
            repeat(26) { index ->
                val orbit = width * (0.20f + (index % 7) * 0.045f)
                val angle = t * (0.025f + (index % 3) * 0.008f) + index * 0.24166098f
                val px = cx + cos(angle) * orbit
                // The vertical orbit is squashed to 62%, and each dot is shifted down by up to
                // four steps of 3.5% of the height, taken from index modulo 5.
                val py = cy + sin(angle) * orbit * 0.62f + (index % 5) * height * 0.035f
                val radius = resources.displayMetrics.density * (0.7f + (index % 3) * 0.45f)
                paint.color = ColorUtils.setAlphaComponent(
                    if (index % 3 == 0) 0xFFE6C96E.toInt() else 0xFF72C8E6.toInt(),
                    22 + (index % 6) * 8
                )
                canvas.drawCircle(px, py, radius, paint)
            }

            // The next frame is scheduled only from onDraw and only while attached, so the loop
            // ends once the view leaves the window.
            if (isAttachedToWindow) postInvalidateDelayed(33L)
        }
    }
}
