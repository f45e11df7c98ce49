/*
 * Records which faction, by code and title, a member belongs to and when they joined.
 */
package ir.callarex.app.midgard

data class MidgardFactionMembershipDto(
    val code: String? = null,
    val title: String? = null,
    val joined_at: String? = null
)
