/*
 * One highlight or underline with its tint, locator and note; id and creation stay 0 until the row
 * is read back.
 */
package ir.callarex.app.data.model

import androidx.annotation.ColorInt
import org.readium.r2.shared.publication.Locator

data class Highlight(
    val id: Long = 0,
    val bookId: Long,
    val style: Style,
    @ColorInt val tint: Int,
    val locator: Locator,
    val annotation: String = "",
    val creation: Long = 0
) {
    enum class Style { HIGHLIGHT, UNDERLINE }
}
