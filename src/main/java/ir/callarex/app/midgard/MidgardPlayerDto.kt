/*
 * Holds player fields as nullable properties, each defaulting to null when absent.
 */
package ir.callarex.app.midgard

data class MidgardPlayerDto(
    val user_id: Long? = null,
    val codename: String? = null,
    val current_phase: Int? = null,
    val current_state: String? = null,
    val prophecy_fragment_count: Int? = null,
)
