/*
 * Wraps an ActionMode.Callback so that, while TTS controls are shown, selecting text means "read
 * from this paragraph" rather than opening the usual selection menu. When the mode opens, playback
 * pauses, follow-text turns off, and a coroutine runs a bundled script in the EPUB page to find
 * the selected paragraph. It then closes the mode, clears the selection and starts reading from
 * that paragraph. When controls are hidden, each callback goes straight to the delegate. The mode,
 * job, restore and finishing fields link the coroutine to the callbacks, and dispose cancels
 * pending work and closes the mode.
 */
package ir.callarex.app.reader

import android.view.ActionMode
import android.view.Menu
import android.view.MenuItem
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope

import ir.callarex.app.R
import ir.callarex.app.reader.tts.TtsViewModel

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.yield

import org.json.JSONObject
import org.readium.r2.navigator.epub.EpubNavigatorFragment
import org.readium.r2.shared.publication.Locator

internal class TtsParagraphSelection(
    private val fragment: Fragment,
    private val navigator: () -> EpubNavigatorFragment,
    private val tts: () -> TtsViewModel?,
    private val delegate: ActionMode.Callback,
) {
    /**
     * Read once on first use, so the fragment must be attached by then because requireContext
     * throws otherwise.
     */
    private val script: String by lazy {
        fragment.requireContext().assets
            .open("tts/paragraph-selection.js")
            .bufferedReader()
            .use { it.readText() }
    }
    /**
     * Only this mode is handled here; every other mode is passed to the delegate.
     */
    private var mode: ActionMode? = null
    private var job: Job? = null
    /**
     * Holds the follow-text and playing state from when the selection began, so a mode the user
     * dismisses can put them back.
     */
    private var restore: (() -> Unit)? = null
    /**
     * True while the coroutine closes the mode itself, so onDestroyActionMode leaves the job and
     * restore alone.
     */
    private var finishing = false

    val callback: ActionMode.Callback =
        object : ActionMode.Callback {
            override fun onCreateActionMode(actionMode: ActionMode, menu: Menu): Boolean {
                val ttsViewModel = tts()
                if (ttsViewModel?.showControls?.value != true) return delegate.onCreateActionMode(actionMode, menu)

                // An older lookup is dropped; because mode is replaced, its checks against its own
                // action mode fail.
                job?.cancel()
                mode = actionMode
                val wasPlaying = ttsViewModel.isPlaying.value
                val followText = ttsViewModel.followText.value
                restore = {
                    ttsViewModel.setFollowText(followText)
                    if (wasPlaying) ttsViewModel.play()
                }
                ttsViewModel.setFollowText(false)
                ttsViewModel.pause()
                job =
                    fragment.viewLifecycleOwner.lifecycleScope.launch {
                        try {
                            // Lets onCreateActionMode return before the script first runs.
                            yield()
                            // The selection may not be ready yet, so retry a few times.
                            var target: Locator? = null
                            // Each failed try waits 40 ms, including the last one, so four misses
                            // wait 160 ms plus script time.
                            for (attempt in 0 until 4) {
                                if (mode != actionMode) return@launch
                                target = selectedParagraph()
                                if (target != null) break
                                delay(40)
                            }
                            // Stops if the mode was replaced or dismissed, or if the fragment was
                            // detached during the waits.
                            if (mode != actionMode || !fragment.isAdded) return@launch
                            finishing = true
                            actionMode.finish()
                            navigator().clearSelection()
                            val locator = target
                            if (locator != null) {
                                ttsViewModel.readFrom(locator)
                            } else {
                                // restore is not run when finishing is set, so the saved state is
                                // put back here instead.
                                ttsViewModel.setFollowText(followText)
                                if (wasPlaying) ttsViewModel.play()
                                Toast
                                    .makeText(fragment.requireContext(), R.string.tts_paragraph_not_found, Toast.LENGTH_SHORT)
                                    .show()
                            }
                        } finally {
                            // Runs on cancellation too, so a cancelled lookup never leaves
                            // finishing set.
                            finishing = false
                            if (mode == actionMode) mode = null
                        }
                    }
                return true
            }

            // The owned mode gets no menu update, and its clicks are consumed.
            override fun onPrepareActionMode(actionMode: ActionMode, menu: Menu): Boolean =
                if (mode == actionMode) false else delegate.onPrepareActionMode(actionMode, menu)

            override fun onActionItemClicked(actionMode: ActionMode, item: MenuItem): Boolean =
                if (mode == actionMode) true else delegate.onActionItemClicked(actionMode, item)

            override fun onDestroyActionMode(actionMode: ActionMode) {
                if (mode != actionMode) {
                    delegate.onDestroyActionMode(actionMode)
                    return
                }
                // The user dismissed the mode before the lookup finished, so the lookup is
                // cancelled and the saved state is restored.
                if (!finishing) {
                    job?.cancel()
                    restore?.invoke()
                }
                mode = null
            }
        }

    /**
     * Expects the script to return either the text "null" or JSON with cssSelector and text. The
     * locator is copied from the current one, with locations reduced to that selector and the
     * selected text as highlight. Any other failure returns null, which counts as a miss and is
     * retried.
     */
    private suspend fun selectedParagraph(): Locator? {
        return try {
            val navigator = navigator()
            val current = navigator.currentLocator.value
            val result = navigator.evaluateJavascript(script) ?: return null
            if (result == "null") return null
            val json = JSONObject(result)
            val selector = json.optString("cssSelector")
            if (selector.isBlank()) return null
            current.copy(
                locations =
                    Locator.Locations(
                        otherLocations = mapOf("cssSelector" to selector),
                    ),
                text =
                    Locator.Text(
                        highlight = json.optString("text"),
                    ),
            )
        } catch (error: CancellationException) {
            // Rethrown so coroutine cancellation is not swallowed as a miss.
            throw error
        } catch (_: Exception) {
            null
        }
    }

    fun dispose() {
        job?.cancel()
        // Finishing while finishing is false runs restore through onDestroyActionMode.
        mode?.finish()
        mode = null
    }
}
