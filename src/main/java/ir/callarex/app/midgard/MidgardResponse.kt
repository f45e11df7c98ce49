package ir.callarex.app.midgard

/**
 * Shared response envelope for Midgard calls. Every field is optional, so callers read only the
 * parts they need.
 */
data class MidgardResponse(
    val success: Boolean = false,
    val message: String? = null,
    // Wire-contract version.
    val api_version: String? = null,
    val setup_required: Boolean? = null,
    val enabled: Boolean? = null,
    val player: MidgardPlayerDto? = null,
    val phase1: MidgardPhase1Dto? = null,
    val fragment: MidgardFragmentDto? = null,
    val claim_token: String? = null,
    val rewards: MidgardRewardsDto? = null,
    val starter: MidgardStarterDto? = null,
    val factions: List<MidgardFactionDto>? = null,
    val faction: MidgardFactionMembershipDto? = null,
    val entry: MidgardEntryDto? = null,
    val campaign: MidgardCampaignDto? = null,
    val competition: MidgardCompetitionDto? = null,
    val my_artifacts: List<MidgardArtifactDto>? = null,
    val claimed_artifact: MidgardArtifactDto? = null,
    val team_objective: MidgardTeamObjectiveDto? = null,
    val phase2_available: Boolean? = null,
    val phase2: MidgardPhase2Dto? = null,
    val fragment_lore_status: String? = null,
    val starter_content_pending: Boolean? = null,
    val starter_book_mismatch: Boolean? = null,
    val already_claimed: Boolean? = null,
    val already_joined: Boolean? = null,
    val faction_locked: Boolean? = null,
    val faction_gate_required: Boolean? = null,
    val book_mismatch: Boolean? = null,
    val bound_publication_identifier: String? = null,
    val bound_book_title: String? = null
)
