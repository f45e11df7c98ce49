/*
 * One saved position in a book, with its row id and creation time.
 */
package ir.callarex.app.data.model

import org.readium.r2.shared.publication.Locator

data class Bookmark(
    val id: Long,
    val creation: Long,
    val bookId: Long,
    val locator: Locator
)
