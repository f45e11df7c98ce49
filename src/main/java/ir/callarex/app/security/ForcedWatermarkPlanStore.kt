/*
 * Keeps watermark plans as JSON strings in private shared preferences, keyed by trimmed book id,
 * and rebuilds ForcedWatermarkPlan objects from them. saveAliases writes one encoded plan under
 * every given id, so all aliases of a book share that plan, and load parses an entry back.
 */
package ir.callarex.app.security

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

class ForcedWatermarkPlanStore(context: Context) {
    private val preferences = context.applicationContext.getSharedPreferences(
        "forced_watermark_plans_v1",
        Context.MODE_PRIVATE
    )

    fun saveAliases(bookIds: Collection<String>, label: String, targets: JSONArray) {
        val encoded = JSONObject()
            .put("label", label)
            .put("targets", targets)
            .toString()
        val editor = preferences.edit()
        bookIds.asSequence()
            .map(String::trim)
            .filter(String::isNotBlank)
            .distinct()
            .forEach { editor.putString(key(it), encoded) }
        // All ids go into one edit, and apply writes them to disk asynchronously.
        editor.apply()
    }

    fun load(bookId: String): ForcedWatermarkPlan? {
        val encoded = preferences.getString(key(bookId), null) ?: return null
        // Any parse failure, such as a target missing href or type, makes the whole plan null
        // instead of skipping that target.
        return runCatching {
            val root = JSONObject(encoded)
            val jsonTargets = root.getJSONArray("targets")
            buildList {
                for (index in 0 until jsonTargets.length()) {
                    val target = jsonTargets.getJSONObject(index)
                    // Missing progressions default to 0.0. Opacity defaults to 12 and is clamped
                    // to 4..30, so 50 becomes 30.
                    add(
                        ForcedWatermarkTarget(
                            href = target.getString("href"),
                            progression = target.optDouble("progression", 0.0),
                            totalProgression = target.optDouble("total_progression", 0.0),
                            type = target.getString("type"),
                            opacityPercent = target.optInt("opacity_percent", 12).coerceIn(4, 30)
                        )
                    )
                }
            }.let { ForcedWatermarkPlan(root.optString("label", "نسخه اختصاصی"), it) }
        }.getOrNull()
    }

    private fun key(bookId: String) = "book:${bookId.trim()}"
}
