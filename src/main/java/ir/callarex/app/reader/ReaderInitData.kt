package ir.callarex.app.reader

import org.readium.r2.shared.publication.Publication

sealed class ReaderInitData {
    abstract val bookId: Long
    abstract val publication: Publication
}
