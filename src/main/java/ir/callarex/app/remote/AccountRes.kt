/*
 * Account response data: only success is required, and every other field is nullable with a null
 * default, so callers must handle absent values.
 */
package ir.callarex.app.remote

data class AccountRes(
    val success: Boolean,
    val message: String? = null,
    val phone: String? = null,
    val name: String? = null,
    val email: String? = null,
    val email_verified: Boolean? = null,
    val profile_type: String? = null,
    val device_name: String? = null,
    val session_token: String? = null,
    val ready: Boolean? = null
)
