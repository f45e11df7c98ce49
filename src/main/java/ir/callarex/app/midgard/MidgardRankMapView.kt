/*
 * Draws a rank ladder as a zigzag of circles on a rounded dark gradient card. bind stores the data
 * and requests a redraw. onDraw places one point per item, strokes a dim line through every point
 * and a gold line up to the clamped current index, then draws each node with its label. While the
 * view is attached, each frame schedules the next, so the current node keeps pulsing.
 */
package ir.callarex.app.midgard

import android.content.Context
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Shader
import android.view.View
import androidx.core.graphics.ColorUtils

class MidgardRankMapView(context: Context) : View(context) {
    private var rankPath: MidgardRankPathDto? = null
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
    }
    private val path = Path()
    /**
     * Reference time for the pulse; onDraw turns the elapsed nanoseconds into seconds.
     */
    private val started = System.nanoTime()

    fun bind(value: MidgardRankPathDto?) {
        rankPath = value
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val items = rankPath?.items.orEmpty()
        // A null or empty list draws nothing, not even the background, and schedules no further
        // frames.
        if (items.isEmpty()) return
        val time = (System.nanoTime() - started) / 1_000_000_000f

        // The gradient is rebuilt each frame to match the current height, and the shader is
        // cleared right after so node fills use plain colors.
        paint.shader = LinearGradient(0f, 0f, 0f, height.toFloat(), 0xFF10172A.toInt(), 0xFF080A11.toInt(), Shader.TileMode.CLAMP)
        canvas.drawRoundRect(0f, 0f, width.toFloat(), height.toFloat(), dp(24), dp(24), paint)
        paint.shader = null

        // Nodes zigzag between the left and right side, spread evenly from top to bottom
        val top = dp(34)
        val bottom = height.toFloat() - dp(34)
        // coerceAtLeast keeps a single item from dividing by zero; that item sits at top. Example:
        // 5 items over a 300px span give a step of 75px.
        val step = (bottom - top) / (items.size - 1).coerceAtLeast(1)
        val points = items.mapIndexed { index, _ ->
            val x = if (index % 2 == 0) width * 0.28f else width * 0.72f
            val y = top + index * step
            x to y
        }

        path.reset()
        points.forEachIndexed { index, point ->
            if (index == 0) path.moveTo(point.first, point.second) else path.lineTo(point.first, point.second)
        }
        stroke.strokeWidth = dp(3)
        stroke.color = 0x554F5360
        canvas.drawPath(path, stroke)

        // Highlight the path up to the current rank
        val currentIndex = rankPath?.current_index ?: 0
        // Clamping keeps a missing or out-of-range index inside the list, e.g. 9 with 5 items
        // highlights all 5 points.
        val clampedCurrent = currentIndex.coerceIn(0, items.lastIndex)
        path.reset()
        points.take(clampedCurrent + 1).forEachIndexed { index, point ->
            if (index == 0) path.moveTo(point.first, point.second) else path.lineTo(point.first, point.second)
        }
        stroke.strokeWidth = dp(4)
        stroke.color = 0xFFDDB954.toInt()
        canvas.drawPath(path, stroke)

        items.forEachIndexed { index, item ->
            val point = points[index]
            val unlocked = item.unlocked == true
            // Node styling reads each item's own current flag, not current_index, so the gold line
            // and the bright node can disagree.
            val current = item.current == true
            // sin in -1..1 maps pulse to 0..1, with a period of about 2.6 s; the halo alpha then
            // runs from 45 to 100 and its radius grows by up to 6 dp.
            val pulse = if (current) 0.5f + kotlin.math.sin(time * 2.4f) * 0.5f else 0f

            if (current) {
                paint.color = ColorUtils.setAlphaComponent(0xFFE4C05A.toInt(), (45 + pulse * 55).toInt())
                canvas.drawCircle(point.first, point.second, dp(25) + pulse * dp(6), paint)
            }

            paint.color = when {
                current -> 0xFFF0D06F.toInt()
                unlocked -> 0xFF8A7135.toInt()
                else -> 0xFF30343F.toInt()
            }
            canvas.drawCircle(point.first, point.second, if (current) dp(15) else dp(12), paint)
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = dp(2)
            paint.color = if (current) 0xFFFFFFFF.toInt() else 0xFF887B5B.toInt()
            canvas.drawCircle(point.first, point.second, if (current) dp(15) else dp(12), paint)
            // The outline reuses the fill paint, so the style must return to FILL or later circles
            // and text would be stroked.
            paint.style = Paint.Style.FILL

            paint.textSize = if (current) dp(15) else dp(13)
            paint.color = when {
                current -> 0xFFF7E5AA.toInt()
                unlocked -> 0xFFD8C99A.toInt()
                else -> 0xFF858996.toInt()
            }
            // Labels extend toward the middle: left-column nodes get left-aligned text to their
            // right, right-column nodes right-aligned text to their left.
            paint.textAlign = if (index % 2 == 0) Paint.Align.LEFT else Paint.Align.RIGHT
            val labelX = if (index % 2 == 0) point.first + dp(24) else point.first - dp(24)
            canvas.drawText(item.title.orEmpty(), labelX, point.second + dp(5), paint)
        }

        // Keep redrawing to animate the pulse of the current node
        if (isAttachedToWindow) postInvalidateOnAnimation()
    }

    /**
     * Converts dp to pixels, e.g. 24 at density 2 gives 48f.
     */
    private fun dp(value: Int): Float = value * resources.displayMetrics.density
}
