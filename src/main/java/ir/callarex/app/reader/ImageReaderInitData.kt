/*
 * Carries the book id, publication, optional start location and optional TTS data for an image
 * reader, passing each of them unchanged to VisualReaderInitData.
 */
package ir.callarex.app.reader

import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.publication.Publication

class ImageReaderInitData(
    bookId: Long,
    publication: Publication,
    initialLocation: Locator?,
    ttsInitData: TtsInitData?,
) : VisualReaderInitData(
        bookId = bookId,
        publication = publication,
        initialLocation = initialLocation,
        ttsInitData = ttsInitData,
    )
