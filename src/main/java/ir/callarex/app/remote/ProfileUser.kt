/*
 * Nested user block of ProfileRes; all fields default to null.
 */
package ir.callarex.app.remote

data class ProfileUser(
    val name: String? = null,
    val display_name: String? = null,
    val profile_type: String? = null
)
