/*
 * Shows the reader's settings sheet in Compose, built from the settings editor of the activity's
 * ReaderViewModel. Each button changes one editor preference and then commits, which saves the
 * preferences and bumps a counter so the sheet redraws with the new values. Which rows appear
 * depends on the editor's type. Any other editor gets an empty column, and a book without settings
 * gets no content.
 */
package ir.callarex.app.reader.preferences

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.unit.dp
import androidx.fragment.app.activityViewModels
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import ir.callarex.app.reader.ReaderViewModel
import org.readium.adapter.exoplayer.audio.ExoPlayerPreferencesEditor
import org.readium.r2.navigator.epub.EpubPreferencesEditor
import org.readium.r2.navigator.preferences.RangePreference

/** The reader's settings sheet: text size and line spacing for EPUBs, speed and pitch for audiobooks. */
class MainPreferencesBottomSheetDialogFragment : BottomSheetDialogFragment() {

    /**
     * The activity's model is shared, so the sheet edits the same settings object that the reader
     * bound to its navigator.
     */
    private val model: ReaderViewModel by activityViewModels()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        ComposeView(requireContext()).apply {
            setContent {
                // Image books have no settings, so the sheet stays empty.
                val settings = model.settings ?: return@setContent
                // Preferences are plain objects, so a counter tells Compose that one changed.
                var revision by remember { mutableIntStateOf(0) }
                // The preferences are saved before the counter moves, so the redraw reads values
                // the editor already holds.
                val commit: () -> Unit = {
                    settings.commit()
                    revision++
                }
                MaterialTheme {
                    // A new revision discards the column and builds it again, so each item reads a
                    // fresh effectiveValue; without this the labels would keep showing the old
                    // numbers.
                    key(revision) {
                        Column(Modifier.padding(vertical = 16.dp)) {
                            // The when is a statement with no else, so a PDF editor matches
                            // nothing and shows no rows.
                            when (val editor = settings.editor) {
                                is EpubPreferencesEditor -> {
                                    RangeItem("اندازهٔ قلم", editor.fontSize, commit)
                                    LineHeightPreferenceItem(editor.lineHeight, editor.publisherStyles, commit)
                                }
                                is ExoPlayerPreferencesEditor -> {
                                    RangeItem("سرعت", editor.speed, commit)
                                    RangeItem("زیر و بمی", editor.pitch, commit)
                                }
                            }
                        }
                    }
                }
            }
        }
}

/**
 * Takes the preference itself rather than its value, so the buttons can step it directly.
 */
@Composable
private fun RangeItem(label: String, preference: RangePreference<Double>, commit: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The label takes the width left over by the buttons.
        Text(label, Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
        // Each press changes the editor first and then commits, so the saved preferences include
        // the new step.
        OutlinedButton(onClick = { preference.decrement(); commit() }) { Text("−") }
        // The value shown is the one in effect, which can be a default when nothing has been set.
        Text(preference.format(preference.effectiveValue))
        OutlinedButton(onClick = { preference.increment(); commit() }) { Text("+") }
    }
}
