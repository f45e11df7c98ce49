/*
 * Holds a watermark's label, its floating and background flags, and its opacity percentage.
 */
package ir.callarex.app.security

data class ForcedWatermarkMatch(
    val label: String,
    val floating: Boolean,
    val background: Boolean,
    val opacityPercent: Int
)
