package ir.callarex.app.midgard

import android.util.Log
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.google.android.material.button.MaterialButton
import kotlinx.coroutines.launch

class MidgardPhaseOneActivity : AppCompatActivity() {

    private lateinit var bodyView: TextView
    private lateinit var errorView: TextView
    private lateinit var eyebrow: TextView
    private var lastResponse: MidgardResponse? = null
    private var lastSoldierMediaFlowRunning = false
    private lateinit var loading: ProgressBar
    private lateinit var mediaProgress: ProgressBar
    private lateinit var panel: LinearLayout
    private lateinit var primaryButton: MaterialButton
    private lateinit var secondaryButton: MaterialButton
    private lateinit var titleView: TextView

    /**
     * Shows the stage-one screen, then uses the stage-one media if it is already
     * available or downloads it with progress, and plays the briefing.
     */
    private fun showStageOneReady(response: MidgardResponse?) {
        // A null response keeps the previously stored one.
        response?.let { lastResponse = it }
        // Re-entry guard: the flag is cleared only when the download fails, so after a failure the
        // flow can start again, while a ready or downloaded briefing leaves it set.
        if (lastSoldierMediaFlowRunning) return
        lastSoldierMediaFlowRunning = true
        showCinematicLayer()
        panel.visibility = View.VISIBLE
        eyebrow.text = "\u062e\u062f\u0645\u062a \u0647\u0632\u0627\u0631\u0645 \u2022 \u0645\u0631\u062d\u0644\u0647\u0654 \u0646\u062e\u0633\u062a"
        titleView.text = "\u062f\u0631\u0648\u0627\u0632\u0647\u0654 \u0633\u0647 \u0645\u064f\u0647\u0631"
        bodyView.text = "\u062f\u0631 \u062d\u0627\u0644 \u0628\u0631\u0631\u0633\u06cc \u0634\u0634 \u067e\u0631\u062f\u0647\u0654 \u0645\u0623\u0645\u0648\u0631\u06cc\u062a\u2026"
        errorView.visibility = View.GONE
        primaryButton.visibility = View.GONE
        secondaryButton.visibility = View.GONE
        loading.visibility = View.VISIBLE
        loading.isIndeterminate = true
        mediaProgress.visibility = View.GONE
        lifecycleScope.launch {
            // A failed readiness check is logged and treated as not ready, so the flow falls
            // through to downloading.
            val readyFirst = runCatching {
                getLastSoldierMedia().readyStageOneMedia()
            }.onFailure { Log.w("KETABESTAN_MIDGARD", "Stage one media check failed: ${it.message}") }
                .getOrNull()
            if (readyFirst != null) {
                playStageOneBriefing(readyFirst)
                return@launch
            }

            loading.visibility = View.GONE
            mediaProgress.visibility = View.VISIBLE
            mediaProgress.progress = 0
            bodyView.text = "\u062f\u0631 \u062d\u0627\u0644 \u062f\u0631\u06cc\u0627\u0641\u062a \u062a\u0635\u0627\u0648\u06cc\u0631 \u06a9\u0645\u200c\u062d\u062c\u0645 \u0645\u0631\u062d\u0644\u0647\u0654 \u0646\u062e\u0633\u062a\u2026"
            val downloadResult = runCatching {
                getLastSoldierMedia().downloadStageOneMedia { progress ->
                    runOnUiThread {
                        val fraction =
                            if (progress.total <= 0L) 0f else progress.downloaded.toFloat() / progress.total
                        mediaProgress.progress =
                            (fraction.coerceIn(0f, 1f) * mediaProgress.max).toInt()
                        bodyView.text =
                            "${progress.label}\n${formatBytes(progress.downloaded)} \u0627\u0632 ${formatBytes(progress.total)}"
                    }
                }
            }
            val downloaded = downloadResult.getOrNull()
            if (downloaded == null) {
                lastSoldierMediaFlowRunning = false
                // An exception without a message falls back to fixed text.
                val failure = downloadResult.exceptionOrNull()
                    ?.message ?: "\u0631\u0633\u0627\u0646\u0647\u200c\u0647\u0627\u06cc \u0645\u0631\u062d\u0644\u0647\u0654 \u0646\u062e\u0633\u062a \u062f\u0631\u06cc\u0627\u0641\u062a \u0646\u0634\u062f\u0646\u062f."
                showStageOneMediaFailure(failure)
            } else {
                mediaProgress.visibility = View.GONE
                playStageOneBriefing(downloaded)
            }
        }
    }

    companion object
}
