/*
 * Profile reply; names may come at top level or inside user, and access may be null.
 */
package ir.callarex.app.remote

data class ProfileRes(
    val success: Boolean,
    val message: String? = null,
    val name: String? = null,
    val display_name: String? = null,
    val profile_type: String? = null,
    val user: ProfileUser? = null,
    val access: ProfileAccess? = null
)
