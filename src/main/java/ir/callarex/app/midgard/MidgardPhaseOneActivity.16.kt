package ir.callarex.app.midgard

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.google.android.material.button.MaterialButton
import kotlinx.coroutines.launch
import kotlin.math.max

class MidgardPhaseOneActivity : AppCompatActivity() {
    private lateinit var panel: LinearLayout
    private lateinit var titleView: TextView
    private lateinit var eyebrow: TextView
    internal lateinit var bodyView: TextView
    private lateinit var primaryButton: MaterialButton
    private lateinit var secondaryButton: MaterialButton
    private lateinit var utilitiesPanel: LinearLayout
    private lateinit var worldView: MidgardPhaseOneView
    private lateinit var factionView: MidgardFactionSelectionView
    private lateinit var phaseTwoView: MidgardPhaseTwoView
    internal lateinit var cinematicView: MidgardCinematicView
    private lateinit var rankMapView: MidgardRankMapView
    private var busy = false
    private var currentState: MidgardPhase1State? = null
    internal var lastResponse: MidgardResponse? = null
    private var selectedFaction: MidgardFactionSelectionView.FactionVisual? = null

    /**
     * Compact mode tightens padding, text sizes and background; restoreStoryPanelStyle undoes
     * every value set here.
     */
    private fun setFactionPanelStyle(compact: Boolean) {
        panel.setPadding(
            dp(18),
            dp(if (compact) 10 else 14),
            dp(18),
            dp(if (compact) 10 else 14)
        )
        panel.background = rounded(
            if (compact) 0xA60C111B.toInt() else 0xD10C111B.toInt(),
            if (compact) 22f else 26f,
            if (compact) 0x405B6E83 else 0x686B5832
        )

        eyebrow.textSize = if (compact) 11f else 12f
        titleView.textSize = if (compact) 21f else 24f
        titleView.setPadding(0, dp(3), 0, dp(if (compact) 3 else 6))
        bodyView.textSize = if (compact) 13f else 14.5f
        bodyView.setLineSpacing(dp(2).toFloat(), 1f)
    }

    private fun restoreStoryPanelStyle() {
        panel.setPadding(dp(22), dp(20), dp(22), dp(18))
        panel.background = rounded(0xE2121522.toInt(), 28f, 0x706B5832)
        eyebrow.textSize = 12f
        titleView.textSize = 26f
        titleView.setPadding(0, dp(5), 0, dp(9))
        bodyView.textSize = 16f
        bodyView.setLineSpacing(dp(3).toFloat(), 1f)
        // The faction styles never change this, but the story layout always needs the button
        // shown.
        primaryButton.visibility = View.VISIBLE
    }

    private fun startFactionAmbience() {
        soundscape.setScene(MidgardSoundscape.Scene.FACTION)
    }

    /**
     * Only these two codes get their own scene; any other code falls back to the general faction
     * scene.
     */
    private fun setFactionDetailSound(code: String) {
        soundscape.setScene(
            when (code) {
                "SAAR" -> MidgardSoundscape.Scene.SAAR
                "DARKNESS" -> MidgardSoundscape.Scene.DARKNESS
                else -> MidgardSoundscape.Scene.FACTION
            }
        )
    }

    private fun stopFactionAmbience() {
        soundscape.setScene(MidgardSoundscape.Scene.SILENT)
    }

    private fun joinSelectedFaction() {
        val faction = selectedFaction ?: return

        // Checked before joinable and busy, so this faction always shows its refusal message, even
        // while a request is in flight.
        if (faction.code == "DARKNESS") {
            showError(
                "فرقه تاریکی عضو نمی‌پذیرد.\n\n" +
                    "برای عضویت باید شایستگی لازم را به‌دست آورید."
            )
            return
        }

        // A null selection, a non-joinable faction or a pending request ends here without any
        // message.
        if (!faction.joinable || busy) return

        setBusy(true)
        lifecycleScope.launch {
            repository.joinFaction(faction.code)
                .onSuccess { response ->
                    lastResponse = response
                    currentState = MidgardPhase1State.from(response.phase1?.state)
                    showRankAndEntryPayment(response)
                }
                .onFailure {
                    showError(it.message ?: "پیمان ثبت نشد.")
                    // Re-enabled so the player can retry the join.
                    primaryButton.isEnabled = true
                }
            // Runs after either branch, so the busy state is cleared on success and on failure.
            setBusy(false)
        }
    }

    private fun startPhaseTwoAmbience() {
        soundscape.setScene(MidgardSoundscape.Scene.PHASE_TWO)
    }

    private fun stopPhaseTwoAmbience() {
        soundscape.setScene(MidgardSoundscape.Scene.SILENT)
    }

    private fun showWorldLayer() {
        // Cancel running animations first so they cannot overwrite the alpha and scale values
        // reset below.
        factionView.animate().cancel()
        worldView.animate().cancel()

        stopFactionAmbience()

        stopPhaseTwoAmbience()

        restoreStoryPanelStyle()

        factionView.visibility = View.GONE
        phaseTwoView.visibility = View.GONE
        cinematicView.visibility = View.GONE
        rankMapView.visibility = View.GONE
        panel.visibility = View.VISIBLE

        factionView.alpha = 1f
        factionView.scaleX = 1f
        factionView.scaleY = 1f

        worldView.visibility = View.VISIBLE
        worldView.alpha = 1f

        utilitiesPanel.visibility = View.VISIBLE
        primaryButton.visibility = View.VISIBLE
        primaryButton.isEnabled = !busy

        // Set last, after both ambience stops, so the gate scene is the one left playing.
        soundscape.setScene(MidgardSoundscape.Scene.GATE)
    }

    private fun showJournalReadOnly(response: MidgardResponse?) {
        worldView.setScene(MidgardPhaseOneView.Scene.JOURNAL)
        val fragment = response?.fragment
        // Each field prefers the response, then the stored value; only the title has a fixed
        // fallback.
        val title = fragment?.title ?: store.fragmentTitle ?: "پاره نخست"
        val text = fragment?.fragment_text ?: store.fragmentText
        val lore = response?.fragment_lore_status ?: store.fragmentLoreStatus
        // The count shown is never below 1, even when the response and store both report 0.
        eyebrow.text = "دفتر پیشگویی • ${max(1, response?.player?.prophecy_fragment_count ?: store.fragmentCount)} پاره"
        titleView.text = title
        val body = StringBuilder()
        if (text.isNullOrBlank()) {
            body.append(
                "واژه‌های این پاره هنوز برای انتشار Canon تأیید نشده‌اند.\n\n" +
                    "آنچه قطعی است، وجود دو اثر متفاوت روی همین پاره است."
            )
        } else {
            body.append(text)
            body.append("\n\nدو اثر متفاوت زیر این پاره ثبت شده‌اند.")
        }
        // Only this exact status adds the tag; any other or null status adds nothing.
        if (lore == "GAME_LORE_ONLY") {
            body.append("\n\n[روایت بازی]")
        }
        bodyView.text = body.toString()
        // Once a faction is known, the journal leads back to the end of the phase.
        val phaseEnds = response?.faction != null || !store.factionCode.isNullOrBlank()
        primaryButton.text = if (phaseEnds) "بازگشت به پایان فاز" else "بازگشت به مهر دوم"
        // phaseEnds is fixed now, but response ?: lastResponse is read at click time.
        primaryButton.setOnClickListener {
            if (phaseEnds) {
                showCompleted(response ?: lastResponse)
            } else {
                render(MidgardPhase1State.P1_ANOMALY_INSPECTED, response ?: lastResponse)
            }
        }
        secondaryButton.visibility = View.GONE
    }

    companion object
}
