package ir.callarex.app.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import kotlin.math.max

/**
 * View سبکی که متن واترمارک کوچک و مایل با تکرار ایجاد می‌کند.
 * - درخشش نرم اختیاری با سایه‌ی paint.
 * - امکان کنترل رنگ، اندازه، گام تکرار، فاصله‌ی داخلی و زاویه چرخش.
 */
class WatermarkView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : View(context, attrs) {

    /** رنگ درخشش (glow) متن؛ 0 یعنی بدون درخشش */
    var glowColor: Int = 0
        set(value) {
            field = value
            if (value == 0) {
                paint.clearShadowLayer()
            } else {
                val radius = 10f * resources.displayMetrics.density
                paint.setShadowLayer(radius, 0f, 0f, value)
            }
            setLayerType(if (value == 0) LAYER_TYPE_NONE else LAYER_TYPE_SOFTWARE, null)
            invalidate()
        }

    /** متن واترمارک */
    var text: String = "Watermark"
        set(v) { field = v; invalidate() }

    /** اندازه متن (sp) */
    var textSizeSp: Float = 14f
        set(v) { field = v; paint.textSize = sp(v); invalidate() }

    /** حداقل گام تکرار (px) – فاصله تقریبی بین دو متن */
    var stepPx: Int = 240
        set(v) { field = v; invalidate() }

    /** فاصله داخلی میان متن‌ها (px) تا خوانا بمانند */
    var extraGapPx: Int = 140
        set(v) { field = v; invalidate() }

    /** زاویه چرخش در درجه (منفی: پادساعت‌گرد) */
    var angleDeg: Float = -30f
        set(v) { field = v; invalidate() }

    /** رنگ با آلفای ملایم (پیش‌فرض: 0x1C000000 ~ 11% سیاه) */
    var textColor: Int = Color.argb(0x1C, 0, 0, 0)
        set(value) { field = value; paint.color = value; invalidate() }

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = textColor
        textSize = sp(textSizeSp)
        style = Paint.Style.FILL
    }

    init {
        isClickable = false
        isFocusable = false
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
        setWillNotDraw(false)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val w = width
        val h = height
        if (w == 0 || h == 0 || text.isBlank()) return

        // بوم را می‌چرخانیم، سپس ردیف‌های یک‌درمیان جابه‌جا را رسم می‌کنیم.
        canvas.save()
        canvas.rotate(angleDeg, w / 2f, h / 2f)

        val measureW = paint.measureText(text)
        val ascent = -paint.fontMetrics.ascent
        val textHeight = (paint.fontMetrics.descent - paint.fontMetrics.ascent)

        // گام نهایی: حداقل stepPx اما با رعایت extraGapPx
        val stepX = max(stepPx, (measureW + extraGapPx).toInt())
        val stepY = max(stepPx, (textHeight + extraGapPx).toInt())

        // ارتفاع/عرض بوم را کمی بزرگ‌تر از منطقه مرئی می‌گیریم تا پس از چرخش کل قاب پوشیده شود.
        var y = -h.toFloat()
        var row = 0
        while (y < h * 2) {
            var x = -w.toFloat()
            if (row % 2 == 1) x -= stepX / 2
            while (x < w * 2) {
                canvas.drawText(text, x, y + ascent, paint)
                x += stepX
            }
            y += stepY
            row++
        }

        canvas.restore()
    }

    private fun sp(v: Float): Float = v * resources.displayMetrics.scaledDensity
}
