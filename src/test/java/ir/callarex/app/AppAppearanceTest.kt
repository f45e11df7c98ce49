/*
 * Checks AppAppearance under Robolectric. A selected mode index is stored and sets AppCompat's
 * default night mode. The colour helpers return packaged dark-theme colours in a night
 * configuration and the given colours otherwise.
 */
package ir.callarex.app

import android.content.Context
import android.content.res.Configuration
import android.graphics.Color
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.content.ContextCompat
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

// The app's Application joins the build in a later step; a plain one hosts this test until then.
@RunWith(AppTestRunner::class)
class AppAppearanceTest {
    private val context: Context get() = RuntimeEnvironment.getApplication()

    @Test
    fun choicePersistsAndSetsNightMode() {
        // Index 2 maps to MODE_NIGHT_YES and index 1 to MODE_NIGHT_NO; selected reads the stored
        // index back.
        AppAppearance.select(context, 2)
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
        assertEquals(2, AppAppearance.selected(context))

        // An out-of-range choice is clamped to the last mode.
        AppAppearance.select(context, 7)
        assertEquals(2, AppAppearance.selected(context))
        AppAppearance.select(context, 1)
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode())
    }

    @Test
    @Config(qualifiers = "night")
    fun darkThemeColoursComeFromPackagedResources() {
        // The night qualifier must really put the configuration in night mode, or the colour
        // checks below would exercise the light path.
        val night = context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
        assertEquals(Configuration.UI_MODE_NIGHT_YES, night)
        assertEquals(ContextCompat.getColor(context, R.color.kb_theme_surface), AppAppearance.surface(context))
        assertEquals(ContextCompat.getColor(context, R.color.kb_theme_muted), AppAppearance.foreground(context, Color.GRAY))
        assertEquals(ContextCompat.getColor(context, R.color.kb_theme_text), AppAppearance.foreground(context, Color.WHITE))
        // In night mode the outline is a fixed colour, independent of the one passed in.
        assertEquals(0xFF3A3542.toInt(), AppAppearance.outline(context, Color.LTGRAY))
    }

    @Test
    fun lightThemeKeepsTheGivenColours() {
        // With no qualifier the configuration is not night, so surface is white and foreground
        // returns its argument unchanged.
        assertEquals(Color.WHITE, AppAppearance.surface(context))
        assertEquals(Color.GRAY, AppAppearance.foreground(context, Color.GRAY))
    }
}
