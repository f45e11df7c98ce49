package ir.callarex.app.midgard

import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.google.android.material.button.MaterialButton
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class MidgardPhaseOneActivity : AppCompatActivity() {
    private lateinit var worldView: MidgardPhaseOneView
    private var root: FrameLayout? = null

    private lateinit var eyebrow: TextView
    private lateinit var titleView: TextView
    private lateinit var bodyView: TextView
    private lateinit var errorView: TextView
    private lateinit var loading: ProgressBar
    private lateinit var primaryButton: MaterialButton
    private lateinit var secondaryButton: MaterialButton

    private var busy = false
    private var runtimeGateJob: Job? = null
    companion object {
        private const val RUNTIME_REFRESH_MS = 15_000L
    }

    private fun renderConnectionError(message: String?) {
        showWorldLayer()
        worldView.setScene(MidgardPhaseOneView.Scene.INTRO)
        eyebrow.text = "دروازه خاموش است"
        titleView.text = "ارتباط برقرار نشد"
        bodyView.text = message ?: "برای آغاز فاز اول، ارتباط با سرور کتابستان خیال لازم است."
        primaryButton.text = "تلاش دوباره"
        primaryButton.setOnClickListener { loadStatus() }
    }

    override fun onDestroy() {
        narrator.stop()
        stopFactionAmbience()
        stopPhaseTwoAmbience()
        soundscape.release()
        super.onDestroy()
    }

    override fun onPause() {
        runtimeGateJob?.cancel()
        runtimeGateJob = null
        narrator.stop()
        soundscape.pause()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        // Any earlier loop is cancelled first, so at most one polling loop runs per resume;
        // onPause also cancels it, so polling stops while the screen is not in the foreground.
        runtimeGateJob?.cancel()
        // Periodically re-checks the runtime config and closes the feature once it is disabled.
        runtimeGateJob = lifecycleScope.launch {
            while (true) {
                // The delay comes before the request, so the first check runs 15 s after resume,
                // not right away.
                delay(RUNTIME_REFRESH_MS)
                val payload = runCatching {
                    GameRuntimeClient(this@MidgardPhaseOneActivity).request("config")
                }.getOrNull()
                // A failed request yields null and the loop just waits for the next round; a
                // config without "enabled" counts as enabled.
                if (payload != null && !payload.optBoolean("enabled", true)) showFeatureDisabled()
            }
        }
        // root stays null until the layout is built, so the sound is not resumed before then.
        if (root != null) soundscape.resume()
    }

    private fun resolvedName(): String? {
        val stored = getSharedPreferences("user_session", MODE_PRIVATE)
            .getString("name", null)
            ?.trim()
            .orEmpty()
        // Blank names and these placeholder names count as no name and give null.
        return stored.takeIf { it.isNotBlank() && it !in setOf("کاربر", "کاربر مهمان", "کاربر ناشناس") }
    }

    private fun showError(message: String) {
        errorView.text = message
        errorView.visibility = View.VISIBLE
    }

    private fun setBusy(value: Boolean) {
        busy = value
        loading.visibility = if (value) View.VISIBLE else View.GONE
        primaryButton.isEnabled = !value
        secondaryButton.isEnabled = !value
    }

    private fun matchWrap() = LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT,
    )

    private fun rounded(
        color: Int,
        radius: Float,
        stroke: Int,
    ): GradientDrawable = GradientDrawable().apply {
        setColor(color)
        cornerRadius = dp(radius.toInt()).toFloat()
        setStroke(dp(1), stroke)
    }

    private fun utilityChip(label: String): TextView = TextView(this).apply {
        text = label
        setTextColor(0xFFD9C27B.toInt())
        textSize = 12f
        gravity = Gravity.CENTER
        setPadding(dp(12), dp(8), dp(12), dp(8))
        background = rounded(0x67101623, 18f, 0x456B5E3B)
    }

    /**
     * The result is cut off, not rounded: 18 dp at density 2.75 gives 49.5, so 49 px.
     */
    private fun dp(value: Int): Int =
        (value * resources.displayMetrics.density).toInt()
}
