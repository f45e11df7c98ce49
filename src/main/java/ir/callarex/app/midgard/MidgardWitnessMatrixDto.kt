/*
 * Per-type threshold, matrix items and milestone flag, each field nullable.
 */
package ir.callarex.app.midgard

data class MidgardWitnessMatrixDto(
    val threshold_per_type: Int? = null,
    val items: List<MidgardWitnessMatrixItemDto>? = null,
    val milestone_reached: Boolean? = null
)
