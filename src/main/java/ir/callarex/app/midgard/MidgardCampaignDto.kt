/*
 * Carries one campaign's codes, text, status and global progress figures; every field is nullable
 * and defaults to null.
 */
package ir.callarex.app.midgard

data class MidgardCampaignDto(
    val campaign_code: String? = null,
    val season_code: String? = null,
    val title: String? = null,
    val story_hook: String? = null,
    val status: String? = null,
    val global_progress: Int? = null,
    val global_target: Int? = null,
    val global_percent: Int? = null,
    val ready_for_convergence: Boolean? = null
)
