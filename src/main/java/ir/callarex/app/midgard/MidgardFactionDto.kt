/*
 * Carries one faction's title, lore, member count, team-goal progress against its target, artifact
 * wording and task texts as a plain value holder.
 */
package ir.callarex.app.midgard

/**
 * Every property defaults to null, so the no-argument constructor works and callers must
 * null-check each value, goal numbers included.
 */
data class MidgardFactionDto(
    val code: String? = null,
    val title: String? = null,
    val joinable: Boolean? = null,
    val lore_short: String? = null,
    val visual_key: String? = null,
    val member_count: Int? = null,
    val team_goal_title: String? = null,
    val team_goal_progress: Int? = null,
    val team_goal_target: Int? = null,
    val team_goal_unit: String? = null,
    val artifact_type_code: String? = null,
    val artifact_singular: String? = null,
    val artifact_plural: String? = null,
    val personal_task: String? = null,
    val assembly_title: String? = null,
    val assembly_description: String? = null,
    val convergence_role: String? = null
)
