/*
 * Turns a book's stored progression JSON into a reading fraction clamped to 0–1, then derives a
 * whole percent and started and finished flags from that percent.
 */
package ir.callarex.app.bookshelf

import ir.callarex.app.data.model.Book
import org.json.JSONObject
import kotlin.math.roundToInt

data class BookReadingState(
    val fraction: Double,
) {
    /**
     * Rounds before clamping, so 0.984 gives 98 and counts as finished, while 0.974 gives 97 and
     * does not.
     */
    val percent: Int = (fraction * 100).roundToInt().coerceIn(0, 100)
    val hasStarted: Boolean = percent > 0
    val isFinished: Boolean = percent >= FINISHED_THRESHOLD_PERCENT

    companion object {
        private const val FINISHED_THRESHOLD_PERCENT = 98

        fun from(book: Book): BookReadingState {
            val raw = book.progression.orEmpty()
            // Blank or empty-object progression counts as unread, and any JSON parse error also
            // falls back to 0.0 through getOrDefault.
            if (raw.isBlank() || raw == "{}") return BookReadingState(0.0)
            // Prefer the overall progression, fall back to the per-resource one.
            val fraction = runCatching {
                val locations = JSONObject(raw).optJSONObject("locations")
                locations?.optDouble("totalProgression", Double.NaN)
                    ?.takeIf { it.isFinite() }
                    ?: locations?.optDouble("progression", Double.NaN)
                        ?.takeIf { it.isFinite() }
                    ?: 0.0
            }.getOrDefault(0.0)
            return BookReadingState(fraction.coerceIn(0.0, 1.0))
        }
    }
}
