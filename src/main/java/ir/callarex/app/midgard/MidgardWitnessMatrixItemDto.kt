/*
 * Holds one item of a witness matrix; every field is nullable and defaults to null.
 */
package ir.callarex.app.midgard

data class MidgardWitnessMatrixItemDto(
    val code: String? = null,
    val title: String? = null,
    val visual_key: String? = null,
    val count: Int? = null,
    val target: Int? = null,
    val complete: Boolean? = null,
)
