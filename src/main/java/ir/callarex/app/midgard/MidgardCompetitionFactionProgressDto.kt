/*
 * Holds one faction's competition progress as plain values; every property is nullable and
 * defaults to null, so any field left unset stays null.
 */
package ir.callarex.app.midgard

data class MidgardCompetitionFactionProgressDto(
    val code: String? = null,
    val title: String? = null,
    val joinable: Boolean? = null,
    val locked: Boolean? = null,
    val progress: Int? = null,
    val target: Int? = null,
    val percent: Int? = null,
    val participant_count: Int? = null,
    val lane_a: Int? = null,
    val lane_b: Int? = null,
    val lane_c: Int? = null,
    val lane_minimum: Int? = null,
    val complete: Boolean? = null,
    val own: Boolean? = null,
)
