/*
 * One rank step: title, XP threshold and current/unlocked flags, all optional.
 */
package ir.callarex.app.midgard

data class MidgardRankNodeDto(
    val index: Int? = null,
    val title: String? = null,
    val minimum_xp: Int? = null,
    val current: Boolean? = null,
    val unlocked: Boolean? = null,
)
