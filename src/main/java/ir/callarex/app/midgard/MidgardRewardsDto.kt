/*
 * Plain holder for optional reward values; each field defaults to null when absent.
 */
package ir.callarex.app.midgard

data class MidgardRewardsDto(
    val xp: Int? = null,
    val points: Int? = null,
    val badge: String? = null
)
