package ir.callarex.app.midgard

import android.util.Log
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.button.MaterialButton
import ir.callarex.app.midgard.MidgardFactionSelectionView.FactionVisual

class MidgardPhaseOneActivity : AppCompatActivity() {
    private var busy = false
    private var lastResponse: MidgardResponse? = null

    private var selectedFaction: FactionVisual? = null
    private lateinit var eyebrow: TextView
    private lateinit var titleView: TextView
    private lateinit var bodyView: TextView
    private lateinit var errorView: TextView
    private lateinit var primaryButton: MaterialButton
    private lateinit var secondaryButton: MaterialButton
    private lateinit var cinematicView: MidgardCinematicView
    private lateinit var rankMapView: MidgardRankMapView
    private lateinit var phaseTwoView: MidgardPhaseTwoView
    private lateinit var worldView: MidgardPhaseOneView
    private lateinit var factionView: MidgardFactionSelectionView
    private lateinit var panel: LinearLayout
    private lateinit var currentState: MidgardPhase1State

    private fun showFactionSelection(response: MidgardResponse?) {
        // When called with null, this falls back to the factions of the last stored response. That
        // response is only replaced further down, so the fallback still reads the previous one.
        val factions = response?.factions ?: lastResponse?.factions
        Log.d("KETABESTAN_MIDGARD", "R2D SHOW_FACTION_SELECTION state=${response?.phase1?.state ?: currentState.name} factions=${response?.factions?.size ?: lastResponse?.factions?.size ?: 0}")
        selectedFaction = null
        response?.let { lastResponse = it }

        // Cancel running animations before resetting alpha and scale below, so an earlier
        // animation cannot overwrite them. A cancelled animation does not run its end action.
        worldView.animate().cancel()
        factionView.animate().cancel()

        factionView.clearSelection()
        factionView.setFactions(factions)

        startFactionAmbience()
        narrator.stop()
        cinematicView.visibility = View.GONE
        rankMapView.visibility = View.GONE
        phaseTwoView.visibility = View.GONE
        panel.visibility = View.VISIBLE

        // Start state for the zoom-in: from 1.035 scale and zero alpha down to full size and
        // opacity.
        factionView.alpha = 0f
        factionView.scaleX = 1.035f
        factionView.scaleY = 1.035f
        factionView.visibility = View.VISIBLE

        // Crossfade: the world fades out over 360 ms while the faction view starts 120 ms later
        // and takes 820 ms, so it finishes at 940 ms.
        worldView.animate()
            .alpha(0f)
            .setDuration(360L)
            .withEndAction { worldView.visibility = View.GONE }
            .start()

        factionView.animate()
            .alpha(1f)
            .scaleX(1f)
            .scaleY(1f)
            .setStartDelay(120L)
            .setDuration(820L)
            .start()

        setFactionPanelStyle(compact = true)
        eyebrow.text = "تالار پیمان‌ها"
        titleView.text = "پیمان خود را انتخاب کن"
        bodyView.text = "یکی از کتیبه‌ها، صخره‌ها یا آب‌نشان ثارها را لمس کن."
        // The overview has no buttons; they appear only once a stone is selected.
        primaryButton.visibility = View.GONE
        secondaryButton.visibility = View.GONE
        errorView.visibility = View.GONE
    }

    private fun onFactionStoneSelected(faction: FactionVisual) {
        selectedFaction = faction
        val mission = MidgardStoryBible.faction(faction.code)
        // With no stored response or no matching code, dto is null and every text comes from the
        // story bible.
        val dto = (lastResponse?.factions ?: emptyList()).firstOrNull { it.code == faction.code }
        // Server-provided texts win unless blank; the story bible fills the gaps
        val artifactPlural = dto?.artifact_plural?.takeIf { it.isNotBlank() } ?: mission.artifactPlural
        val personalTask = dto?.personal_task?.takeIf { it.isNotBlank() } ?: mission.personalTask
        val assemblyDescription = dto?.assembly_description?.takeIf { it.isNotBlank() } ?: mission.internalAssembly
        val convergenceRole = dto?.convergence_role?.takeIf { it.isNotBlank() } ?: mission.convergenceRole

        errorView.visibility = View.GONE
        setFactionDetailSound(faction.code)
        setFactionPanelStyle(compact = false)
        eyebrow.text = when (faction.code) {
            "SAAR" -> "پژواک آب"
            "DARKNESS" -> "سنگ بسته"
            else -> "پیمان ${faction.title}"
        }
        titleView.text = faction.title

        secondaryButton.visibility = View.VISIBLE
        secondaryButton.text = "بازگشت به تالار"
        // Going back clears the selection and the detail sound, but does not repeat the entry
        // animation.
        secondaryButton.setOnClickListener {
            selectedFaction = null
            factionView.returnToOverview()
            setFactionDetailSound(null)
            showFactionOverviewPanel()
        }

        // These factions get a request button that only shows an error; the return keeps them off
        // the join path.
        if (!faction.joinable || faction.code == "DARKNESS") {
            bodyView.text = buildString {
                appendLine(assemblyDescription)
                appendLine()
                appendLine(convergenceRole)
                appendLine()
                append("سنگ سیاه هنوز واکنش خود را پنهان کرده است. اگر خواهان این پیمان هستی، درخواستت را بر زنجیر ثبت کن.")
            }
            primaryButton.visibility = View.VISIBLE
            primaryButton.text = "درخواست عضویت در فرقه تاریکی"
            primaryButton.isEnabled = true
            primaryButton.setOnClickListener {
                showError("فرقه تاریکی عضو نمی‌پذیرد.\n\nبرای عضویت باید شایستگی لازم را به‌دست آورید.")
            }
            return
        }

        bodyView.text = buildString {
            appendLine("آوردهٔ این پیمان: $artifactPlural")
            appendLine(personalTask)
            appendLine()
            appendLine(assemblyDescription)
            append(convergenceRole)
            faction.goalTitle?.takeIf { it.isNotBlank() }?.let { goal ->
                append("\n\nهدف مشترک: $goal")
                // Progress is shown only when the target is positive, so "x/0" never appears.
                if (faction.goalTarget > 0) append(" • ${faction.goalProgress}/${faction.goalTarget}")
            }
        }

        primaryButton.visibility = View.VISIBLE
        primaryButton.text = "پیوستن به ${faction.title}"
        // Disabled while a request is busy; each selection replaces the click listener.
        primaryButton.isEnabled = !busy
        primaryButton.setOnClickListener { joinSelectedFaction() }
    }

    private fun showFactionOverviewPanel() {
        setFactionPanelStyle(compact = true)
        eyebrow.text = "تالار پیمان‌ها"
        titleView.text = "پیمان خود را انتخاب کن"
        bodyView.text = "یکی از نشان‌های جهان را لمس کن."
        primaryButton.visibility = View.GONE
        secondaryButton.visibility = View.GONE
        errorView.visibility = View.GONE
    }

}
