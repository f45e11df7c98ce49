/*
 * Gson-decoded reply from bind and unbind: a success flag plus an optional message.
 */
package ir.callarex.app.remote

data class BaseRes(val success: Boolean, val message: String? = null)
