/*
 * Keeps the signed-in phone number and session token in a private SharedPreferences file. Because
 * the preferences field is lateinit, init must run before any property is read or written, or the
 * access throws. Logging out wipes the whole file and then tells the messaging runtime that the
 * account changed.
 */
package ir.callarex.app.utils

import android.content.Context
import android.content.SharedPreferences
import ir.callarex.app.messaging.MessagingRuntime

/**
 * Persists the signed-in mobile number and opaque session token.
 */
object SessionManager {

    private const val PREF_NAME = "user_session"
    private const val KEY_PHONE = "phone"
    private const val KEY_SESSION_TOKEN = "session_token"

    private lateinit var prefs: SharedPreferences

    fun init(context: Context) {
        prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
    }

    var currentPhone: String?
        get() = prefs.getString(KEY_PHONE, null)
        set(value) {
            // Assigning null goes through putString, which removes the key.
            prefs.edit().putString(KEY_PHONE, value).apply()
        }

    var currentToken: String?
        get() = prefs.getString(KEY_SESSION_TOKEN, null)
        set(value) {
            prefs.edit().putString(KEY_SESSION_TOKEN, value).apply()
        }

    fun logout() {
        prefs.edit().clear().apply()
        MessagingRuntime.accountChanged()
    }

    /**
     * Only the phone decides this, so a stored token without a phone still counts as logged out.
     */
    val isLoggedIn: Boolean
        get() = currentPhone != null
}
