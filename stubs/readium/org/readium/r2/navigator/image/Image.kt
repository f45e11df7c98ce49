// Stands in for Readium's navigator (a renderer), for local runs and tests: the image (comic)
// navigator, one reading-order image at a time in the committed CBZ page layout.
package org.readium.r2.navigator.image

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.graphics.PointF
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentFactory
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.readium.r2.navigator.OverflowableNavigator
import org.readium.r2.navigator.VisualNavigator
import org.readium.r2.navigator.databinding.ReadiumNavigatorViewpagerFragmentCbzBinding
import org.readium.r2.navigator.input.InputListener
import org.readium.r2.navigator.input.TapEvent
import org.readium.r2.navigator.util.createFragmentFactory
import org.readium.r2.shared.publication.Link
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.publication.Manifest
import org.readium.r2.shared.publication.Metadata
import org.readium.r2.shared.publication.Publication
import org.readium.r2.shared.util.Try
import org.readium.r2.shared.util.Url
import org.readium.r2.shared.util.mediatype.MediaType

/**
 * Shows one reading-order image at a time and changes page only through go, goForward and
 * goBackward (the edge taps of DirectionalNavigationAdapter call the latter two), unlike Readium's
 * image navigator, which lays the pages out in a view pager the user can swipe.
 */
class ImageNavigatorFragment internal constructor(
    private val publication: Publication,
    private val initialLocator: Locator?,
    private val listener: Listener?,
) : Fragment(), OverflowableNavigator {

    interface Listener : VisualNavigator.Listener

    private val pages: List<Link> get() = publication.readingOrder
    private var index = 0
    private var binding: ReadiumNavigatorViewpagerFragmentCbzBinding? = null
    private val inputListeners = mutableListOf<InputListener>()

    private val _currentLocator = MutableStateFlow(locatorAt(0))
    override val currentLocator: StateFlow<Locator> get() = _currentLocator

    private fun locatorAt(i: Int): Locator {
        val link = pages.getOrNull(i) ?: return Locator(Url("")!!, MediaType.BINARY)
        return Locator(
            href = link.href,
            mediaType = link.mediaType ?: MediaType.BINARY,
            title = link.title,
            locations = Locator.Locations(progression = 0.0, position = i + 1, totalProgression = i.toDouble() / pages.size),
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val restored = savedInstanceState?.let { @Suppress("DEPRECATION") it.getParcelable<Locator>(KEY_LOCATOR) }
        (restored ?: initialLocator)?.let { go(it) }
        // The reader screen asks for its fit mode (saved in its preferences) or a zoom reset.
        childFragmentManager.setFragmentResultListener(DISPLAY_REQUEST_KEY, this) { _, result ->
            when (result.getString("command")) {
                "apply_mode", "reset_zoom" -> applyFitMode()
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putParcelable(KEY_LOCATOR, currentLocator.value)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val b = ReadiumNavigatorViewpagerFragmentCbzBinding.inflate(inflater, container, false)
        binding = b
        var down: PointF? = null
        b.imageView.setOnTouchListener { _, e ->
            when (e.actionMasked) {
                MotionEvent.ACTION_DOWN -> down = PointF(e.x, e.y)
                MotionEvent.ACTION_UP -> if (down != null) {
                    val point = PointF(e.x, e.y)
                    return@setOnTouchListener inputListeners.toList().any { it.onTap(TapEvent(point)) }
                }
            }
            true
        }
        b.imageView.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ -> applyFitMode() }
        return b.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        showPage()
    }

    override fun onDestroyView() {
        binding = null
        super.onDestroyView()
    }

    private fun showPage() {
        val image = binding?.imageView ?: return
        val link = pages.getOrNull(index) ?: return
        val shown = index
        viewLifecycleOwner.lifecycleScope.launch {
            val bitmap = withContext(Dispatchers.IO) {
                (publication.get(link)?.read() as? Try.Success)?.value?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
            }
            if (binding?.imageView !== image || index != shown) return@launch
            image.setImageBitmap(bitmap)
            applyFitMode()
        }
    }

    /** Shows the page as the saved fit mode says; also undoes any zoom. */
    private fun applyFitMode() {
        val image = binding?.imageView ?: return
        // The fit mode comes from this app's own shared preferences and from the display request
        // handled in onCreate; Readium's image navigator reads no such preference.
        val mode = requireContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).getString("fit_mode", "auto")
        val d = image.drawable
        val w = image.width.toFloat()
        val h = image.height.toFloat()
        if ((mode == "fit_width" || mode == "fit_height") && d != null && d.intrinsicWidth > 0 && w > 0 && h > 0) {
            val scale = if (mode == "fit_width") w / d.intrinsicWidth else h / d.intrinsicHeight
            image.scaleType = ImageView.ScaleType.MATRIX
            image.imageMatrix = Matrix().apply {
                setScale(scale, scale)
                postTranslate((w - d.intrinsicWidth * scale).coerceAtLeast(0f) / 2, (h - d.intrinsicHeight * scale).coerceAtLeast(0f) / 2)
            }
            return
        }
        image.scaleType = when (mode) {
            "original" -> ImageView.ScaleType.CENTER
            "fill" -> ImageView.ScaleType.CENTER_CROP
            else -> ImageView.ScaleType.FIT_CENTER
        }
    }

    private fun moveTo(i: Int): Boolean {
        index = i
        _currentLocator.value = locatorAt(i)
        showPage()
        return true
    }

    override fun go(locator: Locator, animated: Boolean): Boolean {
        val i = pages.indexOfFirst { it.href == locator.href.removeFragment() }
        return i >= 0 && moveTo(i)
    }

    override fun go(link: Link, animated: Boolean): Boolean =
        publication.locatorFromLink(link)?.let { go(it, animated) } ?: false

    override fun goForward(animated: Boolean): Boolean = index < pages.lastIndex && moveTo(index + 1)

    override fun goBackward(animated: Boolean): Boolean = index > 0 && moveTo(index - 1)

    override fun addInputListener(listener: InputListener) {
        inputListeners += listener
    }

    override fun removeInputListener(listener: InputListener) {
        inputListeners -= listener
    }

    companion object {
        private const val KEY_LOCATOR = "locator"
        private const val DISPLAY_REQUEST_KEY = "ketabestan_comic_display_request"
        private const val PREFERENCES_NAME = "ketabestan_comic_reader"

        fun createFactory(publication: Publication, initialLocator: Locator? = null, listener: Listener? = null): FragmentFactory =
            createFragmentFactory { ImageNavigatorFragment(publication, initialLocator, listener) }

        /** A factory for restoring the fragment when there is no publication any more (the host closes). */
        fun createDummyFactory(): FragmentFactory =
            createFactory(Publication(Manifest(metadata = Metadata(identifier = "dummy"))))
    }
}
