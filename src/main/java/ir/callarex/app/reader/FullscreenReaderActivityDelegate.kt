/*
 * Switches the system bars and the container padding to follow whether the reader fragment is
 * hidden. Back-stack changes and onStart decide the bar visibility. Each decision asks for insets
 * again, and the inset listener then pads the container for visible bars or clears the padding
 * when the reader shows.
 */
package ir.callarex.app.reader

import android.view.View
import android.view.WindowInsets
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import ir.callarex.app.databinding.ActivityReaderBinding
import ir.callarex.app.utils.clearPadding
import ir.callarex.app.utils.padSystemUi
import ir.callarex.app.utils.showSystemUi

/**
 * Reading is full screen: the system bars hide while the reader shows, and come back with padding
 * while an outline or DRM screen covers it.
 */
class FullscreenReaderActivityDelegate(
    private val activity: AppCompatActivity,
    private val readerFragment: VisualReaderFragment,
    private val binding: ActivityReaderBinding,
) : DefaultLifecycleObserver {

    override fun onCreate(owner: LifecycleOwner) {
        // Outline and DRM screens come and go through the back stack, so every change checks
        // visibility again.
        activity.supportFragmentManager.addOnBackStackChangedListener { updateSystemUiVisibility() }
        binding.activityContainer.setOnApplyWindowInsetsListener { container, insets ->
            updateSystemUiPadding(container, insets)
            // The insets are passed on unconsumed.
            insets
        }
    }

    override fun onStart(owner: LifecycleOwner) {
        updateSystemUiVisibility()
    }

    private fun updateSystemUiVisibility() {
        if (readerFragment.isHidden) {
            showSystemUi(activity)
        } else {
            // While the reader shows, the fragment decides how the bars look.
            readerFragment.updateSystemUiVisibility()
        }
        // Asking for insets again runs updateSystemUiPadding with the new bar state.
        binding.activityContainer.requestApplyInsets()
    }

    private fun updateSystemUiPadding(container: View, insets: WindowInsets) {
        if (readerFragment.isHidden) {
            // Visible bars would overlap content, so the container is padded by the insets.
            padSystemUi(container, insets, activity)
        } else {
            // In full-screen reading, the container keeps no padding.
            container.clearPadding()
        }
    }
}
