/*
 * Base of the reader screens. It ties a subclass's navigator to the shared ReaderViewModel. From
 * onViewCreated on, it exposes the navigator for text selection, saves every new locator as
 * progress and adds the reader menu for the life of the view. Menu items either send commands to
 * the activity through the model's channel or act on the navigator and the ReaderActivity's
 * watermark switches. Subclasses must have navigator ready before super.onViewCreated runs.
 */
package ir.callarex.app.reader

import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import androidx.core.view.MenuProvider
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import ir.callarex.app.R
import ir.callarex.app.reader.preferences.MainPreferencesBottomSheetDialogFragment
import ir.callarex.app.utils.UserError
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import org.readium.r2.navigator.Navigator
import org.readium.r2.navigator.SelectableNavigator
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.publication.Publication

/** A reader screen of one book: its navigator, the reader menu and the saved reading position. */
abstract class BaseReaderFragment : Fragment() {

    val model: ReaderViewModel by activityViewModels()

    /**
     * Read through the model on each access, so it always matches the model's current publication.
     */
    protected val publication: Publication get() = model.publication

    /**
     * Subclasses set this while their view is created. It is first read in onViewCreated, and by
     * currentLocatorFlow only once collected.
     */
    abstract val navigator: Navigator

    /** The reading position; the navigator is read only once collecting starts, after the view exists. */
    val currentLocatorFlow: Flow<Locator> = flow { emitAll(navigator.currentLocator) }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Set to null for navigators without selection support. It is cleared in onDestroyView, so
        // the model does not keep the navigator of a destroyed view.
        model.selectionNavigator = navigator as? SelectableNavigator
        // Every position reached is stored, so the book reopens there.
        navigator.currentLocator
            .onEach { model.saveProgression(it) }
            .launchIn(viewLifecycleOwner.lifecycleScope)

        // Bound to the view's lifecycle, so the menu is removed when the view is destroyed.
        requireActivity().addMenuProvider(menuProvider, viewLifecycleOwner)
    }

    override fun onDestroyView() {
        model.selectionNavigator = null
        super.onDestroyView()
    }

    private val menuProvider = object : MenuProvider {
        override fun onCreateMenu(menu: Menu, menuInflater: MenuInflater) {
            menuInflater.inflate(R.menu.menu_reader, menu)
            // The settings item is hidden when the model offers no settings.
            menu.findItem(R.id.settings).isVisible = model.settings != null
        }

        override fun onPrepareMenu(menu: Menu) {
            // The checkmarks mirror the activity's watermark state. Outside a ReaderActivity they
            // stay unchanged, and missing items are skipped.
            val activity = activity as? ReaderActivity ?: return
            menu.findItem(R.id.moving_watermark)?.isChecked = activity.isMovingWatermarkEnabled()
            menu.findItem(R.id.pattern_watermark)?.isChecked = activity.isPatternWatermarkEnabled()
        }

        override fun onMenuItemSelected(menuItem: MenuItem): Boolean {
            val activity = activity as? ReaderActivity
            // Unknown items return false so other menu providers can handle them. Every listed
            // item returns true, even a watermark toggle that finds no ReaderActivity.
            when (menuItem.itemId) {
                R.id.toc -> model.activityChannel.send(ReaderViewModel.ActivityCommand.OpenOutlineRequested)
                // The bookmark is placed at the navigator's current locator when the item is
                // tapped.
                R.id.bookmark -> model.insertBookmark(navigator.currentLocator.value)
                R.id.drm -> model.activityChannel.send(ReaderViewModel.ActivityCommand.OpenDrmManagementRequested)
                R.id.settings -> MainPreferencesBottomSheetDialogFragment().show(childFragmentManager, "Settings")
                R.id.moving_watermark -> activity?.run { setMovingWatermarkEnabled(!isMovingWatermarkEnabled()) }
                R.id.pattern_watermark -> activity?.run { setPatternWatermarkEnabled(!isPatternWatermarkEnabled()) }
                else -> return false
            }
            return true
        }
    }

    /**
     * Open so subclasses can extend navigation.
     */
    open fun go(locator: Locator, animated: Boolean) {
        navigator.go(locator, animated)
    }

    protected fun showError(error: UserError) {
        // The error is shown only while the fragment is attached to an activity.
        activity?.let { error.show(it) }
    }
}
