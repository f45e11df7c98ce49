package ir.callarex.app.midgard

import android.util.Log
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.button.MaterialButton

class MidgardPhaseOneActivity : AppCompatActivity() {
    companion object

    private lateinit var phaseTwoView: MidgardPhaseTwoView

    private lateinit var eyebrow: TextView

    private lateinit var titleView: TextView

    private lateinit var bodyView: TextView

    private lateinit var primaryButton: MaterialButton

    private lateinit var secondaryButton: MaterialButton

    // Last response received; reused when showPhaseTwo is called without one.
    private var lastResponse: MidgardResponse? = null

    /**
     * Routes the phase-two screen by server state. A non-null response replaces the cached one,
     * and a null response re-renders the cached one.
     */
    fun showPhaseTwo(response: MidgardResponse?) {
        if (response != null) lastResponse = response
        val resp = response ?: lastResponse
        val p2 = resp?.phase2
        // Log which state and flags decided the phase-two route.
        Log.d(
            "KETABESTAN_MIDGARD",
            "R3 P2 route api=${resp?.api_version} state=${p2?.state} witness=${p2?.witness_type} " +
                "faction=${resp?.faction?.code ?: getStore().factionCode} canNext=${p2?.can_request_next_witness} " +
                "milestone=${p2?.team_matrix?.milestone_reached}",
        )
        // The server reports enabled=false when phase two is switched off; fall back to the world layer.
        if (p2?.enabled == false) {
            // Only an explicit false takes this branch. A missing phase2 or a null enabled still
            // goes on to the phase-two layer below.
            showWorldLayer()
            eyebrow.text = "دو تاج، یک جنگ"
            titleView.text = "پرونده موقتاً مهر شده است"
            bodyView.text =
                "فاز دوم از پنل مدیریت غیرفعال است. پیشرفت فرقه و شاهدهای ثبت‌شده محفوظ می‌مانند."
            primaryButton.text = "بررسی دوباره"
            primaryButton.setOnClickListener { loadStatus() }
            secondaryButton.visibility = View.GONE
            // Returning here means phaseTwoView is not bound with this response.
            return
        }
        showPhaseTwoLayer()
        phaseTwoView.bind(p2)
        val ps2 = MidgardPhase2State.from(p2?.state)
        when (ps2) {
            MidgardPhase2State.P2_AVAILABLE -> {
                phaseTwoView.showOverview()
                eyebrow.text = "دوران اول • پرونده جنگ"
                titleView.text = "دو تاج، یک جنگ"
                bodyView.text =
                    "چهارده هزار سال جنگ، بدون یک پایان قطعی. برای شکستن سکوت، فرقه‌ها سه نوع شاهد را هم‌زمان جمع می‌کنند."
                primaryButton.visibility = View.VISIBLE
                primaryButton.text = "باز کردن پرونده سه شاهد"
                primaryButton.setOnClickListener { startPhaseTwo() }
                secondaryButton.visibility = View.GONE
            }
            // These three states share one assignment screen.
            MidgardPhase2State.P2_DOSSIER_OPENED,
            MidgardPhase2State.P2_WITNESS_ASSIGNED,
            MidgardPhase2State.P2_WITNESS_VISIBLE,
            -> showPhaseTwoAssignment(resp)
            MidgardPhase2State.P2_WITNESS_CLAIMED,
            MidgardPhase2State.P2_WAITING_TEAM,
            -> showPhaseTwoWaiting(resp)
            MidgardPhase2State.P2_MILESTONE_UNLOCKED -> showPhaseTwoMilestone(resp)
            MidgardPhase2State.P2_MILESTONE_SEEN -> showPhaseTwoNextLead(resp)
        }
    }

    private fun showPhaseTwoAssignment(response: MidgardResponse?) {
        // Without phase2 data nothing is redrawn, so the previous texts and buttons stay on
        // screen.
        val p2 = response?.phase2 ?: return
        phaseTwoView.showOverview()
        setFactionPanelStyle(compact = true)
        // Each label prefers the response, then the stored value, then a generic fallback, so a
        // partial response still shows text.
        val faction = response.faction?.title ?: getStore().factionTitle ?: "فرقه تو"
        val witness = p2.witness?.title ?: getStore().phase2WitnessTitle ?: "شاهد"
        eyebrow.text = "$faction • پرونده مشترک"
        titleView.text = "سه شاهد برای یک جنگ"
        bodyView.text = buildPhaseTwoMatrixText(p2) +
            "\n\nسهم این نوبت تو: «$witness». نشان روشن را لمس کن."
        primaryButton.visibility = View.VISIBLE
        primaryButton.text = "رفتن به شاهد من"
        // This button only moves focus within phaseTwoView and sends no request.
        primaryButton.setOnClickListener { phaseTwoView.focusAssigned() }
        secondaryButton.visibility = View.VISIBLE
        secondaryButton.text = "تازه‌سازی پیشرفت فرقه"
        // The secondary button reloads status, which is the only way this screen picks up team
        // progress.
        secondaryButton.setOnClickListener { loadStatus() }
    }

}
