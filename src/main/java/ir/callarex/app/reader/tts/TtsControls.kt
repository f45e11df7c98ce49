/*
 * Draws the read-aloud control bar from the TtsViewModel's state flows and passes each tap to it.
 * Nothing is drawn while showControls is false. The play and follow buttons swap their label and
 * action based on the current isPlaying and followText values.
 */
package ir.callarex.app.reader.tts

import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Card
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import ir.callarex.app.R

/** The read-aloud bar over the reader; shown only while read-aloud is on. */
@Composable
fun TtsControls(
    viewModel: TtsViewModel,
    onPreferences: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val showControls by viewModel.showControls.collectAsState()
    // The playing and follow states are collected only while the bar is visible.
    if (!showControls) return
    val isPlaying by viewModel.isPlaying.collectAsState()
    val followText by viewModel.followText.collectAsState()

    Card(modifier = modifier) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            TtsButton(R.string.tts_previous) { viewModel.previous() }
            TtsButton(if (isPlaying) R.string.tts_pause else R.string.tts_play) {
                // The action is chosen from the state at the moment the bar was drawn, the same
                // state that chose the label.
                if (isPlaying) viewModel.pause() else viewModel.play()
            }
            TtsButton(R.string.tts_next) { viewModel.next() }
            TtsButton(R.string.tts_stop) { viewModel.stop() }
            TtsButton(if (followText) R.string.tts_disable_follow else R.string.tts_enable_follow) {
                // Sends the opposite of the current follow state.
                viewModel.setFollowText(!followText)
            }
            TtsButton(R.string.tts_settings, onPreferences)
        }
    }
}

@Composable
private fun TtsButton(label: Int, onClick: () -> Unit) {
    // The label is a string resource id, looked up here.
    TextButton(onClick = onClick) { Text(stringResource(label)) }
}
