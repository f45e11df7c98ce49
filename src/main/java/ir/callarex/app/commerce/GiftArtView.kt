/*
 * Draws a fixed gift-box illustration, centered and uniformly scaled so that a 300 by 240 design
 * area fits inside the view.
 */
package ir.callarex.app.commerce

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.view.View
import kotlin.math.min

internal class GiftArtView(context: Context) : View(context) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        canvas.save()
        canvas.translate(width / 2f, height / 2f)
        // The smaller ratio wins so nothing is clipped: a 600 by 240 view gives min(2, 1) = 1.
        val scale = min(width / 300f, height / 240f)
        canvas.scale(scale, scale)

        // Shapes are painted in order, so this translucent shadow goes first and the later shapes
        // cover it.
        paint.color = 0x33200C36
        canvas.drawOval(-116f, 80f, 116f, 100f, paint)

        paint.color = 0xFFF0E7D5.toInt()
        canvas.drawRoundRect(-98f, -76f, 100f, 76f, 12f, 12f, paint)
        paint.color = 0xFF6A4690.toInt()
        canvas.drawRoundRect(-106f, -92f, 100f, 60f, 12f, 12f, paint)
        paint.color = 0xFF472D68.toInt()
        canvas.drawRect(-93f, -90f, -76f, 60f, paint)
        paint.color = 0xFFE4BE72.toInt()
        canvas.drawRect(-8f, -92f, 16f, 76f, paint)
        canvas.drawRect(-106f, -26f, 100f, -6f, paint)

        // Stroke style applies only to the two ovals; it is reset to fill for the circle, the text
        // and the dots.
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = 11f
        canvas.drawOval(-54f, -65f, 4f, -20f, paint)
        canvas.drawOval(4f, -65f, 62f, -20f, paint)
        paint.style = Paint.Style.FILL
        canvas.drawCircle(4f, -24f, 13f, paint)

        paint.textAlign = Paint.Align.CENTER
        paint.textSize = 25f
        // The text and the dots reuse the last color set above.
        canvas.drawText("کتابستان خیال", 5f, 38f, paint)
        repeat(6) { index ->
            canvas.drawCircle(if (index % 2 == 0) -130f else 124f, -96f + index * 35f, 2.8f, paint)
        }
        canvas.restore()
    }
}
