package ir.callarex.app.midgard

import android.content.Intent
import android.util.Log
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.google.android.material.button.MaterialButton
import ir.callarex.app.MainActivity
import ir.callarex.app.R
import java.util.Locale
import kotlinx.coroutines.launch

class MidgardPhaseOneActivity : AppCompatActivity() {
    private lateinit var cinematicView: MidgardCinematicView
    private lateinit var guideOverlay: MidgardGuideOverlay
    private lateinit var stageOneGuideOverlay: MidgardStageOneGuideOverlay
    private lateinit var convergenceOverlay: MidgardConvergenceOverlay
    private lateinit var competitionOverlay: MidgardCompetitionOverlay
    private lateinit var phaseTwoView: MidgardPhaseTwoView
    private lateinit var factionView: MidgardFactionSelectionView
    private lateinit var utilitiesPanel: LinearLayout
    private lateinit var eyebrow: TextView
    private lateinit var worldView: MidgardPhaseOneView

	
	
    private lateinit var titleView: TextView
    private lateinit var bodyView: TextView
    private lateinit var primaryButton: MaterialButton
    private lateinit var secondaryButton: MaterialButton
    private var currentState: MidgardPhase1State? = null
    private var selectedFaction: MidgardFactionSelectionView.FactionVisual? = null
    private var lastResponse: MidgardResponse? = null
    private var busy = false

    companion object

    /**
     * Order matters: the first visible layer wins, so the guide overlay outranks the others.
     * Competition and convergence share one scene. With no layer visible, the gate scene plays.
     */
    private fun restoreAmbientForCurrentLayer() {
        when {
            guideOverlay.visibility == View.VISIBLE ->
                soundscape.setScene(MidgardSoundscape.Scene.GUIDE)
            competitionOverlay.visibility == View.VISIBLE ->
                soundscape.setScene(MidgardSoundscape.Scene.CONVERGENCE)
            convergenceOverlay.visibility == View.VISIBLE ->
                soundscape.setScene(MidgardSoundscape.Scene.CONVERGENCE)
            phaseTwoView.visibility == View.VISIBLE ->
                soundscape.setScene(MidgardSoundscape.Scene.PHASE_TWO)
            factionView.visibility == View.VISIBLE ->
                setFactionDetailSound(selectedFaction?.code)
            cinematicView.visibility == View.VISIBLE ->
                soundscape.setScene(MidgardSoundscape.Scene.SILENT)
            else ->
                soundscape.setScene(MidgardSoundscape.Scene.GATE)
        }
    }


				private fun syncRemoteAssets(response: MidgardResponse) {
        // Values from the response win; the stored phase and faction fill in when the response
        // leaves them out.
        val phase = response.player?.current_phase ?: store.playerCurrentPhase
        val factionCode = response.faction?.code ?: store.factionCode
        lifecycleScope.launch {
            repository.assetManifest(phase, factionCode)
                .onSuccess { rawManifest ->
                    // Last-soldier assets are left out of the synchronized manifest.
                    val manifest = rawManifest.copy(
                        assets = rawManifest.assets
                            .orEmpty()
                            .filterNot { it.key?.startsWith("last_soldier_") == true }
                    )
                    // For example, phase 2 with faction "Raven" gives {"phase2", "faction_raven"}.
                    // With no faction, only the phase tag is sent. Locale.ROOT keeps lowercasing
                    // independent of the device language.
                    val tags = buildSet {
                        add("phase$phase")
                        factionCode?.let { add("faction_${it.lowercase(Locale.ROOT)}") }
                    }
                    assetCache.synchronize(manifest, tags)
                        .onSuccess { assets ->
                            factionView.applyRemoteAssets(assets)
                        }
                        .onFailure {
                            Log.w("KETABESTAN_MIDGARD", "R4E asset cache sync failed: ${it.message}")
                        }
                }
                .onFailure {
                    // A failed manifest fetch is only logged, and factionView receives no remote
                    // assets.
                    Log.i("KETABESTAN_MIDGARD", "R4E remote assets unavailable; procedural fallback active")
                }
        }
    }

				/**
				 * The busy flag drops taps while a request is in flight. setBusy(false) runs after
				 * either branch, because return@onSuccess only leaves the lambda, not the
				 * coroutine.
				 */
				private fun advance(event: String) {
        if (busy) return
        // The seal-break sound plays before the request, so it is heard even if the advance then
        // fails.
        if (event == "intro_seen" || event == "anomaly_seen") soundscape.playSealBreak()
        setBusy(true)
        lifecycleScope.launch {
            repository.advance(event)
                .onSuccess { response ->
                    currentState = MidgardPhase1State.from(response.phase1?.state)
                    // After "anomaly_seen", phase one is closed with a second "complete" call.
                    // That only happens once a faction exists; otherwise the player picks one
                    // first.
                    if (event == "anomaly_seen") {
                        if (response.faction == null) {
                            // No faction yet: the player picks one first.
                            showFactionSelection(response)
                            return@onSuccess
                        }
                        repository.advance("complete")
                            .onSuccess { firstSolider ->
                                lastResponse = firstSolider
                                currentState = MidgardPhase1State.from(firstSolider.phase1?.state)
                                showCompleted(firstSolider)
                            }
                            .onFailure { thrown ->
                                routeStatus(response)
                                showError(thrown.message ?: "مهر دوم ثبت شد، اما فاز نخست بسته نشد.")
                            }
                        return@onSuccess
                    }
                    routeStatus(response)
                }
                .onFailure { thrown ->
                    showError(thrown.message ?: "ادامه داستان ثبت نشد.")
                }
            setBusy(false)
        }
    }

				private fun openLibrary() {
        // CLEAR_TOP with SINGLE_TOP reuses a MainActivity already in the task and drops the
        // activities above it. This activity then finishes.
        startActivity(
            Intent(this, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .putExtra("ketabestan.open_tab", R.id.tab_bookshelf)
        )
        finish()
    }

				private fun showFeatureDisabled() {
        narrator.stop()
        showWorldLayer()
        guideOverlay.visibility = View.GONE
        stageOneGuideOverlay.visibility = View.GONE
        convergenceOverlay.visibility = View.GONE
        competitionOverlay.visibility = View.GONE
        utilitiesPanel.visibility = View.GONE
        worldView.visibility = View.GONE
        soundscape.setScene(MidgardSoundscape.Scene.SILENT)
        worldView.setScene(MidgardPhaseOneView.Scene.INTRO)
        eyebrow.text = "دروازه پیشگویی"
        titleView.text = "درحال بروز رسانی"
        bodyView.text = "پیشرفت تو محفوظ است؛ پس از پایان به\u200Cروزرسانی دوباره وارد شو."
        primaryButton.text = "بررسی دوباره"
        // The retry reloads the status instead of re-entering the world directly.
        primaryButton.setOnClickListener { loadStatus() }
        secondaryButton.visibility = View.GONE
    }


}
