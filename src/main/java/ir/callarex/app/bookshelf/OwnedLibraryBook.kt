/*
 * Immutable record for a purchased library book, with its aliases, metadata and availability.
 */
package ir.callarex.app.bookshelf

data class OwnedLibraryBook(
    val id: Long,
    val reference: String,
    val aliases: List<String>,
    val title: String,
    val author: String,
    val cover: String,
    val format: String,
    val available: Boolean,
)
