package ir.callarex.app.shared.views

import androidx.compose.runtime.Composable
import ir.callarex.app.utils.compose.Emphasis
import ir.callarex.app.utils.compose.EmphasisProvider
import ir.callarex.app.utils.compose.LocalContentEmphasis

/**
 * Groups content so that all contained contents will have the same emphasis (default [Emphasis.Medium]).
 */
@Composable
fun Group(enabled: Boolean = true, content: @Composable () -> Unit) {
    // Enabled content always gets Medium, replacing whatever emphasis the caller already provided.
    val emphasis = if (!enabled) Emphasis.Disabled else Emphasis.Medium
    EmphasisProvider(LocalContentEmphasis provides emphasis) {
        content()
    }
}
