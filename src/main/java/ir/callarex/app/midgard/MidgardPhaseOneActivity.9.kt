package ir.callarex.app.midgard

import android.annotation.SuppressLint
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.google.android.material.button.MaterialButton
import java.text.NumberFormat
import java.util.Locale
import kotlinx.coroutines.launch

class MidgardPhaseOneActivity : AppCompatActivity() {
    internal lateinit var bodyView: TextView
    private var busy = false
    internal lateinit var cinematicView: MidgardCinematicView
    private lateinit var errorView: TextView
    private lateinit var eyebrow: TextView
    private lateinit var factionView: MidgardFactionSelectionView
    internal var lastResponse: MidgardResponse? = null
    private var lastSoldierMediaFlowRunning = false
    private lateinit var panel: LinearLayout
    private lateinit var phaseTwoView: MidgardPhaseTwoView
    private lateinit var primaryButton: MaterialButton
    private lateinit var rankMapView: MidgardRankMapView
    private lateinit var secondaryButton: MaterialButton
    private lateinit var stageOneGuideOverlay: MidgardStageOneGuideOverlay
    private lateinit var titleView: TextView
    private lateinit var utilitiesPanel: LinearLayout
    private lateinit var worldView: MidgardPhaseOneView

    private fun startStageOneMission() {
        // Ignores taps while another request is in flight.
        if (busy) return
        showCinematicLayer()
        panel.visibility = View.VISIBLE
        eyebrow.text = "ثبت فرمان"
        titleView.text = "در حال گشودن کتاب حامل…"
        bodyView.text = "پیشرفت فقط پس از ثبت امن سرور آغاز می‌شود."
        primaryButton.visibility = View.GONE
        secondaryButton.visibility = View.GONE
        setBusy(true)
        lifecycleScope.launch {
            // Stage one counts as started only once this call succeeds. Until then `busy` stays
            // set and both buttons stay hidden, so a second tap cannot send a second request.
            repository.startStageOne()
                .onSuccess { response ->
                    lastResponse = response
                    // The stage-one version is stored only after a successful start, never on
                    // failure.
                    store.setLastSoldierStageOneVersion(1)
                    // `routeStatus` runs while `busy` is still true. `busy` is cleared only after
                    // routing returns.
                    routeStatus(response)
                }
                .onFailure {
                    setBusy(false)
                    lastSoldierMediaFlowRunning = false
                    showStageOneMediaFailure(it.message ?: "آغاز مأموریت ثبت نشد.")
                    // Leaving here skips the trailing `setBusy(false)`, which was already called
                    // above.
                    return@launch
                }
            setBusy(false)
        }
    }

    private fun showStageOneGuide() {
        soundscape.setScene(MidgardSoundscape.Scene.GUIDE)
        stageOneGuideOverlay.show()
    }

    private fun showCinematicLayer() {
        // Both ambiences are stopped before the other layers are hidden. The soundscape is then
        // set to SILENT for the cinematic.
        stopFactionAmbience()
        stopPhaseTwoAmbience()
        worldView.visibility = View.GONE
        factionView.visibility = View.GONE
        phaseTwoView.visibility = View.GONE
        rankMapView.visibility = View.GONE
        cinematicView.visibility = View.VISIBLE
        utilitiesPanel.visibility = View.GONE
        restoreStoryPanelStyle()
        soundscape.setScene(MidgardSoundscape.Scene.SILENT)
    }

    private fun showRankLayer() {
        // Narration is cut so it does not continue over the rank map.
        narrator.stop()
        cinematicView.visibility = View.GONE
        worldView.visibility = View.GONE
        factionView.visibility = View.GONE
        phaseTwoView.visibility = View.GONE
        rankMapView.visibility = View.VISIBLE
        utilitiesPanel.visibility = View.GONE
        restoreStoryPanelStyle()
        panel.visibility = View.VISIBLE
        soundscape.setScene(MidgardSoundscape.Scene.FACTION)
    }

    /**
     * Negative amounts are clamped, so -500 formats as zero followed by " تومان".
     */
    private fun formatToman(value: Long): String =
        NumberFormat.getIntegerInstance(Locale("fa", "IR")).format(value.coerceAtLeast(0L)) + " تومان"

    @SuppressLint("SetTextI18n")
    private fun render(state: MidgardPhase1State, response: MidgardResponse?) {
        // A null response keeps the previously stored `lastResponse`.
        response?.let { lastResponse = it }
        errorView.visibility = View.GONE
        secondaryButton.visibility = View.GONE
        // Listeners from the previous state are cleared first, so a stale click cannot advance
        // from the wrong step.
        primaryButton.setOnClickListener(null)
        secondaryButton.setOnClickListener(null)
        showWorldLayer()
        when (state) {
            MidgardPhase1State.P1_GATE_AVAILABLE -> showIntroOpening()
            MidgardPhase1State.P1_INTRO_SEEN -> showNameReveal()
            MidgardPhase1State.P1_PLAYER_INITIALIZED -> showUnmarkedQuestion()
            MidgardPhase1State.P1_FIRST_QUEST_ASSIGNED,
            MidgardPhase1State.P1_FRAGMENT_VISIBLE -> showQuest(response)
            MidgardPhase1State.P1_FRAGMENT_CLAIMED -> showJournal(response)
            MidgardPhase1State.P1_ANOMALY_INSPECTED -> showAnomalyResolved(response)
            MidgardPhase1State.P1_COMPLETE -> showCompleted(response)
        }
    }

    @SuppressLint("SetTextI18n")
    private fun showIntroOpening() {
        worldView.setScene(MidgardPhaseOneView.Scene.INTRO)
        eyebrow.text = "میدگارد • فاز نخست"
        titleView.text = "آنچه نباید می‌دیدی"
        bodyView.text = "چهارده هزار سال است که دو فرزند خورشیدشاه با یکدیگر می‌جنگند.\nهیچ‌کس دیگر به یاد ندارد این جنگ چگونه آغاز شد.\n\nاما چیزی در میان صفحات بیدار شده است.\n\nو تو چیزی را دیده‌ای که نباید می‌دیدی."
        primaryButton.text = "نزدیک شدن به دروازه"
        primaryButton.setOnClickListener { advance("intro_seen") }
    }

    @SuppressLint("SetTextI18n")
    private fun showNameReveal() {
        worldView.setScene(MidgardPhaseOneView.Scene.UNMARKED)
        val fullName = resolvedName()
        eyebrow.text = "ثبت هویت"
        // Falls back to a fixed title when no name can be resolved.
        titleView.text = if (fullName == null) "نامی ثبت نشده" else "نام تو را کتابستان خیال می‌داند: $fullName"
        bodyView.text = "اما در هیچ‌یک از پاره‌هایی که تا امروز شناخته‌ایم، این نام نوشته نشده است.\n\nدروازه برای کسی گشوده شده که پیشگویی او را صدا نزده است."
        primaryButton.text = "دیدن نشان خود"
        primaryButton.setOnClickListener { advance("player_initialized") }
    }
}
