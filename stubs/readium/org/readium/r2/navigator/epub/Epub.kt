// Stands in for Readium's navigator (a renderer), for local runs and tests: the EPUB navigator.
// It shows the current reading-order resource in a WebView (loaded with the resource's text; the
// host draws it or not) and steps through the publication's positions.
package org.readium.r2.navigator.epub

import android.annotation.SuppressLint
import android.graphics.Color
import android.graphics.PointF
import android.graphics.RectF
import android.os.Bundle
import android.view.ActionMode
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.annotation.ColorInt
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentFactory
import androidx.lifecycle.lifecycleScope
import kotlin.coroutines.resume
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject
import org.readium.r2.navigator.DecorableNavigator
import org.readium.r2.navigator.Decoration
import org.readium.r2.navigator.OverflowableNavigator
import org.readium.r2.navigator.R2WebView
import org.readium.r2.navigator.SelectableNavigator
import org.readium.r2.navigator.Selection
import org.readium.r2.navigator.VisualNavigator
import org.readium.r2.navigator.input.InputListener
import org.readium.r2.navigator.input.TapEvent
import org.readium.r2.navigator.preferences.Configurable
import org.readium.r2.navigator.preferences.DoubleIncrement
import org.readium.r2.navigator.preferences.EnumPreference
import org.readium.r2.navigator.preferences.Preference
import org.readium.r2.navigator.preferences.PreferencesEditor
import org.readium.r2.navigator.preferences.RangePreference
import org.readium.r2.navigator.preferences.SimplePreference
import org.readium.r2.navigator.preferences.withSupportedRange
import org.readium.r2.navigator.preferences.withSupportedValues
import org.readium.r2.navigator.util.createFragmentFactory
import org.readium.r2.shared.publication.Link
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.publication.Manifest
import org.readium.r2.shared.publication.Metadata
import org.readium.r2.shared.publication.Publication
import org.readium.r2.shared.publication.services.positions
import org.readium.r2.shared.util.AbsoluteUrl
import org.readium.r2.shared.util.Try
import org.readium.r2.shared.util.Url
import org.readium.r2.shared.util.mediatype.MediaType

enum class Theme(@ColorInt val backgroundColor: Int, @ColorInt val contentColor: Int) {
    LIGHT(Color.WHITE, Color.BLACK),
    DARK(Color.BLACK, Color.rgb(0xFE, 0xFE, 0xFE)),
    SEPIA(Color.rgb(0xFA, 0xF4, 0xE8), Color.rgb(0x12, 0x12, 0x12)),
}

data class EpubPreferences(
    val fontSize: Double? = null,
    val lineHeight: Double? = null,
    val publisherStyles: Boolean? = null,
    val theme: Theme? = null,
) : Configurable.Preferences<EpubPreferences> {
    override fun plus(other: EpubPreferences) = EpubPreferences(
        other.fontSize ?: fontSize,
        other.lineHeight ?: lineHeight,
        other.publisherStyles ?: publisherStyles,
        other.theme ?: theme,
    )
}

data class EpubSettings(
    val fontSize: Double = 1.0,
    val lineHeight: Double = 1.2,
    val publisherStyles: Boolean = true,
    val theme: Theme = Theme.LIGHT,
) : Configurable.Settings {
    companion object {
        fun of(p: EpubPreferences) = EpubSettings(
            p.fontSize ?: 1.0, p.lineHeight ?: 1.2, p.publisherStyles ?: true, p.theme ?: Theme.LIGHT,
        )
    }
}

/** Edits [EpubPreferences]; the line height has effect only without the publisher's styles. */
class EpubPreferencesEditor(initialPreferences: EpubPreferences) : PreferencesEditor<EpubPreferences> {
    override var preferences: EpubPreferences = initialPreferences
        private set

    private val defaults = EpubSettings()

    val fontSize: RangePreference<Double> = SimplePreference(
        { preferences.fontSize }, { preferences = preferences.copy(fontSize = it) }, { defaults.fontSize },
    ).withSupportedRange(0.5..3.0, DoubleIncrement(0.1))

    val publisherStyles: Preference<Boolean> = SimplePreference(
        { preferences.publisherStyles }, { preferences = preferences.copy(publisherStyles = it) }, { defaults.publisherStyles },
    )

    val lineHeight: RangePreference<Double> = SimplePreference(
        { preferences.lineHeight }, { preferences = preferences.copy(lineHeight = it) }, { defaults.lineHeight },
        { !publisherStyles.effectiveValue },
    ).withSupportedRange(1.0..2.0, DoubleIncrement(0.1))

    val theme: EnumPreference<Theme> = SimplePreference(
        { preferences.theme }, { preferences = preferences.copy(theme = it) }, { defaults.theme },
    ).withSupportedValues(Theme.entries)

    override fun clear() {
        preferences = EpubPreferences()
    }
}

/** Makes the EPUB navigator fragments and preference editors of [publication]. */
class EpubNavigatorFactory(private val publication: Publication) {

    fun createFragmentFactory(
        initialLocator: Locator?,
        initialPreferences: EpubPreferences = EpubPreferences(),
        listener: EpubNavigatorFragment.Listener? = null,
        configuration: EpubNavigatorFragment.Configuration = EpubNavigatorFragment.Configuration(),
    ): FragmentFactory = createFragmentFactory {
        EpubNavigatorFragment(publication, initialLocator, initialPreferences, listener, configuration)
    }

    fun createPreferencesEditor(currentPreferences: EpubPreferences): EpubPreferencesEditor =
        EpubPreferencesEditor(currentPreferences)
}

class EpubNavigatorFragment internal constructor(
    private val publication: Publication,
    private val initialLocator: Locator?,
    initialPreferences: EpubPreferences,
    private val listener: Listener?,
    val configuration: Configuration,
) : Fragment(), OverflowableNavigator, SelectableNavigator, DecorableNavigator,
    Configurable<EpubSettings, EpubPreferences> {

    /** [selectionActionModeCallback] gives the menu shown over selected text. */
    data class Configuration(val selectionActionModeCallback: ActionMode.Callback? = null)

    interface Listener : VisualNavigator.Listener {
        /** A link out of the publication was tapped. */
        fun onExternalLinkActivated(url: AbsoluteUrl) {}
    }

    /** One locator per page: moving forward or backward steps through them. */
    private val positions: List<Locator> by lazy { runBlocking(Dispatchers.IO) { publication.positions() } }
    private var index = 0

    private val _currentLocator = MutableStateFlow(
        positions.firstOrNull()
            ?: publication.readingOrder.firstOrNull()?.let { publication.locatorFromLink(it) }
            ?: Locator(Url("")!!, MediaType.XHTML),
    )
    override val currentLocator: StateFlow<Locator> get() = _currentLocator

    private val _settings = MutableStateFlow(EpubSettings.of(initialPreferences))
    override val settings: StateFlow<EpubSettings> get() = _settings

    private val inputListeners = mutableListOf<InputListener>()
    private val decorations = mutableMapOf<String, List<Decoration>>()
    private val decorationListeners = mutableListOf<Pair<String, DecorableNavigator.Listener>>()

    private var webView: R2WebView? = null
    private var loadedHref: Url? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val restored = savedInstanceState?.let { @Suppress("DEPRECATION") it.getParcelable<Locator>(KEY_LOCATOR) }
        (restored ?: initialLocator)?.let { go(it) }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putParcelable(KEY_LOCATOR, currentLocator.value)
    }

    @SuppressLint("ClickableViewAccessibility", "SetJavaScriptEnabled")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val web = R2WebView(requireContext()).apply { settings.javaScriptEnabled = true }
        webView = web
        var down: PointF? = null
        web.setOnTouchListener { _, e ->
            when (e.actionMasked) {
                MotionEvent.ACTION_DOWN -> down = PointF(e.x, e.y)
                MotionEvent.ACTION_UP -> down?.takeIf { abs(it.x - e.x) < TAP_SLOP && abs(it.y - e.y) < TAP_SLOP }
                    ?.let { return@setOnTouchListener onTap(PointF(e.x, e.y)) }
            }
            false
        }
        return FrameLayout(requireContext()).apply { addView(web, FrameLayout.LayoutParams(-1, -1)) }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        loadedHref = null
        loadResource()
    }

    override fun onDestroyView() {
        webView = null
        super.onDestroyView()
    }

    private fun onTap(point: PointF): Boolean = inputListeners.toList().any { it.onTap(TapEvent(point)) }

    /** Loads the current resource into the WebView, with the settings as a style sheet. */
    private fun loadResource() {
        val web = webView ?: return
        val locator = currentLocator.value
        val href = locator.href.removeFragment()
        if (href == loadedHref) return
        loadedHref = href
        val link = publication.linkWithHref(href) ?: return
        viewLifecycleOwner.lifecycleScope.launch {
            val html = withContext(Dispatchers.IO) {
                (publication.get(link)?.read() as? Try.Success)?.value?.toString(Charsets.UTF_8)
            } ?: return@launch
            if (webView !== web || loadedHref != href) return@launch
            val type = link.mediaType ?: MediaType.XHTML
            web.loadDataWithBaseURL("file:///publication/$href", withStyle(html), type.toString(), "UTF-8", null)
        }
    }

    private fun withStyle(html: String): String {
        val s = settings.value
        val lineHeight = if (s.publisherStyles) "" else "line-height:${s.lineHeight} !important;"
        val css = "<style>html{font-size:${(s.fontSize * 100).toInt()}%;$lineHeight" +
            "background:${colour(s.theme.backgroundColor)};color:${colour(s.theme.contentColor)}}</style>"
        val head = Regex("</head>", RegexOption.IGNORE_CASE).find(html)
        return if (head != null) html.replaceRange(head.range.first, head.range.first, css) else css + html
    }

    private fun colour(c: Int) = String.format("#%06X", 0xFFFFFF and c)

    private fun moveTo(i: Int, locator: Locator = positions[i]): Boolean {
        index = i
        _currentLocator.value = locator
        loadResource()
        return true
    }

    override fun go(locator: Locator, animated: Boolean): Boolean {
        val href = locator.href.removeFragment()
        val candidates = positions.withIndex().filter { it.value.href == href }
        if (candidates.isEmpty()) return false
        val progression = locator.locations.progression ?: 0.0
        val target = candidates.lastOrNull { (it.value.locations.progression ?: 0.0) <= progression } ?: candidates.first()
        // The page's numbers, with the fragments, selectors and text the caller asked for.
        val shown = target.value.copy(
            text = locator.text,
            locations = target.value.locations.copy(
                fragments = locator.locations.fragments,
                otherLocations = locator.locations.otherLocations,
            ),
        )
        return moveTo(target.index, shown)
    }

    override fun go(link: Link, animated: Boolean): Boolean =
        publication.locatorFromLink(link)?.let { go(it, animated) } ?: false

    override fun goForward(animated: Boolean): Boolean = index < positions.lastIndex && moveTo(index + 1)

    override fun goBackward(animated: Boolean): Boolean = index > 0 && moveTo(index - 1)

    override fun addInputListener(listener: InputListener) {
        inputListeners += listener
    }

    override fun removeInputListener(listener: InputListener) {
        inputListeners -= listener
    }

    override fun submitPreferences(preferences: EpubPreferences) {
        _settings.value = EpubSettings.of(preferences)
        loadedHref = null
        loadResource()
    }

    /** Runs [script] in the current resource; its result JSON-encoded ("null" for none), or null without a page. */
    suspend fun evaluateJavascript(script: String): String? = withContext(Dispatchers.Main) {
        val web = webView ?: return@withContext null
        withTimeoutOrNull(JS_TIMEOUT_MS) {
            suspendCancellableCoroutine { cont -> web.evaluateJavascript(script) { if (cont.isActive) cont.resume(it) } }
        }
    }

    override suspend fun currentSelection(): Selection? {
        val json = evaluateJavascript(SELECTION_SCRIPT)?.takeIf { it != "null" } ?: return null
        val o = runCatching { JSONObject(json) }.getOrNull() ?: return null
        val density = resources.displayMetrics.density
        val rect = RectF(
            o.optDouble("left").toFloat() * density, o.optDouble("top").toFloat() * density,
            o.optDouble("right").toFloat() * density, o.optDouble("bottom").toFloat() * density,
        )
        val locator = currentLocator.value.copy(text = Locator.Text(highlight = o.optString("text")))
        return Selection(locator, rect)
    }

    override fun clearSelection() {
        webView?.evaluateJavascript("window.getSelection().removeAllRanges()", null)
    }

    override suspend fun applyDecorations(decorations: List<Decoration>, group: String) {
        this.decorations[group] = decorations
    }

    override fun addDecorationListener(group: String, listener: DecorableNavigator.Listener) {
        decorationListeners += group to listener
    }

    override fun removeDecorationListener(listener: DecorableNavigator.Listener) {
        decorationListeners.removeAll { it.second == listener }
    }

    companion object {
        private const val KEY_LOCATOR = "locator"
        private const val TAP_SLOP = 24f
        private const val JS_TIMEOUT_MS = 2000L
        private const val SELECTION_SCRIPT = "(function(){var s=window.getSelection();" +
            "if(!s||s.isCollapsed)return null;var r=s.getRangeAt(0).getBoundingClientRect();" +
            "return {text:s.toString(),left:r.left,top:r.top,right:r.right,bottom:r.bottom};})()"

        /** A factory for restoring the fragment when there is no publication any more (the host closes). */
        fun createDummyFactory(): FragmentFactory = createFragmentFactory {
            EpubNavigatorFragment(
                Publication(Manifest(metadata = Metadata(identifier = "dummy"))), null, EpubPreferences(), null, Configuration(),
            )
        }
    }
}
