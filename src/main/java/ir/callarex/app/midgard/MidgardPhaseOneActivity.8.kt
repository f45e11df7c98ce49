package ir.callarex.app.midgard

import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.button.MaterialButton
import java.io.File

// This file shows one part of the MidgardPhaseOneActivity class. This part covers the
// first phase briefing: it prepares the cinematic layer, narrates the stage one segments,
// and then shows either the ready state or the media failure state.
// Members used here but declared in other parts of the class:
//   private fun getNarrator(): MidgardCinematicNarrator
//   private fun showStageOneReady(response: MidgardResponse?)
//   private fun showStageOneGuide()
//   private fun showCinematicLayer()
//   internal fun showError(message: String)
class MidgardPhaseOneActivity : AppCompatActivity() {
    private lateinit var cinematicView: MidgardCinematicView
    private lateinit var loading: ProgressBar
    private lateinit var panel: LinearLayout
    private lateinit var eyebrow: TextView
    private lateinit var titleView: TextView
    private lateinit var bodyView: TextView
    private lateinit var primaryButton: MaterialButton
    private lateinit var secondaryButton: MaterialButton
    private lateinit var mediaProgress: ProgressBar

    private var lastResponse: MidgardResponse? = null
    private var lastSoldierMediaFlowRunning = false

    /**
     * Suspends until every stage one segment has been narrated. The buttons come back only after
     * that, whichever way it ends.
     */
    private suspend fun playStageOneBriefing(images: Map<String, File>) {
        showCinematicLayer()
        cinematicView.setRemoteImages(images, LastSoldierMediaCoordinator.STAGE_ONE_IMAGE_KEYS)
        panel.visibility = View.VISIBLE
        eyebrow.text = "خدمت هزارم • مرحلهٔ نخست"
        titleView.text = "دروازهٔ سه مُهر"
        bodyView.text = "در حال آماده‌سازی صدای هلیل‌رود…"
        primaryButton.visibility = View.GONE
        secondaryButton.visibility = View.GONE
        loading.visibility = View.VISIBLE
        // Stays indeterminate until the narrator first reports preparation progress, which makes
        // it determinate with max = total, so 3 of 6 shows half full.
        loading.isIndeterminate = true
        mediaProgress.visibility = View.GONE

        // Any exception thrown during narration is captured here and sent to the failure screen
        // instead of propagating out of this function.
        val result = runCatching {
            // Segment indexes are zero-based, so the first segment appears without animation and
            // the body reads "1 of N" while it plays.
            getNarrator().narrate(
                MidgardStoryBible.lastSoldierStageOneSegments,
                stageId = "stage1",
                onSegmentStarted = { index, segment ->
                    cinematicView.showSegment(index, segment, animated = index > 0)
                    bodyView.text = "پردهٔ ${index + 1} از ${MidgardStoryBible.lastSoldierStageOneSegments.size}"
                },
                onPreparationProgress = { current, total ->
                    loading.visibility = View.VISIBLE
                    loading.isIndeterminate = false
                    loading.max = total
                    loading.progress = current
                }
            )
        }
        // Runs on success and failure alike, so the spinner never stays visible and the running
        // flag is always cleared.
        loading.visibility = View.GONE
        lastSoldierMediaFlowRunning = false
        result.onFailure {
            // A null exception message falls back to fixed default text.
            showStageOneMediaFailure(it.message ?: "خوانش مرحلهٔ نخست کامل نشد.")
            // Returning early keeps the mission command state from replacing the failure state.
            return
        }
        eyebrow.text = "فرمان مأموریت"
        titleView.text = "مُهر حافظه، شاهد زنده می‌خواهد"
        bodyView.text = "راهنمای شش‌بخشی، مسیر کتاب حامل، ثبت نشان، بررسی مُهر دوم و سهم تبار را توضیح می‌دهد."
        primaryButton.visibility = View.VISIBLE
        primaryButton.isEnabled = true
        primaryButton.text = "دیدن راهنمای مأموریت"
        primaryButton.setOnClickListener { showStageOneGuide() }
        secondaryButton.visibility = View.VISIBLE
        secondaryButton.isEnabled = true
        secondaryButton.text = "خروج از مأموریت"
        secondaryButton.setOnClickListener { finish() }
    }

    private fun showStageOneMediaFailure(message: String) {
        loading.visibility = View.GONE
        mediaProgress.visibility = View.GONE
        eyebrow.text = "پردهٔ نخست ناتمام است"
        titleView.text = "رسانهٔ مأموریت آماده نشد"
        bodyView.text = "اتصال اینترنت و شش Asset مرحلهٔ نخست را روی سرور بررسی کنید."
        showError(message)
        primaryButton.visibility = View.VISIBLE
        primaryButton.isEnabled = true
        primaryButton.text = "تلاش دوباره"
        // Retry goes back through the ready state with the last response, which may still be null.
        primaryButton.setOnClickListener { showStageOneReady(lastResponse) }
        secondaryButton.visibility = View.VISIBLE
        secondaryButton.text = "خروج"
        secondaryButton.setOnClickListener { finish() }
    }

    companion object {
    }
}
