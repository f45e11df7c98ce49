package ir.callarex.app.midgard

import android.content.Intent
import android.util.Log
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.google.android.material.button.MaterialButton
import kotlinx.coroutines.launch

class MidgardPhaseOneActivity : AppCompatActivity() {
    private lateinit var eyebrow: TextView
    private lateinit var titleView: TextView
    private lateinit var bodyView: TextView
    private lateinit var primaryButton: MaterialButton
    private lateinit var secondaryButton: MaterialButton
    private lateinit var convergenceOverlay: MidgardConvergenceOverlay
    private lateinit var competitionOverlay: MidgardCompetitionOverlay

    private lateinit var currentState: MidgardPhase1State
    private var lastResponse: MidgardResponse? = null
    private var factionPreludePlayed: Boolean = false

    private fun loadStatus() {
        setBusy(true)
        lifecycleScope.launch {
            val result = repository.status()
            // Config failure must not abort status routing, so it is caught and treated as absent
            // (null).
            val configResult = runCatching {
                GameRuntimeClient(this@MidgardPhaseOneActivity).request("config")
            }
            val config = configResult.getOrNull()
            result.fold(
                onSuccess = { response ->
                    val scenario = config?.optJSONObject("scenario")
                    if (config != null && !config.optBoolean("enabled", true)) {
                        showFeatureDisabled()
                    } else if (scenario != null && (
                            scenario.optInt("requires_entry", 1) == 0 || response.entry?.access_granted == true
                        )
                    ) {
                        startActivity(Intent(this@MidgardPhaseOneActivity, ScenarioGameActivity::class.java))
                        finish()
                    } else if (response.enabled == false) {
                        showFeatureDisabled()
                    } else {
                        routeStatus(response)
                    }
                },
                onFailure = {
                    // Server unreachable: fall back to the locally stored progress.
                    if (config == null) {
                        renderConnectionError(it.message)
                        setBusy(false)
                    } else if (!config.optBoolean("enabled", false)) {
                        showFeatureDisabled()
                        setBusy(false)
                    } else if (store.entryIntroAccepted && store.lastSoldierIntroVersion >= 2) {
                        if (store.factionCode.isNullOrBlank() && !factionPreludePlayed) {
                            showFactionPrelude(lastResponse)
                            showError("ارتباط با سرور برقرار نشد؛ تالار با داده محلی نمایش داده می‌شود.")
                        } else if (store.factionCode.isNullOrBlank() || store.entryAccessGranted) {
                            currentState = store.state
                            if (currentState.rank >= MidgardPhase1State.P1_PLAYER_INITIALIZED.rank && store.factionCode.isNullOrBlank()) {
                                showFactionSelection(lastResponse)
                                showError(it.message ?: "ارتباط با سرور میدگارد برقرار نشد؛ تالار با فهرست محلی باز شده است.")
                            } else if (currentState == MidgardPhase1State.P1_GATE_AVAILABLE) {
                                renderConnectionError(it.message)
                            } else {
                                render(currentState, null)
                                showError("ارتباط با سرور برقرار نشد؛ آخرین وضعیت ذخیره‌شده نمایش داده شد.")
                            }
                        } else {
                            showRankAndEntryPayment(lastResponse)
                            showError("ارتباط با سرور برقرار نشد؛ برای استعلام و پرداخت دوباره تلاش کن.")
                        }
                    } else {
                        ensureLastSoldierMediaThenIntro()
                    }
                },
            )
            // Clears busy on every branch, including the ones that already cleared it.
            setBusy(false)
        }
    }

    private fun routeStatus(response: MidgardResponse) {
        lastResponse = response
        currentState = MidgardPhase1State.from(response.phase1?.state)
        val hasFaction = response.faction != null || !store.factionCode.isNullOrBlank()
        // Gate when the server demands it, or when the player is initialized (rank at or past
        // P1_PLAYER_INITIALIZED) but has no faction from the server or the local store.
        val gateRequired = response.faction_gate_required == true ||
            (!hasFaction && currentState.rank >= MidgardPhase1State.P1_PLAYER_INITIALIZED.rank)
        Log.d(
            "KETABESTAN_MIDGARD",
            "R2C route api=${response.api_version} state=${response.phase1?.state} hasFaction=$hasFaction " +
                "serverGate=${response.faction_gate_required} gateRequired=$gateRequired " +
                "introVersion=${store.lastSoldierIntroVersion}/2",
        )
        val entry = response.entry
        if (entry?.installed == false) {
            showEntrySetupRequired(entry.message)
            return
        }
        if (entry?.enabled == false) {
            showFeatureDisabled()
            return
        }
        // Order matters: intro, faction prelude, faction choice, entry payment, stage one, then
        // the normal phase view. Each step is reached only after every earlier one passes.
        if (store.lastSoldierIntroVersion < 2) {
            ensureLastSoldierMediaThenIntro()
        } else if (entry?.intro_accepted != true) {
            ensureLastSoldierMediaThenIntro()
        } else if (!hasFaction && !factionPreludePlayed) {
            showFactionPrelude(response)
        } else if (gateRequired || !hasFaction) {
            showFactionSelection(response)
        } else if (entry?.access_granted != true) {
            showRankAndEntryPayment(response)
        } else if (
            store.lastSoldierStageOneVersion < 1 ||
            currentState.rank < MidgardPhase1State.P1_FIRST_QUEST_ASSIGNED.rank
        ) {
            showStageOneReady(response)
        } else {
            render(currentState, response)
        }
        // Overlays are bound on every route except the two early returns above.
        convergenceOverlay.bind(response, store)
        competitionOverlay.bind(response, store)
        // Remote assets sync only once the server confirms the intro was accepted.
        if (entry?.intro_accepted == true) syncRemoteAssets(response)
    }

    private fun showEntrySetupRequired(message: String?) {
        showWorldLayer()
        eyebrow.text = "راه‌اندازی ورودی تازه"
        titleView.text = "زیرساخت این نسخه نصب نشده است"
        bodyView.text = message
            ?: "migration شماره 004 را روی دیتابیس اجرا کن و دوباره وضعیت را بررسی کن."
        primaryButton.text = "بررسی دوباره"
        primaryButton.setOnClickListener { loadStatus() }
        secondaryButton.visibility = View.GONE
    }

    companion object
}
