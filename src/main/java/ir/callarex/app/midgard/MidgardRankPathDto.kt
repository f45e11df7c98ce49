/*
 * Rank ladder data: XP, current index and title, and ordered nodes.
 */
package ir.callarex.app.midgard

data class MidgardRankPathDto(
    val xp: Int? = null,
    val current_index: Int? = null,
    val current_title: String? = null,
    val items: List<MidgardRankNodeDto>? = null,
)
