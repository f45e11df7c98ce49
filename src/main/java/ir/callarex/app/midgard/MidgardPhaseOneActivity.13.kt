package ir.callarex.app.midgard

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
    internal lateinit var bodyView: TextView
    private lateinit var primaryButton: MaterialButton
    private lateinit var secondaryButton: MaterialButton
    private lateinit var phaseTwoView: MidgardPhaseTwoView

    private var busy = false
    internal var lastResponse: MidgardResponse? = null

    private fun onPhaseTwoWitnessSelected(witness: MidgardPhaseTwoView.WitnessVisual) {
        soundscape.setScene(MidgardSoundscape.Scene.PHASE_TWO)
        // Captured once, so the back button redraws from the response that was current when this
        // witness was picked, not from any later one.
        val response = lastResponse
        val phase2 = response?.phase2
        setFactionPanelStyle(compact = false)

        eyebrow.text = if (witness.assigned) "ماموریت تو" else "سهم دیگر اعضای فرقه"
        titleView.text = witness.title

        if (!witness.assigned) {
            bodyView.text = "این شاخه در پرونده جمعی فرقه فعال است، اما شاهد این نوبت به عضو دیگری سپرده شده. پیشرفت آن: ${witness.count}/${witness.target}."
            primaryButton.visibility = View.GONE
        } else {
            // The server's mission text wins, and the stored copy is used only when the response
            // lacks it.
            val mission = phase2?.witness?.mission_body ?: store.getPhase2MissionBody()
            bodyView.text = mission ?: "این شاهد را ثبت کن تا سهم تو به هدف مشترک فرقه افزوده شود."

            if (witness.sourceKind == "book") {
                // Precedence: bound book, then the royal book title, then the stored title.
                val book = phase2?.bound_book_title
                    ?: phase2?.royal_book?.book_title
                    ?: store.getPhase2RoyalBookTitle()

                primaryButton.visibility = View.VISIBLE
                primaryButton.text = if (!book.isNullOrBlank()) "ورود به کتاب حامل" else "کتاب حامل تعیین نشده"
                // Disabled while busy or when no book title resolved; the click handler checks the
                // title again as well.
                primaryButton.isEnabled = !book.isNullOrBlank() && !busy
                primaryButton.setOnClickListener { if (!book.isNullOrBlank()) openLibrary() }
            } else {
                primaryButton.visibility = View.GONE
                // Appends to the mission text set above, so it must run after that assignment.
                bodyView.text = bodyView.text.toString() +
                    "\n\nمهر نورانی وسط صحنه را نگه دار تا شاهد تثبیت شود. رهاکردن زودتر، ثبت را متوقف می‌کند."
            }
        }

        secondaryButton.visibility = View.VISIBLE
        secondaryButton.text = "بازگشت به پرونده سه شاهد"
        secondaryButton.setOnClickListener {
            phaseTwoView.showOverview()
            showPhaseTwoAssignment(response)
        }
    }

    private fun completePhaseTwoWorldWitness() {
        // Returns early while busy so repeated taps cannot start a second completion; busy is set
        // before the coroutine starts.
        if (busy) return
        val claimToken = lastResponse?.phase2?.claim_token ?: store.getPhase2ClaimToken()
        setBusy(true)
        lifecycleScope.launch {
            runCompletePhaseTwoWorldWitness(claimToken)
        }
    }

    private fun showPhaseTwoWaiting(response: MidgardResponse?) {
        // With no phase2 data the method returns before touching any view.
        val phase2 = response?.phase2 ?: return
        phaseTwoView.showOverview()
        setFactionPanelStyle(compact = true)
        eyebrow.text = "گزارش تو ثبت شد"
        titleView.text = "حالا نوبت فرقه است"
        bodyView.text = buildString {
            append("شاهد تو به پرونده جمعی اضافه شد. برای بازشدن لایه بعد، هر سه شاخه باید به آستانه برسند.\n\n")
            append(buildPhaseTwoMatrixText(phase2))
            if (phase2.team_matrix?.milestone_reached == true) {
                append("\n\nسه شاخه کامل شده‌اند؛ چیزی در پرونده تغییر کرده است.")
            }
        }

        val milestone = phase2.team_matrix?.milestone_reached == true
        // A reached milestone takes priority over asking for the next witness.
        val canAskNext = phase2.can_request_next_witness == true && !milestone
        primaryButton.visibility = View.VISIBLE
        primaryButton.text = when {
            milestone -> "باز کردن لایه تازه"
            canAskNext -> "دریافت سهم بعدی از پرونده"
            else -> "تازه‌سازی وضعیت تیم"
        }
        primaryButton.setOnClickListener {
            when {
                milestone -> loadStatus()
                canAskNext -> requestNextPhaseTwoWitness()
                else -> loadStatus()
            }
        }

        secondaryButton.visibility = View.VISIBLE
        secondaryButton.text = "دیدن صحنه سه شاهد"
        secondaryButton.setOnClickListener { phaseTwoView.showOverview() }
    }

    private fun requestNextPhaseTwoWitness() {
        if (busy) return
        Log.d(
            "KETABESTAN_MIDGARD",
            "R3 P2 requesting next witness; completed=${lastResponse?.phase2?.completed_witness_types}"
        )
        setBusy(true)
        lifecycleScope.launch {
            repository.phase2NextWitness()
                .onSuccess { next ->
                    lastResponse = next
                    // lastResponse is stored before rendering, so anything reading it sees the new
                    // response.
                    showPhaseTwo(next)
                }
                .onFailure { showError(it.message ?: "شاهد بعدی برای این نوبت دریافت نشد.") }
            // Runs after either outcome, so busy is always cleared.
            setBusy(false)
        }
    }

}
