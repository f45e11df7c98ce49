package ir.callarex.app.reader

import ir.callarex.app.reader.preferences.PreferencesManager
import org.readium.r2.navigator.epub.EpubNavigatorFactory
import org.readium.r2.navigator.epub.EpubPreferences
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.publication.Publication

/** An EPUB with its saved reading preferences and the factory of its navigator. */
class EpubReaderInitData(
    bookId: Long,
    publication: Publication,
    initialLocation: Locator?,
    val preferencesManager: PreferencesManager<EpubPreferences>,
    val navigatorFactory: EpubNavigatorFactory,
    ttsInitData: TtsInitData?,
) : VisualReaderInitData(bookId, publication, initialLocation, ttsInitData)
