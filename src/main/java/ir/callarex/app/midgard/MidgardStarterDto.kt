/*
 * Optional readiness flag plus identifiers, title and source of one book.
 */
package ir.callarex.app.midgard

data class MidgardStarterDto(
    val ready: Boolean? = null,
    val book_id: Long? = null,
    val publication_identifier: String? = null,
    val book_title: String? = null,
    val source: String? = null
)
