/*
 * Holds one watermark placement point and its style from a stored plan.
 */
package ir.callarex.app.security

data class ForcedWatermarkTarget(
    val href: String,
    val progression: Double,
    val totalProgression: Double,
    val type: String,
    val opacityPercent: Int
)
