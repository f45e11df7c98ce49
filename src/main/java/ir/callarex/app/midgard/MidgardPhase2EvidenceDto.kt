/*
 * Records where a claimed witness came from: its source kind, publication, progression and claim
 * time, all nullable.
 */
package ir.callarex.app.midgard

data class MidgardPhase2EvidenceDto(
    val witness_type: String? = null,
    val witness_code: String? = null,
    val source_kind: String? = null,
    val source_publication_identifier: String? = null,
    val source_progression: Double? = null,
    val claimed_at: String? = null,
)
