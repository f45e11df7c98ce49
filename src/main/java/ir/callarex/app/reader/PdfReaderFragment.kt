/*
 * Shows a PDF through Readium's PdfNavigatorFragment with the Pdfium engine, nested as a child
 * fragment. onCreate installs a factory built from the model's PDF data, with its start position,
 * preferences and the model as listener. onCreateView adds the navigator once and finds it by tag.
 * onViewCreated binds the Pdfium settings view model to it. Unlike the EPUB reader, no watermark
 * colour is taken from the settings here.
 */
package ir.callarex.app.reader

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.commitNow
import ir.callarex.app.R
import ir.callarex.app.reader.preferences.UserPreferencesViewModel
import org.readium.adapter.pdfium.navigator.PdfiumEngineProvider
import org.readium.adapter.pdfium.navigator.PdfiumPreferences
import org.readium.adapter.pdfium.navigator.PdfiumSettings
import org.readium.r2.navigator.pdf.PdfNavigatorFactory
import org.readium.r2.navigator.pdf.PdfNavigatorFragment

class PdfReaderFragment : VisualReaderFragment() {

    /**
     * Assigned in onCreateView, before BaseReaderFragment.onViewCreated reads it.
     */
    override lateinit var navigator: PdfNavigatorFragment<PdfiumSettings, PdfiumPreferences>

    override fun onCreate(savedInstanceState: Bundle?) {
        val readerData = model.readerInitData as? PdfReaderInitData
        // Any other kind of reader data also takes the closing path.
        if (readerData == null) {
            // The book is gone (e.g. the process was restarted): the restored navigator gets an
            // empty publication and the screen closes.
            childFragmentManager.fragmentFactory = PdfNavigatorFactory(publication, PdfiumEngineProvider()).createFragmentFactory()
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
        )
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = super.onCreateView(inflater, container, savedInstanceState)
        // Only on first creation. A restored fragment manager already holds the navigator.
        if (savedInstanceState == null) {
            childFragmentManager.commitNow {
                // Added by class with an empty arguments bundle, so the factory installed in
                // onCreate builds it.
                add(R.id.fragment_reader_container, PdfNavigatorFragment::class.java, Bundle(), NAVIGATOR_FRAGMENT_TAG)
            }
        }
        // Generic types are erased at runtime, so this cast checks only the fragment class.
        @Suppress("UNCHECKED_CAST")
        navigator = childFragmentManager.findFragmentByTag(NAVIGATOR_FRAGMENT_TAG)
            as PdfNavigatorFragment<PdfiumSettings, PdfiumPreferences>
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Binding happens only when the model's settings are for Pdfium preferences.
        @Suppress("UNCHECKED_CAST")
        (model.settings as? UserPreferencesViewModel<PdfiumSettings, PdfiumPreferences>)
            ?.bind(navigator, viewLifecycleOwner)
    }

    companion object {
        /**
         * The same tag is used to add the navigator and to find it again.
         */
        const val NAVIGATOR_FRAGMENT_TAG = "navigator"
    }
}
