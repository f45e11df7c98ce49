/*
 * Draws a Code 39 style barcode of an authenticity code in a custom view. bind cleans the input,
 * keeps only characters the pattern table knows, sets an accessibility description and requests a
 * redraw. onDraw then wraps the text in asterisk start and stop characters and paints bars from
 * each 9-bit pattern across the padded width. The only shared state is the filtered value, which
 * starts empty, so the view shows only a white background until bind is called.
 */
package ir.callarex.app.midgard.cards

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import java.io.IOException

class SignedCardBarcodeView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.BLACK }
    /**
     * Holds only characters that are keys of PATTERNS, which lets onDraw call getValue without a
     * missing-key failure.
     */
    private var value = ""

    @Throws(IOException::class)
    fun bind(authenticityCode: String) {
        // Trimming and uppercasing run before filtering so lowercase letters survive, e.g. "
        // ab-7?" becomes "AB-7".
        value = authenticityCode.trim().uppercase().filter { it in PATTERNS }
        contentDescription = "بارکد اصالت $value"
        invalidate()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Fixed density-scaled size that resolveSize may shrink or override according to the
        // parent's measure specs.
        val desiredHeight = dp(92)
        val desiredWidth = dp(320)

        setMeasuredDimension(
            resolveSize(desiredWidth, widthMeasureSpec),
            resolveSize(desiredHeight, heightMeasureSpec)
        )
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        canvas.drawColor(Color.WHITE)

        // Also reached when bind filtered every character away, leaving a plain white view.
        if (value.isBlank()) return

        // Example: "AB" becomes "*AB*", 4 characters, so 51 modules; at 510 px drawable width each
        // module is 10 px.
        val encoded = "*$value*"
        // Each character spans 12 modules (6 narrow + 3 wide elements) plus a 1-module gap, minus the trailing gap.
        val moduleCount = encoded.length * 13 - 1

        val drawableWidth = (width - paddingLeft - paddingRight).toFloat()
        // coerceAtLeast guards against division by zero, though the two asterisks already keep
        // moduleCount at least 25.
        val moduleWidth = drawableWidth / moduleCount.coerceAtLeast(1)

        var x = paddingLeft.toFloat()

        encoded.forEachIndexed { index, char ->
            val pattern = PATTERNS.getValue(char)

            repeat(9) { bit ->
                val isWide = ((pattern shr (8 - bit)) and 1) == 1
                val width = moduleWidth * if (isWide) 2f else 1f
                // Even elements are bars and odd ones are spaces, so each character starts and
                // ends with a bar; spaces only advance x.
                if (bit % 2 == 0) {
                    canvas.drawRect(
                        x,
                        paddingTop.toFloat(),
                        x + width,
                        (height - paddingBottom).toFloat(),
                        paint
                    )
                }
                x += width
            }

            // Adds the narrow gap between characters, skipped after the last one to match
            // moduleCount.
            if (index != encoded.lastIndex) x += moduleWidth
        }
    }

    private fun dp(value: Int): Int {
        // Fractional pixels are truncated, e.g. 92 dp at density 2.75 gives 253.
        return (value * resources.displayMetrics.density).toInt()
    }

    private companion object {
        // Code 39 element patterns: 9 bits, most significant first, 1 = wide element.
        val PATTERNS = mapOf(
            '0' to 0b000110100,
            '1' to 0b100100001,
            '2' to 0b001100001,
            '3' to 0b101100000,
            '4' to 0b000110001,
            '5' to 0b100110000,
            '6' to 0b001110000,
            '7' to 0b000100101,
            '8' to 0b100100100,
            '9' to 0b001100100,
            'A' to 0b100001001,
            'B' to 0b001001001,
            'C' to 0b101001000,
            'D' to 0b000011001,
            'E' to 0b100011000,
            'F' to 0b001011000,
            'G' to 0b000001101,
            'H' to 0b100001100,
            'I' to 0b001001100,
            'J' to 0b000011100,
            'K' to 0b100000011,
            'L' to 0b001000011,
            'M' to 0b101000010,
            'N' to 0b000010011,
            'O' to 0b100010010,
            'P' to 0b001010010,
            'Q' to 0b000000111,
            'R' to 0b100000110,
            'S' to 0b001000110,
            'T' to 0b000010110,
            'U' to 0b110000001,
            'V' to 0b011000001,
            'W' to 0b111000000,
            'X' to 0b010010001,
            'Y' to 0b110010000,
            'Z' to 0b011010000,
            '-' to 0b010000101,
            '.' to 0b110000100,
            ' ' to 0b011000100,
            '$' to 0b010101000,
            '/' to 0b010100010,
            '+' to 0b010001010,
            '%' to 0b000101010,
            '*' to 0b010010100
        )
    }
}
