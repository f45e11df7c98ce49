// Stands in for Readium's pdfium adapter (a PDF renderer), for local runs and tests: pages are
// drawn with the platform's PdfRenderer where the host has one, into the layout the app's
// committed R names (readium_pspdfkit_fragment); a blank page otherwise.
package org.readium.adapter.pdfium.navigator

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import java.io.File
import kotlinx.coroutines.runBlocking
import org.readium.r2.navigator.pdf.PdfDocumentView
import org.readium.r2.navigator.pdf.PdfEngineProvider
import org.readium.r2.navigator.preferences.Configurable
import org.readium.r2.navigator.preferences.EnumPreference
import org.readium.r2.navigator.preferences.PreferencesEditor
import org.readium.r2.navigator.preferences.SimplePreference
import org.readium.r2.navigator.preferences.withSupportedValues
import org.readium.r2.shared.publication.Link
import org.readium.r2.shared.publication.Publication
import org.readium.r2.shared.util.Try

/** How a page fits the screen. */
enum class Fit { WIDTH, CONTAIN }

data class PdfiumSettings(val fit: Fit = Fit.CONTAIN) : Configurable.Settings

data class PdfiumPreferences(val fit: Fit? = null) : Configurable.Preferences<PdfiumPreferences> {
    override fun plus(other: PdfiumPreferences) = PdfiumPreferences(other.fit ?: fit)
}

class PdfiumPreferencesEditor(initialPreferences: PdfiumPreferences) : PreferencesEditor<PdfiumPreferences> {
    override var preferences: PdfiumPreferences = initialPreferences
        private set

    val fit: EnumPreference<Fit> = SimplePreference({ preferences.fit }, { preferences = preferences.copy(fit = it) }, { Fit.CONTAIN })
        .withSupportedValues(Fit.entries)

    override fun clear() {
        preferences = PdfiumPreferences()
    }
}

class PdfiumEngineProvider : PdfEngineProvider<PdfiumSettings, PdfiumPreferences, PdfiumPreferencesEditor> {
    override fun computeSettings(preferences: PdfiumPreferences) = PdfiumSettings(preferences.fit ?: Fit.CONTAIN)

    override fun createPreferenceEditor(publication: Publication, initialPreferences: PdfiumPreferences) =
        PdfiumPreferencesEditor(initialPreferences)

    override fun createEmptyPreferences() = PdfiumPreferences()

    override fun createDocumentView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        publication: Publication,
        link: Link,
    ): PdfDocumentView<PdfiumSettings> {
        val root = inflater.inflate(R.layout.readium_pspdfkit_fragment, container, false)
        val page = ImageView(inflater.context).apply { setBackgroundColor(Color.WHITE) }
        root.findViewById<ViewGroup>(R.id.readium_pspdfkit_container)!!.addView(page, FrameLayout.LayoutParams(-1, -1))
        // PdfRenderer reads from a file descriptor, so the (possibly decrypted) PDF goes to the cache.
        val file: File? = runCatching {
            val bytes = runBlocking { (publication.get(link)?.read() as Try.Success).value }
            File.createTempFile("pdf", ".pdf", inflater.context.cacheDir).apply { writeBytes(bytes); deleteOnExit() }
        }.getOrNull()
        return object : PdfDocumentView<PdfiumSettings> {
            override val view: View = root

            override fun showPage(index: Int, settings: PdfiumSettings) {
                // In this stub WIDTH maps to FIT_START, which still scales the whole page to fit
                // inside the view and pins it top-left, unlike Readium's pdfium navigator, where
                // WIDTH makes the page fill the view's width.
                page.scaleType = if (settings.fit == Fit.WIDTH) ImageView.ScaleType.FIT_START else ImageView.ScaleType.FIT_CENTER
                val bitmap = try {
                    file?.let { render(it, index) }
                } catch (_: Throwable) {
                    null // no renderer on this host: the page stays blank
                }
                page.setImageBitmap(bitmap)
            }
        }
    }

    /**
     * Each call reopens the file and draws one page at its size in PDF points, with no zoom or
     * scrolling between pages, unlike Readium's pdfium navigator, which keeps the document open in
     * a scrolling, zoomable view.
     */
    private fun render(file: File, index: Int): Bitmap? =
        PdfRenderer(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)).use { renderer ->
            if (index !in 0 until renderer.pageCount) return null
            renderer.openPage(index).use { p ->
                Bitmap.createBitmap(p.width.coerceAtLeast(1), p.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888).also {
                    it.eraseColor(Color.WHITE)
                    p.render(it, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                }
            }
        }
}
