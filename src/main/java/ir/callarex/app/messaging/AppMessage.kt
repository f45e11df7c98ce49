/*
 * Holds one message decoded from a JSON object: its text, category, priority, delivery channels,
 * placement, optional image and action, and dismiss and auto-hide settings. The companion's
 * fromJson builds it, falling back to defaults for absent keys.
 */
package ir.callarex.app.messaging

import org.json.JSONObject

data class AppMessage(
    val id: Long,
    val occurrenceKey: String,
    val title: String,
    val body: String,
    val category: String,
    val priority: String,
    val inApp: Boolean,
    val system: Boolean,
    val placement: String,
    val imageUrl: String?,
    val actionType: String,
    val actionValue: String?,
    val actionLabel: String?,
    val dismissible: Boolean,
    val autoHideSeconds: Int,
) {
    companion object {
        /**
         * Never throws for absent keys: id and autoHideSeconds become 0, dismissible becomes true,
         * and the string fields take the fallback text given in each call.
         */
        fun fromJson(json: JSONObject): AppMessage {
            // A missing or non-object "channels" value becomes an empty object, so inApp and
            // system both default to false.
            val channels = json.optJSONObject("channels") ?: JSONObject()
            // For imageUrl, actionValue and actionLabel, an absent key, an explicit JSON null and
            // blank text all give null; for example, "action_label": "  " yields null.
            return AppMessage(
                id = json.optLong("id"),
                occurrenceKey = json.optString("occurrence_key", "once"),
                title = json.optString("title"),
                body = json.optString("body"),
                category = json.optString("category", "announcement"),
                priority = json.optString("priority", "normal"),
                inApp = channels.optBoolean("in_app"),
                system = channels.optBoolean("system"),
                placement = json.optString("placement", "top"),
                imageUrl = if (json.isNull("image_url")) null else json.optString("image_url").ifBlank { null },
                actionType = json.optString("action_type", "none"),
                actionValue = if (json.isNull("action_value")) null else json.optString("action_value").ifBlank { null },
                actionLabel = if (json.isNull("action_label")) null else json.optString("action_label").ifBlank { null },
                dismissible = json.optBoolean("dismissible", true),
                autoHideSeconds = json.optInt("auto_hide_seconds", 0),
            )
        }
    }
}
