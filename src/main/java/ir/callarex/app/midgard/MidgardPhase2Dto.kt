/*
 * Holds one phase-two snapshot in which every field is nullable and defaults to null, so an
 * instance can be built with any subset of values.
 */
package ir.callarex.app.midgard

/**
 * The state field is plain text, and MidgardPhase2State.from maps such text to a step, returning
 * P2_AVAILABLE when nothing matches; the witness, evidence, matrix and book fields nest further
 * DTOs.
 */
data class MidgardPhase2Dto(
    val enabled: Boolean? = null,
    val state: String? = null,
    val witness_type: String? = null,
    val witness_code: String? = null,
    val witness: MidgardPhase2WitnessDto? = null,
    val bound_publication_identifier: String? = null,
    val bound_book_title: String? = null,
    val target_progression: Double? = null,
    val claim_token: String? = null,
    val evidence: MidgardPhase2EvidenceDto? = null,
    val team_matrix: MidgardWitnessMatrixDto? = null,
    val royal_book: MidgardStarterDto? = null,
    val opened_at: String? = null,
    val assigned_at: String? = null,
    val witness_claimed_at: String? = null,
    val milestone_seen_at: String? = null,
    val completed_witness_types: List<String>? = null,
    val can_request_next_witness: Boolean? = null,
)
