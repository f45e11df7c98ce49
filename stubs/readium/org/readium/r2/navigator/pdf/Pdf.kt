// Stands in for Readium's navigator (a renderer), for local runs and tests: the PDF navigator,
// page by page through the document view of a PDF engine (the pdfium adapter).
package org.readium.r2.navigator.pdf

import android.annotation.SuppressLint
import android.graphics.PointF
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.runBlocking
import org.readium.r2.navigator.OverflowableNavigator
import org.readium.r2.navigator.VisualNavigator
import org.readium.r2.navigator.input.InputListener
import org.readium.r2.navigator.input.TapEvent
import org.readium.r2.navigator.preferences.Configurable
import org.readium.r2.navigator.preferences.PreferencesEditor
import org.readium.r2.navigator.util.createFragmentFactory
import org.readium.r2.shared.publication.Link
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.publication.Publication
import org.readium.r2.shared.util.Try
import org.readium.r2.shared.util.mediatype.MediaType

/** A PDF engine: its settings, preferences and the view showing a document's pages. */
interface PdfEngineProvider<S : Configurable.Settings, P : Configurable.Preferences<P>, E : PreferencesEditor<P>> {
    fun computeSettings(preferences: P): S

    fun createPreferenceEditor(publication: Publication, initialPreferences: P): E

    fun createEmptyPreferences(): P

    /**
     * Returns a plain view that the stub navigator hosts itself, where Readium's engine provider
     * instead creates a document fragment from an input object.
     */
    fun createDocumentView(inflater: LayoutInflater, container: ViewGroup?, publication: Publication, link: Link): PdfDocumentView<S>
}

/** Shows one page of a PDF document at a time. */
interface PdfDocumentView<S> {
    val view: View

    fun showPage(index: Int, settings: S)
}

class PdfNavigatorFactory<S : Configurable.Settings, P : Configurable.Preferences<P>, E : PreferencesEditor<P>>(
    private val publication: Publication,
    private val pdfEngineProvider: PdfEngineProvider<S, P, E>,
) {
    fun createFragmentFactory(
        initialLocator: Locator? = null,
        initialPreferences: P? = null,
        listener: PdfNavigatorFragment.Listener? = null,
    ): FragmentFactory = createFragmentFactory {
        PdfNavigatorFragment(publication, pdfEngineProvider, initialLocator, initialPreferences ?: pdfEngineProvider.createEmptyPreferences(), listener)
    }

    fun createPreferencesEditor(currentPreferences: P): E = pdfEngineProvider.createPreferenceEditor(publication, currentPreferences)
}

class PdfNavigatorFragment<S : Configurable.Settings, P : Configurable.Preferences<P>> internal constructor(
    private val publication: Publication,
    private val engine: PdfEngineProvider<S, P, *>,
    private val initialLocator: Locator?,
    initialPreferences: P,
    private val listener: Listener?,
) : Fragment(), OverflowableNavigator, Configurable<S, P> {

    interface Listener : VisualNavigator.Listener

    // The reading order holds the one PDF file; its pages are counted from its page objects.
    private val link: Link? = publication.readingOrder.firstOrNull()
    /**
     * Counts pages by scanning the file's raw bytes, read synchronously on first use, instead of
     * asking an opened PDF document as Readium does; the lookahead skips "/Type /Pages" tree
     * nodes, so three "/Type /Page" objects and one "/Type /Pages" give 3, and a file with none,
     * or no file, gives 1.
     */
    private val pageCount: Int by lazy {
        val bytes = link?.let { runBlocking(Dispatchers.IO) { (publication.get(it)?.read() as? Try.Success)?.value } }
        bytes?.let { Regex("/Type\\s*/Page(?![a-zA-Z])").findAll(String(it, Charsets.ISO_8859_1)).count() }?.coerceAtLeast(1) ?: 1
    }
    private var index = 0
    private var document: PdfDocumentView<S>? = null
    private val inputListeners = mutableListOf<InputListener>()

    private val _settings = MutableStateFlow(engine.computeSettings(initialPreferences))
    override val settings: StateFlow<S> get() = _settings

    private val _currentLocator = MutableStateFlow(locatorAt(0))
    override val currentLocator: StateFlow<Locator> get() = _currentLocator

    private fun locatorAt(i: Int) = Locator(
        href = link?.href ?: org.readium.r2.shared.util.Url("")!!,
        mediaType = MediaType.PDF,
        title = link?.title,
        locations = Locator.Locations(
            fragments = listOf("page=${i + 1}"),
            progression = i.toDouble() / pageCount,
            position = i + 1,
            totalProgression = i.toDouble() / pageCount,
        ),
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val restored = savedInstanceState?.let { @Suppress("DEPRECATION") it.getParcelable<Locator>(KEY_LOCATOR) }
        (restored ?: initialLocator)?.let { go(it) }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putParcelable(KEY_LOCATOR, currentLocator.value)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val link = link ?: return null
        val doc = engine.createDocumentView(inflater, container, publication, link)
        document = doc
        doc.view.setOnTouchListener { _, e ->
            if (e.actionMasked == MotionEvent.ACTION_UP) {
                val point = PointF(e.x, e.y)
                inputListeners.toList().any { it.onTap(TapEvent(point)) }
            } else {
                true
            }
        }
        doc.showPage(index, settings.value)
        return doc.view
    }

    override fun onDestroyView() {
        document = null
        super.onDestroyView()
    }

    private fun moveTo(i: Int): Boolean {
        index = i
        _currentLocator.value = locatorAt(i)
        document?.showPage(i, settings.value)
        return true
    }

    override fun go(locator: Locator, animated: Boolean): Boolean {
        if (link == null || locator.href.removeFragment() != link.href) return false
        val page = locator.locations.fragments.firstNotNullOfOrNull { it.removePrefix("page=").toIntOrNull() }
            ?: locator.locations.position
            ?: ((locator.locations.progression ?: 0.0) * pageCount).toInt() + 1
        return moveTo((page - 1).coerceIn(0, pageCount - 1))
    }

    override fun go(link: Link, animated: Boolean): Boolean =
        publication.locatorFromLink(link)?.let { go(it, animated) } ?: false

    override fun goForward(animated: Boolean): Boolean = index < pageCount - 1 && moveTo(index + 1)

    override fun goBackward(animated: Boolean): Boolean = index > 0 && moveTo(index - 1)

    override fun addInputListener(listener: InputListener) {
        inputListeners += listener
    }

    override fun removeInputListener(listener: InputListener) {
        inputListeners -= listener
    }

    override fun submitPreferences(preferences: P) {
        _settings.value = engine.computeSettings(preferences)
        document?.showPage(index, settings.value)
    }

    private companion object {
        const val KEY_LOCATOR = "locator"
    }
}
