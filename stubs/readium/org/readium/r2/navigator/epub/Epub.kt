// Stands in for Readium's navigator (a renderer), for local runs and tests: the EPUB navigator.
// It shows the current reading-order resource in a WebView (loaded with the resource's text; the
// host draws it or not) and steps through the publication's positions; a position is current once
// its resource's page has loaded. The page's script reports selections and taps to the navigator
// through a JavaScript interface (PageBridge) and draws decorations by their HTML templates.
package org.readium.r2.navigator.epub

import android.annotation.SuppressLint
import android.graphics.Color
import android.graphics.PointF
import android.graphics.RectF
import android.os.Bundle
import android.view.ActionMode
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import androidx.annotation.ColorInt
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentFactory
import androidx.lifecycle.lifecycleScope
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONArray
import org.json.JSONObject
import org.readium.r2.navigator.DecorableNavigator
import org.readium.r2.navigator.Decoration
import org.readium.r2.navigator.OverflowableNavigator
import org.readium.r2.navigator.R2WebView
import org.readium.r2.navigator.SelectableNavigator
import org.readium.r2.navigator.Selection
import org.readium.r2.navigator.VisualNavigator
import org.readium.r2.navigator.html.HtmlDecorationTemplates
import org.readium.r2.navigator.html.colour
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

/**
 * Preferences become EpubSettings through EpubSettings.of, and loadResource writes those settings
 * as an inline style sheet ahead of </head>: the font size as a percentage, the line height only
 * with publisherStyles off, and the theme colours. Readium instead styles pages with its own CSS
 * and scripts. Moving forward, backward or to a locator changes currentLocator along the positions
 * list only; the WebView is never scrolled to a progression or fragment, where Readium scrolls the
 * page to the locator.
 */
enum class Theme(@ColorInt val backgroundColor: Int, @ColorInt val contentColor: Int) {
    LIGHT(Color.WHITE, Color.BLACK),
    DARK(Color.BLACK, Color.rgb(0xFE, 0xFE, 0xFE)),
    SEPIA(Color.rgb(0xFA, 0xF4, 0xE8), Color.rgb(0x12, 0x12, 0x12)),
}

/**
 * Only four of the preferences that Readium's EpubPreferences carries are kept here.
 */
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

    /** [selectionActionModeCallback] gives the menu shown over selected text; [decorationTemplates] draw decorations. */
    data class Configuration(
        val selectionActionModeCallback: ActionMode.Callback? = null,
        val decorationTemplates: HtmlDecorationTemplates = HtmlDecorationTemplates.defaultTemplates(),
    )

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

    /** Where the navigator is going: current once its page has loaded. */
    private var target = _currentLocator.value

    private val _settings = MutableStateFlow(EpubSettings.of(initialPreferences))
    override val settings: StateFlow<EpubSettings> get() = _settings

    private val inputListeners = mutableListOf<InputListener>()
    /** Replaced whole, as the page's script reads it from another thread. */
    @Volatile private var decorations = mapOf<String, List<Decoration>>()
    @Volatile private var selection: Selection? = null
    private val decorationListeners = mutableListOf<Pair<String, DecorableNavigator.Listener>>()

    private var webView: R2WebView? = null
    private var loadedHref: Url? = null
    /** The resource whose page has loaded in the WebView. */
    private var shownHref: Url? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val restored = savedInstanceState?.let { @Suppress("DEPRECATION") it.getParcelable<Locator>(KEY_LOCATOR) }
        (restored ?: initialLocator)?.let { go(it) }
        _currentLocator.value = target
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putParcelable(KEY_LOCATOR, currentLocator.value)
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val web = object : R2WebView(requireContext()) {
            // The menu over selected text is the app's.
            override fun startActionMode(callback: ActionMode.Callback, type: Int): ActionMode? =
                super.startActionMode(configuration.selectionActionModeCallback ?: callback, type)
        }
        web.settings.javaScriptEnabled = true
        web.addJavascriptInterface(PageBridge(), "readium")
        web.webViewClient = object : WebViewClient() {
            // A link in the book moves the navigator; one to elsewhere goes to the app.
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                val url = request.url.toString()
                if (url.startsWith(BASE_URL)) {
                    Url(url.removePrefix(BASE_URL))?.let { publication.linkWithHref(it.removeFragment()) }?.let { go(it) }
                } else {
                    AbsoluteUrl(url)?.let { listener?.onExternalLinkActivated(it) }
                }
                return true
            }

            override fun onPageFinished(view: WebView, url: String?) {
                if (view !== webView || url != "$BASE_URL$loadedHref") return
                shownHref = loadedHref
                located()
            }
        }
        webView = web
        return FrameLayout(requireContext()).apply { addView(web, FrameLayout.LayoutParams(-1, -1)) }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        loadedHref = null
        shownHref = null
        loadResource()
    }

    override fun onDestroyView() {
        webView = null
        super.onDestroyView()
    }

    /** What the page's script reports, in CSS pixels, on the page's thread (a test calls it as the page would). */
    inner class PageBridge {
        @JavascriptInterface
        fun onTap(x: Float, y: Float) {
            view?.post { inputListeners.toList().any { it.onTap(TapEvent(PointF(x * density, y * density))) } }
        }

        /** [text] is empty once nothing is selected. */
        @JavascriptInterface
        fun onSelection(text: String, left: Float, top: Float, right: Float, bottom: Float) {
            selection = text.takeIf { it.isNotEmpty() }?.let {
                Selection(currentLocator.value.copy(text = Locator.Text(highlight = it)), rect(left, top, right, bottom))
            }
        }

        /** The decorations of the shown resource that have text and a template, with what the template draws, for the page. */
        @JavascriptInterface
        fun decorations(): String = JSONArray(
            decorations.flatMap { (group, list) ->
                list.filter { it.locator.href.removeFragment() == loadedHref && !it.locator.text.highlight.isNullOrEmpty() }
                    .mapNotNull { d ->
                        val template = configuration.decorationTemplates[d.style::class] ?: return@mapNotNull null
                        // The page script anchors each entry on the first match of this highlight
                        // text alone, so a decoration over repeated text always lands on its first
                        // occurrence in the resource. Readium also uses the locator's surrounding
                        // text to anchor a decoration.
                        JSONObject(
                            mapOf(
                                "group" to group, "id" to d.id, "text" to d.locator.text.highlight, "element" to template.element(d),
                                "stylesheet" to template.stylesheet.orEmpty(), "layout" to template.layout.name.lowercase(),
                                "width" to template.width.name.lowercase(),
                            ),
                        )
                    }
            },
        ).toString()

        @JavascriptInterface
        fun onDecorationTapped(group: String, id: String, left: Float, top: Float, right: Float, bottom: Float) {
            view?.post {
                val decoration = decorations[group]?.firstOrNull { it.id == id } ?: return@post
                val event = DecorableNavigator.OnActivatedEvent(decoration, group, rect(left, top, right, bottom), null)
                decorationListeners.filter { it.first == group }.any { it.second.onDecorationActivated(event) }
            }
        }
    }

    private val density get() = resources.displayMetrics.density

    private fun rect(left: Float, top: Float, right: Float, bottom: Float) =
        RectF(left * density, top * density, right * density, bottom * density)

    /** Loads the target's resource into the WebView, with the settings as a style sheet and the page script. */
    private fun loadResource() {
        val web = webView ?: return
        val href = target.href.removeFragment()
        if (href == loadedHref) return
        loadedHref = href
        shownHref = null
        val link = publication.linkWithHref(href) ?: return
        viewLifecycleOwner.lifecycleScope.launch {
            val html = withContext(Dispatchers.IO) {
                (publication.get(link)?.read() as? Try.Success)?.value?.toString(Charsets.UTF_8)
            } ?: return@launch
            if (webView !== web || loadedHref != href) return@launch
            val type = link.mediaType ?: MediaType.XHTML
            val url = "$BASE_URL$href"
            web.loadDataWithBaseURL(url, withStyle(html), type.toString(), "UTF-8", url)
        }
    }

    private fun withStyle(html: String): String {
        val s = settings.value
        val lineHeight = if (s.publisherStyles) "" else "line-height:${s.lineHeight} !important;"
        val css = "<style>html{font-size:${(s.fontSize * 100).toInt()}%;$lineHeight" +
            "background:${colour(s.theme.backgroundColor)};color:${colour(s.theme.contentColor)}}</style>" + PAGE_SCRIPT
        val head = Regex("</head>", RegexOption.IGNORE_CASE).find(html)
        return if (head != null) html.replaceRange(head.range.first, head.range.first, css) else css + html
    }

    private fun moveTo(i: Int, locator: Locator = positions[i]): Boolean {
        index = i
        target = locator
        loadResource()
        if (shownHref == locator.href.removeFragment()) located()
        return true
    }

    /** The target's page has loaded: it is current, with its chapter's title from the table of contents. */
    private fun located() {
        val href = target.href.removeFragment()
        fun title(links: List<Link>): String? =
            links.firstNotNullOfOrNull { if (it.href.removeFragment() == href) it.title else title(it.children) }
        _currentLocator.value = target.copy(title = title(publication.tableOfContents) ?: target.title)
    }

    override fun go(locator: Locator, animated: Boolean): Boolean {
        val href = locator.href.removeFragment()
        // Only positions of the same resource are candidates. The last one whose progression is at
        // or below the one asked for is chosen; for example, with positions at 0.0, 0.4 and 0.8
        // and an asked progression of 0.5, the 0.4 position wins. The target keeps that position's
        // progression rather than the exact one asked for, which Readium would scroll to.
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

    /**
     * Steps one entry of the positions list, which may move into the next resource, rather than
     * one rendered screen as Readium does.
     */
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

    override suspend fun currentSelection(): Selection? = selection

    override fun clearSelection() {
        selection = null
        webView?.evaluateJavascript("window.getSelection().removeAllRanges()", null)
    }

    override suspend fun applyDecorations(decorations: List<Decoration>, group: String) {
        this.decorations += group to decorations
        webView?.evaluateJavascript("readiumDecorate()", null)
    }

    override fun addDecorationListener(group: String, listener: DecorableNavigator.Listener) {
        decorationListeners += group to listener
    }

    override fun removeDecorationListener(listener: DecorableNavigator.Listener) {
        decorationListeners.removeAll { it.second == listener }
    }

    companion object {
        private const val KEY_LOCATOR = "locator"
        private const val JS_TIMEOUT_MS = 2000L
        private const val BASE_URL = "file:///publication/"

        /**
         * Reports selections and taps to [PageBridge]; draws each decoration as its template's
         * element over its text's first match, in a layer the pointer passes through, and takes a
         * tap on an element's innermost part for a tap on the decoration.
         */
        private const val PAGE_SCRIPT = """<script>//<![CDATA[
function readiumDecorate() {
  var old = document.getElementById('readium-decorations');
  if (old) old.remove();
  var layer = document.createElement('div'), css = document.createElement('style'), sheets = [];
  var page = document.documentElement.clientWidth;
  layer.id = 'readium-decorations';
  layer.style.cssText = 'position:absolute;left:0;top:0;pointer-events:none';
  layer.appendChild(css);
  JSON.parse(readium.decorations()).forEach(function(d) {
    var w = document.createTreeWalker(document.body, NodeFilter.SHOW_TEXT), n, i = -1;
    while ((n = w.nextNode()) && (i = n.data.indexOf(d.text)) < 0) {}
    if (!n) return;
    var r = document.createRange();
    r.setStart(n, i); r.setEnd(n, i + d.text.length);
    if (d.stylesheet && sheets.indexOf(d.stylesheet) < 0) sheets.push(d.stylesheet);
    var boxes = d.layout == 'boxes' ? Array.from(r.getClientRects()) : [r.getBoundingClientRect()];
    boxes.forEach(function(b) {
      var t = document.createElement('template');
      t.innerHTML = d.element;
      var e = t.content.firstElementChild, left = d.width == 'page' ? Math.floor(b.left / page) * page : b.left;
      if (!e) return;
      e.style.position = 'absolute';
      e.style.left = (left + scrollX) + 'px'; e.style.top = (b.top + scrollY) + 'px';
      e.style.width = (d.width == 'page' ? page : b.width) + 'px'; e.style.height = b.height + 'px';
      e.dataset.group = d.group; e.dataset.id = d.id;
      layer.appendChild(e);
    });
  });
  css.textContent = sheets.join('\n');
  document.documentElement.appendChild(layer);
}
document.addEventListener('DOMContentLoaded', readiumDecorate);
window.addEventListener('resize', readiumDecorate);
document.addEventListener('selectionchange', function() {
  var s = getSelection(), r = s.isCollapsed ? null : s.getRangeAt(0).getBoundingClientRect();
  if (r) readium.onSelection(s.toString(), r.left, r.top, r.right, r.bottom); else readium.onSelection('', 0, 0, 0, 0);
});
document.addEventListener('click', function(e) {
  if (e.target.closest('a[href]')) return;
  var hit = null;
  document.querySelectorAll('#readium-decorations [data-group]').forEach(function(d) {
    [d].concat(Array.from(d.querySelectorAll('*'))).forEach(function(p) {
      var r = p.getBoundingClientRect();
      if (!p.firstElementChild && e.clientX >= r.left && e.clientX <= r.right && e.clientY >= r.top && e.clientY <= r.bottom) hit = d;
    });
  });
  var r = hit && hit.getBoundingClientRect();
  if (hit) readium.onDecorationTapped(hit.dataset.group, hit.dataset.id, r.left, r.top, r.right, r.bottom);
  else readium.onTap(e.clientX, e.clientY);
});
//]]></script>"""

        /** A factory for restoring the fragment when there is no publication any more (the host closes). */
        fun createDummyFactory(): FragmentFactory = createFragmentFactory {
            EpubNavigatorFragment(
                Publication(Manifest(metadata = Metadata(identifier = "dummy"))), null, EpubPreferences(), null, Configuration(),
            )
        }
    }
}
