package ir.callarex.app.midgard

import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.google.android.material.button.MaterialButton
import kotlinx.coroutines.launch

class MidgardPhaseOneActivity : AppCompatActivity() {

    /**
     * Set while a server call is in flight, so repeated taps cannot send a second request.
     */
    private var busy = false
    /**
     * Replaced only after a successful request, never on failure.
     */
    private var lastResponse: MidgardResponse? = null

    private lateinit var eyebrow: TextView
    private lateinit var titleView: TextView
    private lateinit var bodyView: TextView
    private lateinit var errorView: TextView
    private lateinit var primaryButton: MaterialButton
    private lateinit var secondaryButton: MaterialButton
    private lateinit var worldView: MidgardPhaseOneView
    private lateinit var factionView: MidgardFactionSelectionView
    private lateinit var phaseTwoView: MidgardPhaseTwoView
    private fun showPhaseTwoMilestone(response: MidgardResponse?) {
        // Without phase2 data the screen is left unchanged, including the buttons' previous
        // listeners.
        val phase2 = response?.phase2 ?: return

        phaseTwoView.showOverview()
        setFactionPanelStyle(compact = false)

        eyebrow.text = "پرونده سه شاهد • گشایش تیمی"
        titleView.text = "سه روایت کنار هم قرار گرفتند"
        bodyView.text = buildString {
            append("هیچ‌یک از شاهدها به‌تنهایی حقیقت نهایی نیست. ")
            append("اما وقتی سه دسته کنار هم قرار می‌گیرند، ثبت‌ها با یکدیگر کاملاً سازگار نیستند.")
            append("\n\n")
            append("این تناقض، نخستین شکاف جدی در روایت ساده‌ی «دو تاج، یک جنگ» است.")
        }

        primaryButton.visibility = View.VISIBLE
        primaryButton.text = "ثبت گشایش و ادامه تحقیق"
        primaryButton.setOnClickListener { markPhaseTwoMilestoneSeen() }

        secondaryButton.visibility = View.VISIBLE
        secondaryButton.text = "دیدن سهم فرقه"
        secondaryButton.setOnClickListener {
            // Only the body text is swapped for the matrix, so the title and buttons stay on the
            // milestone.
            bodyView.text = buildPhaseTwoMatrixText(phase2)
        }
    }

    private fun markPhaseTwoMilestoneSeen() {
        // A tap during an in-flight request is ignored rather than queued.
        if (busy) return

        setBusy(true)

        lifecycleScope.launch {
            val result = repository.phase2MilestoneSeen()

            result.onSuccess { response ->
                lastResponse = response
                showPhaseTwo(response)
            }

            result.onFailure { error ->
                showError(error.message ?: "گشایش پرونده ثبت نشد.")
            }

            // Reached after either outcome, so the buttons are re-enabled even when the request
            // fails.
            setBusy(false)
        }
    }

    private fun showPhaseTwoNextLead(response: MidgardResponse?) {
        val phase2 = response?.phase2

        phaseTwoView.showOverview()
        setFactionPanelStyle(compact = false)
        eyebrow.text = "فاز سوم • خزانهٔ بی‌نام"
        titleView.text = "سه شاهد، دروازه بعد را گشودند"
        bodyView.text = buildString {
            append("سه شاهد فقط یک چیز را قطعی کرده‌اند: در روایت رسمی جنگ، فاصله‌ای عمدی وجود دارد. ")
            append("آورده‌های قبایل اکنون راه خزانهٔ بی‌نام را باز کرده‌اند.")
            append("\n\n")
            append("در فاز بعد، مسیر هر فرقه متفاوت است؛ اما گشایش پرده‌های جهان تنها با سهم واقعی همه قبایل ممکن می‌شود.")
        }

        primaryButton.visibility = View.VISIBLE
        primaryButton.text = "ورود به مسابقهٔ آخرین سرباز"
        primaryButton.setOnClickListener {
            showCompetition(startAtMission = true)
        }

        secondaryButton.visibility = View.VISIBLE
        secondaryButton.text = "دیدن مسیر فصل"
        secondaryButton.setOnClickListener {
            showCompetition(startAtMission = false)
        }
    }

    private fun buildPhaseTwoMatrixText(phase2: MidgardPhase2Dto): String {
        // A missing team_matrix or missing items both count as empty. Example: complete=true,
        // title=null, count=2, target=3 gives "✓ شاهد: 2/3".
        val items = phase2.team_matrix?.items.orEmpty()

        if (items.isEmpty()) {
            return "پرونده تیمی هنوز داده‌ای برای نمایش ندارد."
        }

        // One line per witness: completion mark, title and progress count/target
        return items.joinToString("\n") { item ->
            val mark = if (item.complete == true) "✓" else "◌"
            "$mark ${item.title ?: "شاهد"}: ${item.count ?: 0}/${item.target ?: 0}"
        }
    }

    private fun showPhaseTwoLayer() {
        stopFactionAmbience()
        startPhaseTwoAmbience()
        restoreStoryPanelStyle()

        worldView.visibility = View.GONE
        factionView.visibility = View.GONE

        phaseTwoView.visibility = View.VISIBLE
        // Restores full opacity in case the view was left faded.
        phaseTwoView.alpha = 1f

        primaryButton.visibility = View.VISIBLE
        // Keeps the primary action disabled while a request is still running.
        primaryButton.isEnabled = !busy
        errorView.visibility = View.GONE
    }
}
