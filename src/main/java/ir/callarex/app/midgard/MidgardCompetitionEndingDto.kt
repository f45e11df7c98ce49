/*
 * Holds a competition's ending text and winner details, with every field nullable and null unless
 * given.
 */
package ir.callarex.app.midgard

data class MidgardCompetitionEndingDto(
    val title: String? = null,
    val body: String? = null,
    val next_gate: String? = null,
    val winner_code: String? = null,
    val winner_title: String? = null,
    val winner_reason: String? = null,
)
