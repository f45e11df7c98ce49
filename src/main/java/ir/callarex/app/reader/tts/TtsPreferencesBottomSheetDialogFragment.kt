/*
 * Shows the read-aloud settings sheet in Compose, driven by the TTS view model's editor flow. Each
 * control writes into the editor and commits at once. Nothing appears when the reader has no
 * read-aloud or the editor flow holds null. The language choices come from the device's voices,
 * with regions removed and duplicates dropped.
 */
package ir.callarex.app.reader.tts

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.fragment.app.activityViewModels
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import ir.callarex.app.R
import ir.callarex.app.reader.ReaderViewModel
import java.util.Locale
import kotlin.math.roundToInt
import org.readium.r2.navigator.preferences.EnumPreference
import org.readium.r2.navigator.preferences.RangePreference
import org.readium.r2.shared.util.Language

/** Read-aloud settings: speed, pitch, language and voice. */
class TtsPreferencesBottomSheetDialogFragment : BottomSheetDialogFragment() {

    private val model: ReaderViewModel by activityViewModels()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        ComposeView(requireContext()).apply {
            setContent {
                val tts = model.tts ?: return@setContent
                // The sheet redraws whenever the view model puts out a new editor.
                val editor by tts.preferencesEditor.collectAsState()
                // A language with two regions, such as en-US and en-GB, becomes en twice and then
                // appears once.
                val languages = tts.voices.map { it.language.removeRegion() }.distinct()
                MaterialTheme {
                    editor?.let { TtsPreferences(it, languages, tts::commit) }
                }
            }
        }
}

@Composable
private fun TtsPreferences(editor: TtsPreferencesEditor, languages: List<Language>, commit: () -> Unit) {
    Column(Modifier.padding(16.dp).verticalScroll(rememberScrollState())) {
        RangeItem(stringResource(R.string.speed_rate), editor.speed, commit)
        RangeItem(stringResource(R.string.pitch_rate), editor.pitch, commit)
        // Languages the device has voices for; none picked means the book's language.
        ChoiceItem("زبان", listOf(null) + languages, editor.language.value, { it?.locale?.displayName ?: "زبان کتاب" }) {
            editor.language.set(it)
            commit()
        }
        // Voice choices come from the editor's supported values; null keeps the default voice.
        ChoiceItem(stringResource(R.string.tts_voice), listOf(null) + editor.voice.supportedValues, editor.voice.value, { it?.value ?: "پیش‌فرض" }) {
            editor.voice.set(it)
            commit()
        }
    }
}

@Composable
private fun RangeItem(title: String, preference: RangePreference<Double>, commit: () -> Unit) {
    val range = preference.supportedRange
    // Clamping keeps a saved value outside the supported range from being handed to the slider.
    val value = preference.effectiveValue.coerceIn(range)
    // Locale.US keeps ASCII digits and a dot whatever the device language is.
    Text("$title: ${String.format(Locale.US, "%.1f", value)}")
    // One stop per 0.1, the editor's step.
    Slider(
        value = value.toFloat(),
        onValueChange = {
            preference.set((it * 10).roundToInt() / 10.0)
            commit()
        },
        valueRange = range.start.toFloat()..range.endInclusive.toFloat(),
        steps = ((range.endInclusive - range.start) * 10).roundToInt() - 1,
    )
}

/**
 * A row is selected when its value equals the selected value, so null matches the entry for the
 * book's language or the default voice.
 */
@Composable
private fun <T> ChoiceItem(title: String, values: List<T>, selected: T, label: (T) -> String, onSelect: (T) -> Unit) {
    Text(title, style = MaterialTheme.typography.titleSmall)
    values.forEach { value ->
        Row(verticalAlignment = Alignment.CenterVertically) {
            RadioButton(selected = value == selected, onClick = { onSelect(value) })
            Text(label(value))
        }
    }
}
