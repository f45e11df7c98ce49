package ir.callarex.app.midgard

import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.google.android.material.button.MaterialButton
import kotlinx.coroutines.launch

class MidgardPhaseOneActivity : AppCompatActivity() {
    private lateinit var worldView: MidgardPhaseOneView
    private lateinit var eyebrow: TextView
    private lateinit var titleView: TextView
    private lateinit var bodyView: TextView
    private lateinit var primaryButton: MaterialButton
    private lateinit var secondaryButton: MaterialButton

    private var busy = false
    private var lastResponse: MidgardResponse? = null

    private fun showJournal(response: MidgardResponse?) {
        worldView.setScene(MidgardPhaseOneView.Scene.JOURNAL)
        // Each field is resolved on its own: the response first, then the stored value, then a
        // fixed label. So a partial response can mix with stored data.
        val fragmentTitle = response?.fragment?.title ?: store.fragmentTitle ?: "نشان حافظه"
        val fragmentText = response?.fragment?.fragment_text ?: store.fragmentText
        eyebrow.text = "دفتر پیشگویی • ۱ پاره"
        titleView.text = fragmentTitle
        // Null, empty or whitespace-only text falls back to the placeholder passage.
        bodyView.text = if (fragmentText.isNullOrBlank()) {
            "واژه‌های نشان در تاریکی محو شده‌اند؛ انگار هنوز زمان خواندنشان نرسیده است.\n\nاما یک چیز روشن است: روی آن، دو مُهر متفاوت دیده می‌شود."
        } else {
            "$fragmentText\n\nروی این نشان، دو مُهر متفاوت دیده می‌شود."
        }
        primaryButton.text = "بررسی مهر دوم"
        // This replaces the listener set by the previous scene, so each tap advances only from the
        // current scene.
        primaryButton.setOnClickListener { advance("anomaly_seen") }
    }

    private fun showAnomalyResolved(response: MidgardResponse?) {
        worldView.setScene(MidgardPhaseOneView.Scene.ANOMALY)
        eyebrow.text = "فعالیت سوم • بررسی نشان"
        titleView.text = "دو مُهر روی یک حافظه"
        bodyView.text =
            "مُهر نخست، فرمان رسمی اینانااست: دروازه باید گشوده شود.\n\nمُهر دوم شکسته و پنهان است؛ همان نشانی که سردار آن را «عصیان» نامید.\n\nشاهد تو مُهر حافظه را بیدار کرد، اما هم‌زمان بخشی از گذشتهٔ سردار را نیز از زیر خاک بیرون کشید."
        primaryButton.text = "ثبت پایان مرحلهٔ نخست"
        primaryButton.setOnClickListener { advance("complete") }
        secondaryButton.text = "بازکردن دفتر پیشگویی"
        secondaryButton.visibility = View.VISIBLE
        // When this scene was shown without a response, the journal opens with the most recent
        // successful response instead.
        secondaryButton.setOnClickListener { showJournalReadOnly(response ?: lastResponse) }
    }

    private fun showCompleted(response: MidgardResponse?) {
        showWorldLayer()
        worldView.setScene(MidgardPhaseOneView.Scene.COMPLETE)
        val faction = response?.faction?.title ?: store.factionTitle ?: "پیمان ثبت‌شده"
        val teamTitle =
            response?.team_objective?.title
                ?: store.teamObjectiveTitle
                ?: "شکستن سکوت چهارده‌هزارساله"
        val progress =
            response?.team_objective?.progress_value
                ?: store.teamObjectiveProgress
        val target =
            response?.team_objective?.target_value
                ?: store.teamObjectiveTarget
        val unit =
            response?.team_objective?.unit_label
                ?: store.teamObjectiveUnit
                ?: "شاهد"
        eyebrow.text = "مرحلهٔ نخست کامل شد • $faction"
        titleView.text = "دروازهٔ سه مُهر بیدار شد"
        bodyView.text =
            buildString {
                append("نشان حافظه در دفتر تو و آوردهٔ هم‌ارز آن در حرم «$faction» ثبت شد.\n\n")
                append("سردار از شکاف دروازه عبور کرد؛ اما پیش از ناپدیدشدن، حافظه‌ای را دیدی که اینانا اجازهٔ دیدنش را نداده بود: مردی زنده، در میانهٔ میدان جنگ، پیش از آن‌که نامش از تاریخ پاک شود.\n\n")
                append("هدف مشترک: $teamTitle")
                // The progress line appears only for a positive target. For example, progress 3
                // and target 10 append "3 / 10" plus the unit label; a target of 0 shows the
                // objective title alone.
                if (target > 0) {
                    append("\n$progress / $target $unit")
                }
                append("\n\nپردهٔ بعد به دوران زندگی سردار بازمی‌گردد؛ جایی که هنوز مجرم، مرده یا بی‌نام نشده بود.")
            }
        primaryButton.text = "مرحلهٔ دوم • پیش از مرگ"
        primaryButton.setOnClickListener {
            showError("مرحلهٔ دوم با روایت گذشتهٔ سردار در بستهٔ بعدی گشوده می‌شود.")
        }
        secondaryButton.text = "بازکردن دفتر پیشگویی"
        secondaryButton.visibility = View.VISIBLE
        secondaryButton.setOnClickListener { showJournalReadOnly(response ?: lastResponse) }
    }

    private fun startPhaseTwo() {
        // Drops repeat taps while a request is in flight, so only one phase2Start call runs at a
        // time.
        if (busy) return
        setBusy(true)
        lifecycleScope.launch {
            repository.phase2Start().fold(
                onSuccess = {
                    lastResponse = it
                    showPhaseTwo(it)
                },
                onFailure = { showError(it.message ?: "پرونده «دو تاج، یک جنگ» باز نشد.") },
            )
            // Runs after both the success and the failure branch, so the guard is always released
            // once the request ends.
            setBusy(false)
        }
    }
}
