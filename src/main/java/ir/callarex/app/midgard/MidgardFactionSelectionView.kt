package ir.callarex.app.midgard

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.core.graphics.ColorUtils
import ir.callarex.app.R
import java.io.File
import kotlin.math.cos
import kotlin.math.sin

/**
 * The Hall of Pacts: one stone per faction on a ring over the hall. Tapping a stone brings it
 * forward, dims the others and reports it; the server's factions are used when given, otherwise the
 * story bible's. Without remote art each stone is a drawn disc in its faction's colour.
 */
class MidgardFactionSelectionView(context: Context) : FrameLayout(context) {
    data class FactionVisual(
        val code: String,
        val title: String,
        val joinable: Boolean,
        val goalTitle: String?,
        val goalProgress: Int,
        val goalTarget: Int,
        val accentColor: Int,
        val visualKey: String?,
    )

    private val hall = ImageView(context).apply {
        scaleType = ImageView.ScaleType.CENTER_CROP
        setImageResource(R.drawable.ketabestan_midgard_faction_hall)
    }
    private val stones = mutableListOf<Pair<FactionVisual, TextView>>()
    private var remoteAssets: Map<String, File> = emptyMap()
    private var listener: ((FactionVisual) -> Unit)? = null

    init {
        setBackgroundColor(Color.BLACK)
        addView(hall, LayoutParams(-1, -1))
        addView(android.view.View(context).apply { setBackgroundColor(0x8C05070D.toInt()) }, LayoutParams(-1, -1))
        setFactions(null)
    }

    fun setOnFactionSelected(value: (FactionVisual) -> Unit) { listener = value }

    fun setFactions(factions: List<MidgardFactionDto>?) {
        val visuals = factions?.filter { !it.code.isNullOrBlank() }?.takeIf { it.isNotEmpty() }?.map { dto ->
            val mission = MidgardStoryBible.faction(dto.code)
            FactionVisual(
                dto.code!!, dto.title ?: mission.title, dto.joinable ?: mission.joinable, dto.team_goal_title,
                dto.team_goal_progress ?: 0, dto.team_goal_target ?: 0,
                // An unknown code has no colour of its own in the story bible.
                if (mission.code == dto.code) mission.accentColor else 0xFFB9A56D.toInt(), dto.visual_key,
            )
        } ?: MidgardStoryBible.factions.map {
            FactionVisual(it.code, it.title, it.joinable, null, 0, 0, it.accentColor, null)
        }
        stones.forEach { removeView(it.second) }
        stones.clear()
        visuals.forEach { visual ->
            val stone = TextView(context).apply {
                text = visual.title
                textSize = 11f
                gravity = Gravity.CENTER
                setTextColor(0xFFF4EBD0.toInt())
                setTypeface(typeface, Typeface.BOLD)
                setPadding(dp(6), dp(6), dp(6), dp(6))
                setOnClickListener { select(visual) }
            }
            stones += visual to stone
            addView(stone, LayoutParams(dp(88), dp(88)).apply { gravity = Gravity.CENTER })
        }
        applyRemoteAssets(remoteAssets)
        placeStones()
    }

    /** Remote art replaces a stone's drawn disc when the manifest has an image under its visual key. */
    fun applyRemoteAssets(assets: Map<String, File>) {
        remoteAssets = assets
        stones.forEach { (visual, stone) ->
            val bitmap = visual.visualKey?.let { assets[it] }?.let { BitmapFactory.decodeFile(it.absolutePath) }
            stone.background = bitmap?.let { BitmapDrawable(resources, it) } ?: GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(ColorUtils.setAlphaComponent(visual.accentColor, if (visual.joinable) 0xB0 else 0x60))
                setStroke(dp(2), visual.accentColor)
            }
        }
    }

    /** Immediately back to the plain overview, without reporting anything. */
    fun clearSelection() {
        hall.setImageResource(R.drawable.ketabestan_midgard_faction_hall)
        stones.forEach { (_, stone) -> stone.animate().cancel(); stone.alpha = 1f; stone.scaleX = 1f; stone.scaleY = 1f }
    }

    /** Animated back to the overview, after the detail panel is closed. */
    fun returnToOverview() {
        hall.setImageResource(R.drawable.ketabestan_midgard_faction_hall)
        stones.forEach { (_, stone) -> stone.animate().alpha(1f).scaleX(1f).scaleY(1f).setDuration(300L).start() }
    }

    private fun select(visual: FactionVisual) {
        // The Thaar and the Darkness have shrines of their own; every other pact is shown in the hall.
        hall.setImageResource(
            when (visual.code) {
                "SAAR" -> R.drawable.ketabestan_midgard_saar_shrine
                "DARKNESS" -> R.drawable.ketabestan_midgard_dark_shrine
                else -> R.drawable.ketabestan_midgard_faction_hall
            }
        )
        stones.forEach { (other, stone) ->
            val chosen = other.code == visual.code
            stone.animate().alpha(if (chosen) 1f else 0.3f).scaleX(if (chosen) 1.25f else 0.9f)
                .scaleY(if (chosen) 1.25f else 0.9f).setDuration(300L).start()
        }
        listener?.invoke(visual)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        placeStones()
    }

    // The stones sit on an ellipse in the upper part of the screen, above the bottom panel.
    private fun placeStones() {
        stones.forEachIndexed { index, (_, stone) ->
            val angle = 2 * Math.PI * index / stones.size - Math.PI / 2
            stone.translationX = (cos(angle) * width * 0.33).toFloat()
            stone.translationY = (sin(angle) * height * 0.2 - height * 0.14).toFloat()
        }
    }

    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()
}
