package ir.callarex.app.midgard

import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.button.MaterialButton

class MidgardPhaseOneActivity : AppCompatActivity() {
    private lateinit var root: FrameLayout
    private lateinit var worldView: MidgardPhaseOneView
    private lateinit var cinematicView: MidgardCinematicView
    private lateinit var rankMapView: MidgardRankMapView
    private lateinit var factionView: MidgardFactionSelectionView
    private lateinit var phaseTwoView: MidgardPhaseTwoView
    private lateinit var panel: LinearLayout
    private lateinit var eyebrow: TextView
    private lateinit var titleView: TextView
    private lateinit var bodyView: TextView
    private lateinit var errorView: TextView
    private lateinit var loading: ProgressBar
    private lateinit var mediaProgress: ProgressBar
    private lateinit var primaryButton: MaterialButton
    private lateinit var secondaryButton: MaterialButton
    private lateinit var utilitiesPanel: LinearLayout
    private lateinit var competitionOverlay: MidgardCompetitionOverlay
    private lateinit var stageOneGuideOverlay: MidgardStageOneGuideOverlay
    private lateinit var convergenceOverlay: MidgardConvergenceOverlay
    private lateinit var guideOverlay: MidgardGuideOverlay
    private lateinit var soundButton: TextView

    /**
     * Assigns every lateinit view field, so it must run before any method that touches those
     * fields. Children of root stack in the order they are added, each drawn above the previous
     * one, so reordering the addView calls changes what covers what.
     */
    private fun buildContent(): View {
        root = FrameLayout(this).apply {
            setBackgroundColor(Color.BLACK)
            // With RTL, START and marginStart resolve to the right edge and END to the left, so
            // the back chip sits top-right and the utilities column top-left.
            layoutDirection = View.LAYOUT_DIRECTION_RTL
        }

        worldView = MidgardPhaseOneView(this)
        // -1 is MATCH_PARENT and -2 is WRAP_CONTENT throughout. The world view is added first, so
        // it stays the bottom layer beneath every screen and overlay.
        root.addView(worldView, FrameLayout.LayoutParams(-1, -1))
        cinematicView = MidgardCinematicView(this).apply { visibility = View.GONE }
        root.addView(cinematicView, FrameLayout.LayoutParams(-1, -1))
        rankMapView = MidgardRankMapView(this).apply { visibility = View.GONE }
        // The 245dp bottom margin keeps the map's lower edge well above the bottom of the screen,
        // where the panel is anchored.
        val rankParams = FrameLayout.LayoutParams(-1, -1).apply { marginStart = dp(14); marginEnd = dp(14); topMargin = dp(80); bottomMargin = dp(245) }
        root.addView(rankMapView, rankParams)
        factionView = MidgardFactionSelectionView(this).apply {
            visibility = View.GONE
            setOnFactionSelected { onFactionStoneSelected(it) }
        }
        root.addView(factionView, FrameLayout.LayoutParams(-1, -1))
        phaseTwoView = MidgardPhaseTwoView(this).apply {
            visibility = View.GONE
            setOnWitnessSelected { onPhaseTwoWitnessSelected(it) }
            setOnWorldWitnessCompleted { completePhaseTwoWorldWitness() }
        }
        root.addView(phaseTwoView, FrameLayout.LayoutParams(-1, -1))

        val back = TextView(this).apply {
            text = "‹  بازگشت"
            setTextColor(0xffd9c27b.toInt())
            textSize = 14f
            setPadding(dp(20), dp(12), dp(20), dp(12))
            setOnClickListener { finish() }
            // This color literal fits in Int because its alpha byte is below 0x80. Literals with a
            // higher alpha byte, such as 0xe2121522, are Long and need toInt().
            background = rounded(0x47101623, 20f, 0x456b5e3b)
        }
        root.addView(back, FrameLayout.LayoutParams(-2, -2).apply { gravity = Gravity.START or Gravity.TOP; topMargin = dp(22); marginStart = dp(18) })

        utilitiesPanel = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.END
            visibility = View.GONE
        }
        // Which guide opens depends on entry access at tap time, not at build time.
        utilitiesPanel.addView(utilityChip("راهنما").apply { setOnClickListener { if (store.entryAccessGranted) showStageOneGuide() else showGuide(fromStart = true) } })
        utilitiesPanel.addView(utilityChip("مسابقه").apply { setOnClickListener { showCompetition(startAtMission = true) } }, LinearLayout.LayoutParams(-2, -2).apply { topMargin = dp(6) })
        utilitiesPanel.addView(utilityChip("رصدخانه").apply { setOnClickListener { showConvergence(startAtObservatory = true) } }, LinearLayout.LayoutParams(-2, -2).apply { topMargin = dp(6) })
        // The label reflects the sound setting only at build time.
        soundButton = utilityChip(if (store.soundEnabled) "صدا: روشن" else "صدا: خاموش").apply { setOnClickListener { toggleSound() } }
        utilitiesPanel.addView(soundButton, LinearLayout.LayoutParams(-2, -2).apply { topMargin = dp(6) })
        root.addView(utilitiesPanel, FrameLayout.LayoutParams(-2, -2).apply { gravity = Gravity.TOP or Gravity.END; topMargin = dp(22); marginEnd = dp(18) })

        panel = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(dp(22), dp(20), dp(22), dp(18))
            background = rounded(0xe2121522.toInt(), 28f, 0x706b5832)
        }

        eyebrow = TextView(this).apply { setTextColor(0xffb9a56d.toInt()); textSize = 12f; gravity = Gravity.CENTER }
        titleView = TextView(this).apply { setTextColor(0xfff4dc96.toInt()); textSize = 26f; typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD); gravity = Gravity.CENTER; setPadding(0, dp(5), 0, dp(9)) }
        bodyView = TextView(this).apply { setTextColor(0xffe4e0d7.toInt()); textSize = 16f; gravity = Gravity.CENTER; setLineSpacing(dp(3).toFloat(), 1f) }
        errorView = TextView(this).apply { setTextColor(0xffffa9a9.toInt()); textSize = 13f; gravity = Gravity.CENTER; setPadding(0, dp(8), 0, 0); visibility = View.GONE }
        loading = ProgressBar(this).apply { visibility = View.GONE }
        // Max 1000 gives per-mille resolution, so 37.5% done is progress 375.
        mediaProgress = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal).apply { visibility = View.GONE; isIndeterminate = false; max = 1000; progress = 0 }

        primaryButton = MaterialButton(this).apply { textSize = 15f; isAllCaps = false; setTextColor(0xff1b160a.toInt()); backgroundTintList = ColorStateList.valueOf(0xffe6c35f.toInt()) }
        secondaryButton = MaterialButton(this).apply { textSize = 14f; isAllCaps = false; setTextColor(0xffd8c583.toInt()); backgroundTintList = ColorStateList.valueOf(0x40252020); visibility = View.GONE }

        panel.addView(eyebrow, matchWrap())
        panel.addView(titleView, matchWrap())
        panel.addView(bodyView, matchWrap())
        panel.addView(errorView, matchWrap())
        panel.addView(loading, LinearLayout.LayoutParams(dp(34), dp(34)).apply { topMargin = dp(12) })
        panel.addView(mediaProgress, LinearLayout.LayoutParams(-1, dp(8)).apply { topMargin = dp(12) })
        panel.addView(primaryButton, LinearLayout.LayoutParams(-1, dp(52)).apply { topMargin = dp(16) })
        panel.addView(secondaryButton, LinearLayout.LayoutParams(-1, dp(48)).apply { topMargin = dp(8) })
        // The panel is added after the screens, so it draws over them. The overlays added below
        // draw over the panel.
        root.addView(panel, FrameLayout.LayoutParams(-1, -2).apply { gravity = Gravity.BOTTOM; marginStart = dp(16); marginEnd = dp(16); bottomMargin = dp(20) })

        competitionOverlay = MidgardCompetitionOverlay(this).apply {
            setOnDismissed { restoreAmbientForCurrentLayer() }
            setOnRefresh { refreshCompetition() }
            setOnAct { stage, choice -> actInCompetition(stage, choice) }
            setOnOpenLibrary {
                // Closes the competition overlay before the library is opened.
                dismiss()
                openLibrary()
            }
        }
        root.addView(competitionOverlay, FrameLayout.LayoutParams(-1, -1))

        stageOneGuideOverlay = MidgardStageOneGuideOverlay(this).apply {
            setOnDismissed { restoreAmbientForCurrentLayer() }
            setOnFinished { startStageOneMission() }
        }
        root.addView(stageOneGuideOverlay, FrameLayout.LayoutParams(-1, -1))

        convergenceOverlay = MidgardConvergenceOverlay(this).apply {
            setOnDismissed { restoreAmbientForCurrentLayer() }
        }
        root.addView(convergenceOverlay, FrameLayout.LayoutParams(-1, -1))

        guideOverlay = MidgardGuideOverlay(this).apply {
            setOnDismissed {
                // Every dismissal records version 3 as seen, however the guide was closed.
                store.guideSeenVersion = 3
                restoreAmbientForCurrentLayer()
            }
            // Posting with a 200 ms delay runs showConvergence on a later main-thread pass, after
            // this callback has returned.
            setOnOpenConvergence { root.postDelayed({ showConvergence(startAtObservatory = false) }, 200) }
        }
        root.addView(guideOverlay, FrameLayout.LayoutParams(-1, -1))
        return root
    }

}
