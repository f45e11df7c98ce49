/*
 * Holds one competition snapshot, with every field nullable and null by default, so the type can
 * be built with any subset of values. It nests lists of stage and score entries and single mission
 * and ending objects, each of which may also be null.
 */
package ir.callarex.app.midgard

data class MidgardCompetitionDto(
    val installed: Boolean? = null,
    val campaign_code: String? = null,
    val title: String? = null,
    val story_hook: String? = null,
    val status: String? = null,
    val active_stage_code: String? = null,
    val world_percent: Int? = null,
    val campaign_complete: Boolean? = null,
    val darkness_status: String? = null,
    val fairness_note: String? = null,
    val stages: List<MidgardCompetitionStageDto>? = null,
    val scoreboard: List<MidgardCompetitionScoreDto>? = null,
    val my_mission: MidgardCompetitionMissionDto? = null,
    val my_artifact_count: Int? = null,
    val ending: MidgardCompetitionEndingDto? = null,
)
