/*
 * Describes one competition stage as a plain value holder, with its progress per faction nested as
 * a list of faction progress entries.
 */
package ir.callarex.app.midgard

/**
 * Every property is nullable and defaults to null, so a stage can be built with any subset of
 * fields.
 */
data class MidgardCompetitionStageDto(
    val stage_code: String? = null,
    val stage_order: Int? = null,
    val title: String? = null,
    val eyebrow: String? = null,
    val story_text: String? = null,
    val completion_text: String? = null,
    val action_type: String? = null,
    val state: String? = null,
    val percent: Int? = null,
    val target_per_faction: Int? = null,
    val lane_minimum: Int? = null,
    val reward_xp: Int? = null,
    val reward_points: Int? = null,
    val factions: List<MidgardCompetitionFactionProgressDto>? = null
)
