/*
 * Device-check reply decoded by Gson; field names must match the JSON keys.
 */
package ir.callarex.app.remote

data class CheckRes(
    val success: Boolean,
    val allowed: Boolean,
    val bound_device_id: String?,
    val status: String? = null,
    val message: String? = null
)
