package ir.callarex.app.midgard

import android.util.Log
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import kotlinx.coroutines.launch

class MidgardPhaseOneActivity : AppCompatActivity() {
    private lateinit var bodyView: TextView
    private lateinit var errorView: TextView
    private lateinit var eyebrow: TextView
    private var lastSoldierMediaFlowRunning = false
    private lateinit var loading: ProgressBar
    private lateinit var mediaProgress: ProgressBar
    private lateinit var panel: LinearLayout
    private lateinit var primaryButton: MaterialButton
    private lateinit var secondaryButton: MaterialButton
    private lateinit var titleView: TextView

    companion object

    private fun ensureLastSoldierMediaThenIntro() {
        // Re-entrancy guard: the flag is set before the coroutine launches, so a second call while
        // a check or download is pending does nothing.
        if (lastSoldierMediaFlowRunning) return
        lastSoldierMediaFlowRunning = true
        showCinematicLayer()
        panel.visibility = View.VISIBLE
        eyebrow.text = "کتاب ممنوعه"
        titleView.text = "آخرین سرباز"
        bodyView.text = "در حال بررسی رسانه\u200cهای روایت…"
        errorView.visibility = View.GONE
        primaryButton.visibility = View.GONE
        secondaryButton.visibility = View.GONE
        loading.visibility = View.VISIBLE
        loading.isIndeterminate = true
        mediaProgress.visibility = View.GONE
        lifecycleScope.launch {
            val check = runCatching { getLastSoldierMedia().readyMedia() }
            check.exceptionOrNull()?.let {
                Log.w("KETABESTAN_MIDGARD", "Last Soldier media check failed: ${it.message}")
                // Fall through to the consent dialog.
            }
            loading.visibility = View.GONE
            // Null here means the check either threw or returned null; both paths lead to the
            // consent dialog.
            val images = check.getOrNull()
            if (images != null) {
                showLastSoldierIntro(images)
            } else {
                // Clear the flag before asking for consent, or the guard in
                // downloadLastSoldierMedia would return early and the download would never start.
                lastSoldierMediaFlowRunning = false
                showVoiceModelConsent()
            }
        }
    }

    /** Asks for consent before downloading the voice model media. */
    private fun showVoiceModelConsent() {
        // The dialog needs a live window, so it is skipped once the activity is finishing or
        // destroyed.
        if (isFinishing || isDestroyed) return
        MaterialAlertDialogBuilder(this)
            .setMessage("برای فعالسازی و ورود به چالش، برنامه نیاز به دانلود مدل صوتی دارد. آیا موافقت می کنید؟")
            .setCancelable(false)
            .setPositiveButton("موافقم؛ دانلود شود") { _, _ -> downloadLastSoldierMedia() }
            .setNegativeButton("تمایلی ندارم") { _, _ -> finish() }
            .show()
    }

    /** Downloads all media with a progress bar, then plays the intro. */
    private fun downloadLastSoldierMedia() {
        if (lastSoldierMediaFlowRunning) return
        lastSoldierMediaFlowRunning = true
        showCinematicLayer()
        panel.visibility = View.VISIBLE
        eyebrow.text = "آماده\u200cسازی چالش"
        titleView.text = "هلیل\u200cرود و شش پرده\u0654 روایت"
        bodyView.text = "در حال اتصال به سرور…"
        errorView.visibility = View.GONE
        primaryButton.visibility = View.GONE
        secondaryButton.visibility = View.GONE
        loading.visibility = View.GONE
        mediaProgress.visibility = View.VISIBLE
        mediaProgress.progress = 0
        lifecycleScope.launch {
            val result = runCatching {
                getLastSoldierMedia().downloadAll { progress ->
                    runOnUiThread {
                        // A total of zero or less shows 0 instead of dividing by zero, and the
                        // clamp caps overshoot. For example, 512 of 2048 bytes with max 100 gives
                        // progress 25.
                        val ratio = if (progress.total <= 0L) 0f
                            else (progress.downloaded.toFloat() / progress.total).coerceIn(0f, 1f)
                        mediaProgress.progress = (ratio * mediaProgress.max).toInt()
                        bodyView.text = "${progress.label}\n${formatBytes(progress.downloaded)} از ${formatBytes(progress.total)}"
                    }
                }
            }
            result.onSuccess { images ->
                mediaProgress.visibility = View.GONE
                showLastSoldierIntro(images)
            }
            result.onFailure { failure ->
                lastSoldierMediaFlowRunning = false
                showLastSoldierMediaFailure(
                    failure.message ?: "دانلود رسانه\u200cهای روایت کامل نشد."
                )
            }
        }
    }

}
