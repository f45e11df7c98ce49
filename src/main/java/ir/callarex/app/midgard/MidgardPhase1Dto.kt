package ir.callarex.app.midgard

/**
 * Phase-one part of [MidgardResponse]; snake_case names match the wire, and every field is
 * optional like the rest of the envelope.
 */
data class MidgardPhase1Dto(
    val state: String? = null,
    val bound_publication_identifier: String? = null,
    val bound_book_title: String? = null,
    val target_progression: Double? = null
)
