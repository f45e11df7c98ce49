package ir.callarex.app.midgard

import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import com.google.android.material.button.MaterialButton
import kotlinx.coroutines.launch

class MidgardPhaseOneActivity : AppCompatActivity() {

    private lateinit var root: FrameLayout
    private lateinit var worldView: MidgardPhaseOneView
    private lateinit var guideOverlay: MidgardGuideOverlay
    private lateinit var competitionOverlay: MidgardCompetitionOverlay
    private lateinit var convergenceOverlay: MidgardConvergenceOverlay
    private lateinit var eyebrow: TextView
    private lateinit var titleView: TextView
    private lateinit var bodyView: TextView
    private lateinit var primaryButton: MaterialButton
    private lateinit var secondaryButton: MaterialButton
    private lateinit var soundButton: TextView

    private var lastResponse: MidgardResponse? = null
    private var guideAutoShown = false

    private fun showPlayerProfile(response: MidgardResponse?) {
        worldView.setScene(MidgardPhaseOneView.Scene.UNMARKED)
        val player = response?.player
        // Each field prefers the server response, then the stored value, then a fixed placeholder.
        val codename = player?.codename ?: store.playerCodename ?: "بی‌نشان"
        val displayName = resolvedName() ?: "نام ثبت‌نشده"
        val fragments = player?.prophecy_fragment_count ?: store.fragmentCount
        val factionTitle = response?.faction?.title ?: store.factionTitle

        eyebrow.text = "پروفایل میدگارد"
        titleView.text = codename
        val body = buildString {
            appendLine("نام حساب: $displayName")
            appendLine("دوران: ۱ • آنچه نباید می‌دیدی")
            appendLine("پاره‌های ثبت‌شده: $fragments")
            append("نشان داستانی: شاهد نخست")
            // The pact line is added only for a non-blank title. The appendLine() ends the badge
            // line first.
            if (!factionTitle.isNullOrBlank()) appendLine().append("پیمان: ").append(factionTitle)
            appendLine()
            appendLine()
            append("نام تو در پیشگویی ثبت نشده است؛ اما دروازه تو را شناخته است.")
        }
        bodyView.text = body
        primaryButton.text = "بازگشت به پایان فاز"
        // Falls back to lastResponse when this profile was opened without a response.
        primaryButton.setOnClickListener { showCompleted(response ?: lastResponse) }
        secondaryButton.visibility = View.GONE
    }

    private fun maybeShowGuide() {
        // Auto-show the guide once per activity until guide version 3 has been seen.
        if (guideAutoShown || store.guideSeenVersion >= 3) return
        // Set before posting, so repeated calls in this activity instance queue at most one guide.
        guideAutoShown = true
        // Posted so the guide opens on a later main-thread message, after the current call
        // returns, rather than inside it.
        root.post { showGuide(fromStart = true) }
    }

    private fun showGuide(fromStart: Boolean) {
        if (competitionOverlay.isVisible) competitionOverlay.dismiss()
        if (convergenceOverlay.isVisible) convergenceOverlay.dismiss()
        soundscape.setScene(MidgardSoundscape.Scene.GUIDE)
        guideOverlay.show(fromStart)
    }

    private fun showConvergence(startAtObservatory: Boolean) {
        if (competitionOverlay.isVisible) competitionOverlay.dismiss()
        convergenceOverlay.bind(lastResponse, store)
        soundscape.setScene(MidgardSoundscape.Scene.CONVERGENCE)
        convergenceOverlay.show(startAtObservatory)
    }

    private fun showCompetition(startAtMission: Boolean) {
        if (guideOverlay.isVisible) guideOverlay.dismiss()
        if (convergenceOverlay.isVisible) convergenceOverlay.dismiss()
        competitionOverlay.bind(lastResponse, store)
        soundscape.setScene(MidgardSoundscape.Scene.CONVERGENCE)
        competitionOverlay.show(startAtMission)
        // Fetch only when no competition data is cached. This must come after show(), because
        // refreshCompetition() returns early while the overlay is hidden.
        if (lastResponse?.competition == null) refreshCompetition()
    }

    private fun refreshCompetition() {
        // Skips the network call when the competition overlay is not on screen.
        if (!competitionOverlay.isVisible) return
        competitionOverlay.setLoading(true)
        lifecycleScope.launch {
            repository.competitionStatus().onSuccess { response ->
                lastResponse = response
                // The convergence overlay is rebound too, so it shows the newest response even
                // while hidden.
                convergenceOverlay.bind(response, store)
                competitionOverlay.showResponse(response)
            }.onFailure { error ->
                competitionOverlay.showError(error.message ?: "وضعیت مسابقه دریافت نشد.")
            }
        }
    }

    private fun actInCompetition(stageCode: String, choiceCode: String) {
        // Blank codes are rejected before loading starts, so no request is sent and the loading
        // state is left unchanged.
        if (stageCode.isBlank() || choiceCode.isBlank()) {
            competitionOverlay.showError("پرده یا جایگاه آیین مشخص نیست.")
            return
        }
        competitionOverlay.setLoading(true)
        lifecycleScope.launch {
            repository.competitionAct(stageCode, choiceCode).onSuccess { response ->
                lastResponse = response
                convergenceOverlay.bind(response, store)
                competitionOverlay.showResponse(response)
                soundscape.playSealBreak()
            }.onFailure { error ->
                competitionOverlay.showError(error.message ?: "ثبت سهم مسابقه کامل نشد.")
            }
        }
    }

    private fun toggleSound() {
        store.soundEnabled = !store.soundEnabled
        soundButton.text = if (store.soundEnabled) "صدا: روشن" else "صدا: خاموش"
        soundscape.setEnabled(store.soundEnabled)
        // Ambient audio is restored only when sound turns on.
        if (store.soundEnabled) restoreAmbientForCurrentLayer()
    }
}
