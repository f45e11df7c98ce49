/*
 * Shows an EPUB through Readium's EpubNavigatorFragment, nested as a child fragment. onCreate
 * installs a fragment factory built from the model's EPUB data. That factory sets the start
 * position, the preferences, the model as listener, a TTS-aware selection callback and an extra
 * decoration template. onCreateView adds the navigator once and looks it up by tag. onViewCreated
 * binds the settings view model to it and forwards the page background colour to the activity's
 * watermarks. The TTS callback gets lambdas for navigator and tts, so both are read when a
 * selection happens, not during onCreate.
 */
package ir.callarex.app.reader

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.add
import androidx.fragment.app.commitNow
import androidx.lifecycle.lifecycleScope
import ir.callarex.app.R
import ir.callarex.app.reader.preferences.UserPreferencesViewModel
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import org.readium.r2.navigator.epub.EpubNavigatorFragment
import org.readium.r2.navigator.epub.EpubPreferences
import org.readium.r2.navigator.epub.EpubSettings
import org.readium.r2.navigator.html.HtmlDecorationTemplates

class EpubReaderFragment : VisualReaderFragment() {

    /**
     * Assigned in onCreateView, before BaseReaderFragment.onViewCreated reads it.
     */
    override lateinit var navigator: EpubNavigatorFragment

    override fun onCreate(savedInstanceState: Bundle?) {
        // Any other kind of reader data also takes the closing path.
        val readerData = model.readerInitData as? EpubReaderInitData
        if (readerData == null) {
            // The book is gone (e.g. the process was restarted): the restored navigator gets an
            // empty publication and the screen closes.
            childFragmentManager.fragmentFactory = EpubNavigatorFragment.createDummyFactory()
            super.onCreate(savedInstanceState)
            // This runs after super.onCreate, so the fragment is fully created before the activity
            // finishes.
            requireActivity().finish()
            return
        }
        // Set before super.onCreate, which restores the navigator through this factory.
        childFragmentManager.fragmentFactory = readerData.navigatorFactory.createFragmentFactory(
            initialLocator = readerData.initialLocation,
            initialPreferences = readerData.preferencesManager.preferences.value,
            listener = model,
            configuration = EpubNavigatorFragment.Configuration(
                // While read-aloud shows, a selection picks the paragraph to read from.
                selectionActionModeCallback = TtsParagraphSelection(
                    this, { navigator }, { model.tts }, customSelectionActionModeCallback
                ).callback,
                // A note's mark, beside the highlights and underlines.
                decorationTemplates = HtmlDecorationTemplates.defaultTemplates().apply {
                    // Keyed by the style class, so decorations of this style use this template,
                    // and the template's cast of decoration.style matches.
                    this[DecorationStyleAnnotationMark::class] = DecorationStyleAnnotationMark.template()
                },
            ),
        )
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = super.onCreateView(inflater, container, savedInstanceState)
        // Only on first creation. After a restore, the fragment manager brings the navigator back
        // itself, and adding it again would create a second one.
        if (savedInstanceState == null) {
            // commitNow makes the navigator present before findFragmentByTag looks for it on the
            // next line.
            childFragmentManager.commitNow {
                add<EpubNavigatorFragment>(R.id.fragment_reader_container, tag = NAVIGATOR_FRAGMENT_TAG)
            }
        }
        // A fragment of another type under this tag would throw ClassCastException here.
        navigator = childFragmentManager.findFragmentByTag(NAVIGATOR_FRAGMENT_TAG) as EpubNavigatorFragment
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Binding is skipped when the model has no settings or holds settings of another type.
        @Suppress("UNCHECKED_CAST")
        (model.settings as? UserPreferencesViewModel<EpubSettings, EpubPreferences>)
            ?.bind(navigator, viewLifecycleOwner)
        // The watermarks take their colours from the page's background.
        navigator.settings
            .onEach { (activity as? ReaderActivity)?.setReaderWatermarkBackground(it.theme.backgroundColor) }
            .launchIn(viewLifecycleOwner.lifecycleScope)
    }

    companion object {
        /**
         * The same tag is used to add the navigator and to find it again.
         */
        const val NAVIGATOR_FRAGMENT_TAG = "navigator"
    }
}
