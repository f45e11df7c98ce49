/*
 * Describes a competition mission with its stage, text, action and choice options; every property
 * is nullable and defaults to null.
 */
package ir.callarex.app.midgard

data class MidgardCompetitionMissionDto(
    val stage_code: String? = null,
    val stage_title: String? = null,
    val mission_title: String? = null,
    val mission_body: String? = null,
    val action_type: String? = null,
    val requires_reading: Boolean? = null,
    val can_act: Boolean? = null,
    val already_contributed: Boolean? = null,
    val choice_code: String? = null,
    val options: List<MidgardCompetitionChoiceDto>? = null,
    val action_label: String? = null,
    val reveal_line: String? = null,
)
