/*
 * One team objective: code, texts, progress against a target, unit and status, all optional.
 */
package ir.callarex.app.midgard

data class MidgardTeamObjectiveDto(
    val objective_code: String? = null,
    val title: String? = null,
    val description: String? = null,
    val progress_value: Int? = null,
    val target_value: Int? = null,
    val unit_label: String? = null,
    val status: String? = null
)
