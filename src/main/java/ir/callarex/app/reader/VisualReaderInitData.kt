package ir.callarex.app.reader

import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.publication.Publication

/**
 * Data needed to open a publication in a visual reader.
 */
sealed class VisualReaderInitData(
    override val bookId: Long,
    override val publication: Publication,
    val initialLocation: Locator?,
    val ttsInitData: TtsInitData?
) : ReaderInitData()
