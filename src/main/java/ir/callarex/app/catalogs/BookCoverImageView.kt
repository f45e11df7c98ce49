/*
 * Draws an image as a book cover with depth. The right and bottom padding become page-edge strips
 * outside the cover, while gradient overlays add a sheen, a spine and a rim on the cover itself.
 * onSizeChanged builds the surface, clip path and every shader from the current size, and onDraw
 * only reuses them, so drawing depends on a size pass having run. The image is drawn inside a
 * rounded clip so the overlays stay within the cover.
 */
package ir.callarex.app.catalogs

import android.content.Context
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Shader
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView

class BookCoverImageView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0,
) : AppCompatImageView(context, attrs, defStyleAttr) {
    private val density = resources.displayMetrics.density
    private val surface = RectF()
    private val clip = Path()
    private val curve = Paint(Paint.ANTI_ALIAS_FLAG)
    private val spine = Paint(Paint.ANTI_ALIAS_FLAG)
    private val side = Paint(Paint.ANTI_ALIAS_FLAG)
    private val bottom = Paint(Paint.ANTI_ALIAS_FLAG)
    private val rim = Paint(Paint.ANTI_ALIAS_FLAG)
    private val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = density * 0.65f
    }
    private var spineWidth = 0f

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Padding is taken off only on the right and bottom, since the cover starts at 0,0. The
        // minimum of 1 keeps the surface and gradients non-degenerate when padding reaches the
        // full size.
        val surfaceWidth = (w - paddingRight).toFloat().coerceAtLeast(1f)
        val surfaceHeight = (h - paddingBottom).toFloat().coerceAtLeast(1f)
        surface.set(0f, 0f, surfaceWidth, surfaceHeight)
        clip.reset()
        clip.addRoundRect(surface, density * 1.5f, density * 1.5f, Path.Direction.CW)
        // The spine is 15dp wide but at most 16% of the cover width; e.g. at density 2 with a
        // 100px surface, 30 is capped to 16.
        spineWidth = (density * 15f).coerceAtMost(surfaceWidth * 0.16f)
        curve.shader = LinearGradient(
            0f, 0f, surfaceWidth, 0f,
            intArrayOf(0x24000000, 0x00ffffff, 0x00ffffff, 0x18000000),
            floatArrayOf(0f, 0.24f, 0.88f, 1f), Shader.TileMode.CLAMP,
        )
        spine.shader = LinearGradient(
            0f, 0f, spineWidth, 0f,
            intArrayOf(0x65000000, 0x38ffffff, 0x08ffffff, 0x48000000, 0x22ffffff, 0x00000000),
            floatArrayOf(0f, 0.13f, 0.38f, 0.58f, 0.74f, 1f), Shader.TileMode.CLAMP,
        )
        // These gradients run across the padding strips outside the cover: side from the surface
        // edge to the view width, bottom from the surface bottom to the view height.
        side.shader = LinearGradient(surfaceWidth, 0f, w.toFloat(), 0f, intArrayOf(0xffaaa69d.toInt(), 0xfffffef4.toInt(), 0xffc7c4ba.toInt()), null, Shader.TileMode.CLAMP)
        bottom.shader = LinearGradient(0f, surfaceHeight, 0f, h.toFloat(), intArrayOf(0xff9e9b94.toInt(), 0xfff9f5eb.toInt(), 0xffc2beb4.toInt()), null, Shader.TileMode.CLAMP)
        rim.shader = LinearGradient(surfaceWidth - density * 3f, 0f, surfaceWidth, 0f, intArrayOf(0x00000000, 0x34ffffff, 0x55000000), null, Shader.TileMode.CLAMP)
    }

    override fun onDraw(canvas: Canvas) {
        // Before any size is known the surface is empty, so only the plain image is drawn.
        if (surface.isEmpty) return super.onDraw(canvas)
        canvas.drawRect(surface.right, density, width - density * 0.5f, height - density, side)
        canvas.drawRect(density, surface.bottom, width - density, height - density * 0.5f, bottom)

        stroke.color = 0x35ffffff
        // Two faint vertical lines, at one and two density units past the cover's right edge, show
        // as page layers.
        repeat(2) { index ->
            val x = surface.right + (index + 1) * density
            canvas.drawLine(x, density * 2.0f, x, surface.bottom, stroke)
        }

        // The saved count is restored after the clipped section, so the closing outline is drawn
        // without the clip.
        val cover = canvas.save()
        canvas.clipPath(clip)
        super.onDraw(canvas)
        canvas.drawRect(surface, curve)
        canvas.drawRect(0f, 0f, spineWidth, surface.bottom, spine)
        canvas.drawRect(surface.right - density * 3f, 0f, surface.right, surface.bottom, rim)

        stroke.color = 0x5cffffff
        canvas.drawLine(density, density * 0.65f, surface.right - density, density * 0.65f, stroke)
        stroke.color = 0x44000000
        canvas.drawLine(density, surface.bottom - density * 0.5f, surface.right, surface.bottom - density * 0.5f, stroke)
        canvas.restoreToCount(cover)

        stroke.color = 0x28000000
        canvas.drawRoundRect(surface, density * 1.5f, density * 1.5f, stroke)
    }
}
