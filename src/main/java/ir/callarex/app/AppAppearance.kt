package ir.callarex.app

import android.content.Context
import android.content.res.Configuration
import android.graphics.Color

import androidx.appcompat.app.AppCompatDelegate
import androidx.core.content.ContextCompat

object AppAppearance {

    /**
     * Saved choices are indexes into this array, so reordering it changes what stored values mean.
     * Index 0 follows the system.
     */
    private val modes = intArrayOf(
        AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM,
        AppCompatDelegate.MODE_NIGHT_NO,
        AppCompatDelegate.MODE_NIGHT_YES
    )

    /**
     * With no saved value this returns 0 (follow system). An out-of-range value is clamped, so a
     * stored 5 reads as 2.
     */
    fun selected(context: Context): Int =
        context.getSharedPreferences("appearance", Context.MODE_PRIVATE)
            .getInt("mode", 0)
            .coerceIn(0, modes.lastIndex)

    fun apply(context: Context) {
        AppCompatDelegate.setDefaultNightMode(modes[selected(context)])
    }

    fun select(context: Context, choice: Int) {
        context.getSharedPreferences("appearance", Context.MODE_PRIVATE)
            .edit().putInt("mode", choice.coerceIn(0, modes.lastIndex)).apply()
        apply(context)
    }

    /** True when the dark theme is active, false for the light theme. */
    private fun isDark(context: Context): Boolean =
        (context.resources.configuration.uiMode and
            Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES

    /** Surface colour for sheets/panels: the app's dark surface when dark, white
     *  when light. */
    fun surface(context: Context): Int = if (isDark(context))
        ContextCompat.getColor(context, R.color.kb_theme_surface) else Color.WHITE

    /** A legible text/ink colour for content drawn on [surface]: [light] stays for a
     *  light surface; in dark mode a mid-luminance ink maps to the muted colour and
     *  any other ink to the theme's text colour. */
    fun foreground(context: Context, light: Int): Int {
        if (!isDark(context)) return light
        // Integer luma on the 0–255 scale with 299/587/114 weights. Grey (128,128,128) gives 128
        // and maps to muted. Pure red gives 76 and white gives 255, and both map to text.
        val luma = (Color.red(light) * 299 + Color.green(light) * 587 +
            Color.blue(light) * 114) / 1000
        return ContextCompat.getColor(
            context, if (luma >= 80 && luma < 190) R.color.kb_theme_muted
                     else R.color.kb_theme_text
        )
    }

    /** A hairline rule colour for [surface]: [light] in light mode, the theme's
     *  border colour in dark mode. */
    fun outline(context: Context, light: Int): Int = if (isDark(context))
        ContextCompat.getColor(context, R.color.kb_theme_border) else light
}
