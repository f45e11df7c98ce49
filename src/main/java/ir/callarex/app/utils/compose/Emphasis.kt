/*
 * Compose emphasis levels, each an alpha applied to the current content colour.
 */
package ir.callarex.app.utils.compose

import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidedValue
import androidx.compose.runtime.compositionLocalOf

/** How strongly content is drawn, as the alpha of the content colour. */
enum class Emphasis(val alpha: Float) {
    High(1f),
    Medium(0.74f),
    Disabled(0.38f),
}

val LocalContentEmphasis = compositionLocalOf { Emphasis.High }

@Composable
fun EmphasisProvider(value: ProvidedValue<Emphasis>, content: @Composable () -> Unit) {
    CompositionLocalProvider(value) {
        // The inner provider reads LocalContentEmphasis after the outer one has set it, so the new
        // level applies. copy replaces the alpha rather than multiplying it, so Medium nested
        // under Disabled gives 0.74.
        CompositionLocalProvider(
            LocalContentColor provides LocalContentColor.current.copy(alpha = LocalContentEmphasis.current.alpha),
            content = content
        )
    }
}
