/*
 * Keeps the guide's on/off switch and per-key first-visit flags in one private preferences file,
 * opened through the application context so every screen reads and listens to the same file.
 * enabled defaults to true. Each seen flag is stored under "seen_" plus its key and defaults to
 * false. Writes use apply.
 */
package ir.callarex.app.guide

import android.content.Context
import android.content.SharedPreferences

/** Lightweight local state for the persistent guide and first-visit prompts. */
object GuidePreferences {
    internal fun prefs(context: Context): SharedPreferences = context.applicationContext
        .getSharedPreferences("ketabestan_guide_v1", Context.MODE_PRIVATE)

    fun enabled(context: Context): Boolean = prefs(context).getBoolean("enabled", true)

    fun setEnabled(context: Context, enabled: Boolean) {
        prefs(context).edit().putBoolean("enabled", enabled).apply()
    }

    internal fun seen(context: Context, key: String): Boolean = prefs(context).getBoolean("seen_$key", false)

    internal fun markSeen(context: Context, key: String) {
        prefs(context).edit().putBoolean("seen_$key", true).apply()
    }
}
