package ir.callarex.app.reader

import org.readium.r2.shared.publication.Publication

sealed class ReaderInitData {
    abstract val bookId: Long
    abstract val publication: Publication
}

/** An audiobook; the player is set up by the audio reader screen. */
class MediaReaderInitData(
    override val bookId: Long,
    override val publication: Publication,
) : ReaderInitData()

/** A publication this build has no navigator for yet; the reader shows nothing for it. */
class DummyReaderInitData(
    override val bookId: Long,
    override val publication: Publication,
) : ReaderInitData()
