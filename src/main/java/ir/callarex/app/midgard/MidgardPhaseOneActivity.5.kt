package ir.callarex.app.midgard

import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.google.android.material.button.MaterialButton
import java.io.File
import java.util.Locale
import kotlinx.coroutines.launch

class MidgardPhaseOneActivity : AppCompatActivity() {

    companion object

    private lateinit var cinematicView: MidgardCinematicView
    private lateinit var primaryButton: MaterialButton
    private lateinit var secondaryButton: MaterialButton

    private var factionPreludePlayed = false
    private var lastSoldierMediaFlowRunning = false
    private var busy = false
    private var lastResponse: MidgardResponse? = null

    private fun showLastSoldierIntro(remoteImages: Map<String, File>) {
        lastSoldierMediaFlowRunning = true
        showCinematicLayer()
        cinematicView.setRemoteImages(remoteImages)
        panel.visibility = View.VISIBLE
        eyebrow.text = "کتاب ممنوعه"
        titleView.text = "آخرین سرباز"
        bodyView.text = "در حال آماده‌سازی صدای راوی…"
        // Both buttons stay hidden while narrating; they return only through the success or
        // failure screens.
        primaryButton.visibility = View.GONE
        secondaryButton.visibility = View.GONE
        loading.visibility = View.VISIBLE
        loading.isIndeterminate = true
        mediaProgress.visibility = View.GONE

        lifecycleScope.launch {
            val result = runCatching {
                narrator.narrate(
                    MidgardStoryBible.lastSoldierIntroSegments,
                    onSegmentStart = { index, segment ->
                        cinematicView.advanceTo(index)
                        bodyView.text = segment
                    },
                    onSegmentEnd = { index, _ ->
                        cinematicView.completeSegment(index)
                    }
                )
            }
            // Runs after both success and failure, so the spinner never stays up once narrate
            // returns or throws.
            loading.visibility = View.GONE
            // On failure the flag is cleared and return@launch skips the consent prompt below, so
            // the accept button is never offered without a finished narration.
            result.onFailure { error ->
                lastSoldierMediaFlowRunning = false
                showLastSoldierMediaFailure(
                    error.message ?: "خوانش صوتی هلیل‌رود کامل نشد."
                )
                return@launch
            }
            lastSoldierMediaFlowRunning = false
            eyebrow.text = "پیمان آغاز"
            titleView.text = "آیا در این راه پرفراز و نشیب مرا یاری می‌کنید؟"
            bodyView.text = "انتخاب تو در دفتر آخرین سرباز ثبت خواهد شد."
            primaryButton.visibility = View.VISIBLE
            primaryButton.isEnabled = true
            primaryButton.text = "ورود به نبرد «آخرین سرباز»"
            primaryButton.setOnClickListener { acceptLastSoldierEntry() }
            secondaryButton.visibility = View.VISIBLE
            secondaryButton.text = "تمایلی ندارم"
            secondaryButton.setOnClickListener { finish() }
        }
    }

    private fun showLastSoldierMediaFailure(message: String) {
        loading.visibility = View.GONE
        mediaProgress.visibility = View.GONE
        eyebrow.text = "آماده‌سازی ناتمام"
        titleView.text = "ورود بدون صدای هلیل‌رود ممکن نیست"
        bodyView.text =
            "اتصال اینترنت و فعال‌بودن مدل هلیل‌رود در پنل سرور را بررسی کنید."
        showError(message)
        primaryButton.visibility = View.VISIBLE
        primaryButton.isEnabled = true
        primaryButton.text = "تلاش دوباره"
        primaryButton.setOnClickListener { downloadLastSoldierMedia() }
        secondaryButton.visibility = View.VISIBLE
        secondaryButton.isEnabled = true
        secondaryButton.text = "خروج"
        secondaryButton.setOnClickListener { finish() }
    }

    private fun formatBytes(bytes: Long): String {
        return when {
            // Locale.US keeps ASCII digits and a dot separator whatever the device locale. For
            // example, 1572864 gives "1.5 MB", 2048 gives "2 KB" and 1023 gives "1023 B".
            bytes >= 1024 * 1024 -> String.format(Locale.US, "%.1f MB", bytes / (1024f * 1024f))
            bytes >= 1024 -> String.format(Locale.US, "%.0f KB", bytes / 1024f)
            else -> "$bytes B"
        }
    }

    private fun acceptLastSoldierEntry() {
        // Ignores repeat taps while a request is in flight; busy is released at the end on both
        // success and failure.
        if (busy) return
        setBusy(true)
        lifecycleScope.launch {
            repository.acceptEntryIntro().onSuccess { response ->
                store.setLastSoldierIntroVersion(2)
                lastResponse = response
                // Cleared before routing so the new response starts with the prelude not yet
                // marked as played.
                factionPreludePlayed = false
                routeStatus(response)
            }.onFailure { error ->
                showError(error.message ?: "پذیرش ورود ثبت نشد.")
            }
            setBusy(false)
        }
    }

    private lateinit var eyebrow: TextView
    private lateinit var titleView: TextView
    private lateinit var bodyView: TextView
    private lateinit var panel: LinearLayout
    private lateinit var loading: ProgressBar
    private lateinit var mediaProgress: ProgressBar
}
