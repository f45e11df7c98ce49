/*
 * Shows story segments full-screen: two stacked image layers cross-fade under a dark gradient
 * while a caption box near the bottom fades to each segment's text. After an optional
 * setRemoteImages call, each showSegment call maps its index through the key list to an image
 * file, which is decoded on the IO dispatcher. If there is no file, it uses a bundled drawable
 * instead, and it then updates the views on Main. frontActive records which layer is visible and
 * flips on every call, so the two layers take turns.
 */
package ir.callarex.app.midgard

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import ir.callarex.app.R
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class MidgardCinematicView(context: Context) : FrameLayout(context) {
    private val back = ImageView(context)
    private val front = ImageView(context)
    private val caption = TextView(context)

    private var frontActive = true
    /**
     * Holds only entries whose keys are in remoteImageKeys, because setRemoteImages drops the
     * rest.
     */
    private var remoteImages: Map<String, File> = emptyMap()
    private var remoteImageKeys: List<String> = LastSoldierMediaCoordinator.REQUIRED_IMAGE_KEYS

    /**
     * Used when a segment has no decoded image and picked by index modulo size, so index 5 uses
     * the second entry.
     */
    private val fallbackImages = intArrayOf(
        R.drawable.ketabestan_forbidden_ruins,
        R.drawable.ketabestan_world_map,
        R.drawable.ketabestan_midgard_dark_shrine,
        R.drawable.ketabestan_midgard_faction_hall
    )

    init {
        setBackgroundColor(Color.BLACK)

        // Both layers fill the view, and front is added last, so it draws above back.
        listOf(back, front).forEach {
            it.scaleType = ImageView.ScaleType.CENTER_CROP
            addView(it, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        }

        val shade = View(context)
        shade.background = GradientDrawable(
            GradientDrawable.Orientation.TOP_BOTTOM,
            intArrayOf(
                0x3A000000,
                0x72000000,
                0xEC020308.toInt()
            )
        )
        addView(shade, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))

        caption.setTextColor(0xFFF1E7D0.toInt())
        caption.textSize = 17f
        caption.typeface = Typeface.create(Typeface.SERIF, Typeface.NORMAL)
        caption.gravity = Gravity.CENTER
        caption.setLineSpacing(dp(4).toFloat(), 1f)
        caption.setPadding(dp(26), dp(22), dp(26), dp(22))
        caption.background = GradientDrawable().apply {
            setColor(0xB50A0B11.toInt())
            cornerRadius = dp(22).toFloat()
            setStroke(dp(1), 0x665F5030)
        }

        addView(
            caption,
            LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).also {
                it.gravity = Gravity.BOTTOM
                it.setMargins(dp(16), 0, dp(16), dp(210))
            }
        )

        showInitialFallback()
    }

    fun setRemoteImages(
        files: Map<String, File>,
        keys: List<String> = LastSoldierMediaCoordinator.REQUIRED_IMAGE_KEYS
    ) {
        remoteImageKeys = keys
        remoteImages = files.filterKeys { it in keys }
    }

    suspend fun showSegment(index: Int, text: String?, animated: Boolean = true) {
        // An index outside the key list yields no key and therefore falls back to a bundled image.
        val key = remoteImageKeys.getOrNull(index)
        val file = key?.let { remoteImages[it] }

        val bitmap = if (file != null) {
            withContext(Dispatchers.IO) {
                val options = BitmapFactory.Options().apply {
                    // RGB_565 stores two bytes per pixel instead of four, halving bitmap memory at
                    // the cost of alpha.
                    inPreferredConfig = Bitmap.Config.RGB_565
                }
                BitmapFactory.decodeFile(file.absolutePath, options)
            }
        } else {
            null
        }

        withContext(Dispatchers.Main) {
            val target = if (frontActive) back else front
            val old = if (frontActive) front else back

            if (bitmap != null) {
                target.setImageBitmap(bitmap)
            } else {
                // mod keeps the result non-negative, so index -1 maps to the last fallback, since
                // -1 mod 4 is 3.
                target.setImageResource(fallbackImages[index.mod(fallbackImages.size)])
            }

            // Without animation the swap is immediate; with it, the new layer fades in over 2.2 s
            // while the old one fades out over 2.6 s.
            if (!animated) {
                target.alpha = 1f
                old.alpha = 0f
            } else {
                target.alpha = 0f
                target.animate().alpha(1f).setDuration(2_200L).start()
                old.animate().alpha(0f).setDuration(2_600L).start()
            }

            // The caption text changes only after the fade-out ends, and then it fades back in;
            // when animated is false, both durations are zero.
            caption.animate()
                .alpha(0f)
                .setDuration(if (animated) 650L else 0L)
                .withEndAction {
                    caption.text = text
                    caption.animate().alpha(1f).setDuration(if (animated) 1_100L else 0L).start()
                }
                .start()

            // Flipped at once rather than after the animations end, so a quick next call already
            // targets the other layer even mid-fade.
            frontActive = !frontActive
        }
    }

    private fun showInitialFallback() {
        // Front starts visible with the first fallback and intro caption, so the first showSegment
        // draws into back.
        front.setImageResource(fallbackImages.first())
        front.alpha = 1f
        back.alpha = 0f
        caption.text = MidgardStoryBible.lastSoldierIntroSegments.first()
        caption.alpha = 1f
    }

    private fun dp(value: Int): Int {
        // Converts dp to pixels by screen density, truncating the result; 22 dp at density 2.5
        // gives 55 px.
        return (value * resources.displayMetrics.density).toInt()
    }
}
