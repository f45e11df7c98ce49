/*
 * Carries one entry's score and rank as nullable values; finished_at stays an unparsed String.
 */
package ir.callarex.app.midgard

data class MidgardCompetitionScoreDto(
    val code: String? = null,
    val title: String? = null,
    val score: Int? = null,
    val rank: Int? = null,
    val finished_at: String? = null,
    val joinable: Boolean? = null,
    val locked: Boolean? = null,
    val own: Boolean? = null,
)
