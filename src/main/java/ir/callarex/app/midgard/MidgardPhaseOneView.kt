/*
 * Draws the full-screen backdrop in three stacked layers: a cropped scene image, a top-to-bottom
 * gradient shade, and an EmberView of drifting particles. setScene changes all three together from
 * one Scene entry: the image, the gradient's tinted top stop and the ember colour. The constructor
 * starts on INTRO. EmberView keeps no per-particle state. It computes every ember from the seconds
 * elapsed since it was created and schedules its own next frame while shown.
 */
package ir.callarex.app.midgard

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.GradientDrawable
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.core.graphics.ColorUtils
import ir.callarex.app.R
import kotlin.math.sin

/**
 * The phase-one world behind every screen: one scene image under a tinted shade, with embers
 * drifting upward that take the scene's colour.
 */
class MidgardPhaseOneView(context: Context) : FrameLayout(context) {
    enum class Scene(val image: Int, val tint: Int) {
        INTRO(R.drawable.ketabestan_forbidden_ruins, 0xFFE0B25A.toInt()),
        UNMARKED(R.drawable.ketabestan_world_map, 0xFF8FB4E8.toInt()),
        QUEST(R.drawable.ketabestan_whisper_hall, 0xFFD9C27B.toInt()),
        JOURNAL(R.drawable.ketabestan_city, 0xFFC9A0E8.toInt()),
        ANOMALY(R.drawable.ketabestan_midgard_dark_shrine, 0xFFE06A5A.toInt()),
        COMPLETE(R.drawable.ketabestan_midgard_faction_hall, 0xFFF4DC96.toInt()),
    }

    private val image = ImageView(context).apply { scaleType = ImageView.ScaleType.CENTER_CROP }
    private val shade = android.view.View(context)
    private val embers = EmberView(context)
    private var scene: Scene? = null

    init {
        setBackgroundColor(Color.BLACK)
        addView(image, LayoutParams(-1, -1))
        addView(shade, LayoutParams(-1, -1))
        addView(embers, LayoutParams(-1, -1))
        setScene(Scene.INTRO)
    }

    fun setScene(value: Scene) {
        // Setting the same scene again is ignored, so the image does not restart its fade.
        if (scene == value) return
        scene = value
        image.setImageResource(value.image)
        // A new image fades from 40% to full opacity over 600 ms.
        image.alpha = 0.4f
        image.animate().alpha(1f).setDuration(600L).start()
        shade.background = GradientDrawable(
            GradientDrawable.Orientation.TOP_BOTTOM,
            intArrayOf(ColorUtils.setAlphaComponent(value.tint, 0x28), 0x66000000, 0xEE020308.toInt()),
        )
        // No invalidate is needed here, because the ember view redraws every frame while shown and
        // reads the new colour on its next draw.
        embers.color = value.tint
    }

    private class EmberView(context: Context) : android.view.View(context) {
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        var color = Color.WHITE
        private val start = System.currentTimeMillis()

        override fun onDraw(canvas: Canvas) {
            if (width == 0 || height == 0) return
            val t = (System.currentTimeMillis() - start) / 1000f
            // 24 embers, each on its own column, speed and sway, wrapping from bottom to top.
            for (i in 0 until 24) {
                // i * 37 % 23 lies in 0..22, so speeds run from 18 to 40 px per second. For
                // example, i = 1 gives 18 + 14 = 32.
                val speed = 18f + (i * 37 % 23)
                // Wrapping over height + 40 lets an ember rise to 40 px above the top before it
                // reappears at the bottom edge. The i * 97 offset staggers the starting heights.
                val y = height - ((t * speed + i * 97) % (height + 40f))
                // The fractional part of i * 0.618 spreads the columns across the width, and the
                // sine adds a sway of up to 14 px on each side.
                val x = (i * 0.618f % 1f) * width + sin(t * 0.6f + i) * 14f
                // Alpha varies per ember from 60 to 179.
                paint.color = ColorUtils.setAlphaComponent(color, 60 + (i * 53 % 120))
                // Radii cycle through 1.5, 2.5 and 3.5 px.
                canvas.drawCircle(x, y, 1.5f + i % 3, paint)
            }
            // The frame loop stops once the view is hidden and resumes only when the view is drawn
            // again.
            if (isShown) postInvalidateOnAnimation()
        }
    }
}
