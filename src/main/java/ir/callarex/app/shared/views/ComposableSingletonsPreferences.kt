/*
 * Holds four composable lambdas as properties of one object, so each is created once and reused
 * wherever it is passed: a minus icon, a plus icon, a clear label and a backspace icon.
 */
package ir.callarex.app.shared.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Backspace
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object ComposableSingletonsPreferences {
    internal val `lambda-1786813491`: @Composable () -> Unit = {
        Icon(
            Icons.Default.Remove,
            "کاهش"
        )
    }

    internal val `lambda-2027380412`: @Composable () -> Unit = {
        Icon(
            Icons.Default.Add,
            "افزایش"
        )
    }

    internal val `lambda-1335027043`: @Composable() (RowScope.() -> Unit) = {
        Text("پاک\u200cکردن")
    }

    /**
     * The AutoMirrored icon flips in right-to-left layouts.
     */
    internal val `lambda-339560079`: @Composable () -> Unit = {
        Icon(
            Icons.AutoMirrored.Filled.Backspace,
            "پاک\u200cکردن"
        )
    }
}
