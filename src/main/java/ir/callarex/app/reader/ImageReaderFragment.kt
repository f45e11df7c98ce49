/*
 * Shows an image publication inside the reader by hosting an image navigator as a child fragment,
 * and adds a menu for fit mode, zoom reset and fullscreen. onCreate installs the child fragment
 * factory before super.onCreate so the navigator gets the publication and start location, and
 * onCreateView adds it once and finds it by tag. Menu choices are kept in private shared
 * preferences. Fit-mode and zoom commands reach the navigator as fragment results on its own child
 * fragment manager. The fullscreen flag is applied again on every resume.
 */
package ir.callarex.app.reader

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup

import androidx.annotation.IdRes
import androidx.core.view.MenuHost
import androidx.core.view.MenuProvider
import androidx.fragment.app.add
import androidx.fragment.app.commitNow

import ir.callarex.app.R
import ir.callarex.app.utils.hideSystemUi
import ir.callarex.app.utils.showSystemUi

import org.readium.r2.navigator.Navigator
import org.readium.r2.navigator.image.ImageNavigatorFragment

class ImageReaderFragment : VisualReaderFragment() {

    /**
     * Each mode pairs the string saved in preferences with the menu item that selects it, so
     * stored values are matched against these strings.
     */
    private enum class ComicFitMode(val value: String, @param:IdRes val menuId: Int) {
        AUTO("auto", R.id.comic_mode_auto),
        FIT_PAGE("fit_page", R.id.comic_mode_fit_page),
        FIT_WIDTH("fit_width", R.id.comic_mode_fit_width),
        FIT_HEIGHT("fit_height", R.id.comic_mode_fit_height),
        ORIGINAL("original", R.id.comic_mode_original),
        FILL("fill", R.id.comic_mode_fill),
    }

    override lateinit var navigator: Navigator

    private val comicPreferences by lazy {
        requireContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        @Suppress("DEPRECATION")
        val initData = model.readerInitData as? VisualReaderInitData
        if (initData == null) {
            // Without init data the reader cannot be shown, so the activity is closed.
            childFragmentManager.fragmentFactory = ImageNavigatorFragment.createDummyFactory()
            super.onCreate(savedInstanceState)
            requireActivity().finish()
            return
        }

        // This must run before super.onCreate, because restored child fragments are built through
        // this factory.
        childFragmentManager.fragmentFactory =
            ImageNavigatorFragment.createFactory(
                publication,
                initData.initialLocation,
                model as ImageNavigatorFragment.Listener,
            )

        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        val view =
            super.onCreateView(inflater, container, savedInstanceState)

        // The navigator is added only on first creation; after recreation the fragment manager
        // restores it, and adding it again would give a second copy. commitNow makes it findable
        // by tag right away.
        if (savedInstanceState == null) {
            childFragmentManager.commitNow {
                add<ImageNavigatorFragment>(
                    R.id.fragment_reader_container,
                    tag = NAVIGATOR_FRAGMENT_TAG,
                    args = Bundle(),
                )
            }
        }

        // requireNotNull throws if no fragment carries the tag.
        navigator =
            requireNotNull(childFragmentManager.findFragmentByTag(NAVIGATOR_FRAGMENT_TAG)) as Navigator

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        (requireActivity() as MenuHost).addMenuProvider(object : MenuProvider {
            override fun onCreateMenu(menu: Menu, menuInflater: MenuInflater) {
                menu.findItem(R.id.comic_display_settings)?.isVisible = true
                updateMenuChecks(menu)
            }

            override fun onPrepareMenu(menu: Menu) {
                menu.findItem(R.id.comic_display_settings)?.isVisible = true
                updateMenuChecks(menu)
            }

            override fun onMenuItemSelected(menuItem: MenuItem): Boolean {
                // Fit-mode items are matched first by menu id. A match saves the mode, tells the
                // navigator to apply it, and rebuilds the menu so the check mark moves.
                val mode = ComicFitMode.entries.firstOrNull { it.menuId == menuItem.itemId }
                if (mode != null) {
                    comicPreferences.edit().putString(KEY_FIT_MODE, mode.value).apply()
                    dispatchDisplayCommand(COMMAND_APPLY_MODE)
                    requireActivity().invalidateOptionsMenu()
                    return true
                }

                return when (menuItem.itemId) {
                    R.id.comic_reset_zoom -> {
                        dispatchDisplayCommand(COMMAND_RESET_ZOOM)
                        true
                    }
                    R.id.comic_fullscreen -> {
                        // Toggles the stored flag, which defaults to false: false becomes true, is
                        // saved and applied, and the menu check is refreshed.
                        val enabled = !comicPreferences.getBoolean(KEY_FULLSCREEN, false)
                        comicPreferences.edit().putBoolean(KEY_FULLSCREEN, enabled).apply()
                        applyFullscreenPreference(enabled)
                        requireActivity().invalidateOptionsMenu()
                        true
                    }
                    else -> false
                }
            }
        }, viewLifecycleOwner)
    }

    override fun onResume() {
        super.onResume()
        // Brings the system bars back in line with the stored flag whenever the screen resumes.
        applyFullscreenPreference(comicPreferences.getBoolean(KEY_FULLSCREEN, false))
    }

    private fun selectedMode(): ComicFitMode {
        // A missing or unknown stored value falls back to AUTO; for example, "zoom" matches no
        // entry and yields AUTO.
        val raw = comicPreferences.getString(KEY_FIT_MODE, ComicFitMode.AUTO.value)
        return ComicFitMode.entries.firstOrNull { it.value == raw } ?: ComicFitMode.AUTO
    }

    private fun updateMenuChecks(menu: Menu) {
        val selectedMode = selectedMode()
        // Only the stored mode is checked; every other fit item is unchecked.
        ComicFitMode.entries.forEach { mode ->
            menu.findItem(mode.menuId)?.isChecked = mode == selectedMode
        }
        menu.findItem(R.id.comic_fullscreen)?.isChecked =
            comicPreferences.getBoolean(KEY_FULLSCREEN, false)
    }

    // Sends the command to the image navigator through its child fragment manager.
    private fun dispatchDisplayCommand(command: String) {
        // If no ImageNavigatorFragment is attached under the tag, the command is silently dropped.
        val imageNavigator =
            childFragmentManager.findFragmentByTag(NAVIGATOR_FRAGMENT_TAG) as? ImageNavigatorFragment
                ?: return

        // The result is set on the navigator's child manager, so only a listener registered there
        // for this request key receives it, with the command under DISPLAY_COMMAND_KEY.
        imageNavigator.childFragmentManager.setFragmentResult(
            DISPLAY_REQUEST_KEY,
            Bundle().apply {
                putString(DISPLAY_COMMAND_KEY, command)
            },
        )
    }

    private fun applyFullscreenPreference(enabled: Boolean) {
        if (enabled) {
            hideSystemUi(requireActivity())
        } else {
            showSystemUi(requireActivity())
        }
    }

    companion object {
        const val NAVIGATOR_FRAGMENT_TAG = "navigator"
        private const val PREFERENCES_NAME = "ketabestan_comic_reader"
        private const val KEY_FIT_MODE = "fit_mode"
        private const val KEY_FULLSCREEN = "fullscreen"
        private const val DISPLAY_REQUEST_KEY = "ketabestan_comic_display_request"
        private const val DISPLAY_COMMAND_KEY = "command"
        private const val COMMAND_APPLY_MODE = "apply_mode"
        private const val COMMAND_RESET_ZOOM = "reset_zoom"
    }
}
