/*
 * Describes one claimed fragment, with its code, type, title and text, and the book and reading
 * position it came from.
 */
package ir.callarex.app.midgard

/**
 * claimed_at stays a raw string and is never parsed here.
 */
data class MidgardFragmentDto(
    val fragment_code: String? = null,
    val fragment_type: String? = null,
    val title: String? = null,
    val fragment_text: String? = null,
    val source_publication_identifier: String? = null,
    val source_book_title: String? = null,
    val source_progression: Double? = null,
    val claimed_at: String? = null
)
