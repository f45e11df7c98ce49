/*
 * Bundles what a PDF reader screen needs to start: the book id, publication, optional start
 * location and TTS data are passed up to VisualReaderInitData, while a Pdfium preferences manager
 * and the PDF navigator factory are kept as public properties.
 */
package ir.callarex.app.reader

import ir.callarex.app.reader.preferences.PreferencesManager
import org.readium.adapter.pdfium.navigator.PdfiumPreferences
import org.readium.adapter.pdfium.navigator.PdfiumPreferencesEditor
import org.readium.adapter.pdfium.navigator.PdfiumSettings
import org.readium.r2.navigator.pdf.PdfNavigatorFactory
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.publication.Publication

class PdfReaderInitData(
    bookId: Long,
    publication: Publication,
    initialLocation: Locator?,
    val preferencesManager: PreferencesManager<PdfiumPreferences>,
    val navigatorFactory:
        PdfNavigatorFactory<PdfiumSettings, PdfiumPreferences, PdfiumPreferencesEditor>,
    ttsInitData: TtsInitData?
) : VisualReaderInitData(bookId, publication, initialLocation, ttsInitData)
