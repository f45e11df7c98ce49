/*
 * Holds one app update offer parsed from JSON with defaults for missing keys, and derives from its
 * two policy strings whether installing is forced or deadline-bound.
 */
package ir.callarex.app.messaging

import org.json.JSONObject

data class AppUpdate(
    val id: Long,
    val versionCode: Long,
    val versionName: String,
    val title: String,
    val changelog: String,
    val apkUrl: String,
    val apkSha256: String?,
    /** Effective policy for this device. */
    val policy: String,
    val configuredPolicy: String,
    val graceDeadline: String?,
    val remindIntervalHours: Int,
) {
    val isForced: Boolean get() = policy == "forced"
    /**
     * Deadline applies only while the effective policy is not forced, so both flags are never true
     * together.
     */
    val isDeadline: Boolean get() = configuredPolicy == "deadline" && !isForced

    companion object {
        fun fromJson(json: JSONObject): AppUpdate = AppUpdate(
            id = json.optLong("id"),
            versionCode = json.optLong("version_code"),
            versionName = json.optString("version_name"),
            title = json.optString("title"),
            changelog = json.optString("changelog"),
            apkUrl = json.optString("apk_url"),
            apkSha256 = json.optString("apk_sha256").takeIf { it.length == 64 },
            policy = json.optString("policy", "optional"),
            configuredPolicy = json.optString("configured_policy", "optional"),
            graceDeadline = json.optString("grace_deadline").takeIf { it.isNotBlank() },
            remindIntervalHours = json.optInt("remind_interval_hours", 24).coerceAtLeast(1),
        )
    }
}
