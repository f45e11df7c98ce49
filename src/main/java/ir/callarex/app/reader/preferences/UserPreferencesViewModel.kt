/*
 * Connects a reader's saved preferences to its settings editor and its navigator. The editor is
 * built once from the preferences loaded at that moment. commit saves the editor's current
 * preferences, and bind pushes each value of the manager's flow into the navigator while its owner
 * is started. The companion chooses the editor factory from the type of the reader data.
 */
package ir.callarex.app.reader.preferences

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import ir.callarex.app.reader.EpubReaderInitData
import ir.callarex.app.reader.MediaReaderInitData
import ir.callarex.app.reader.PdfReaderInitData
import ir.callarex.app.reader.ReaderInitData
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.readium.adapter.exoplayer.audio.ExoPlayerPreferences
import org.readium.adapter.exoplayer.audio.ExoPlayerSettings
import org.readium.adapter.pdfium.navigator.PdfiumPreferences
import org.readium.adapter.pdfium.navigator.PdfiumSettings
import org.readium.r2.navigator.epub.EpubPreferences
import org.readium.r2.navigator.epub.EpubSettings
import org.readium.r2.navigator.preferences.Configurable
import org.readium.r2.navigator.preferences.PreferencesEditor

/**
 * The reader's preferences of one kind: the settings sheet edits them through [editor], [commit]
 * saves them, and a bound navigator follows every saved change.
 */
class UserPreferencesViewModel<S : Configurable.Settings, P : Configurable.Preferences<P>>(
    private val viewModelScope: CoroutineScope,
    private val preferencesManager: PreferencesManager<P>,
    createPreferencesEditor: (P) -> PreferencesEditor<P>,
) {
    /**
     * The editor is created once, so changes saved to the manager from elsewhere later do not
     * reach it.
     */
    val editor: PreferencesEditor<P> = createPreferencesEditor(preferencesManager.preferences.value)

    fun bind(configurable: Configurable<S, P>, lifecycleOwner: LifecycleOwner) {
        lifecycleOwner.lifecycleScope.launch {
            // Collection stops below STARTED and restarts on STARTED; because the flow is a
            // StateFlow, the navigator gets the latest preferences again on each restart.
            lifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                preferencesManager.preferences.collect { configurable.submitPreferences(it) }
            }
        }
    }

    fun commit() {
        // editor.preferences is read when the coroutine runs. The view model's scope lets the save
        // finish after the sheet closes.
        viewModelScope.launch { preferencesManager.setPreferences(editor.preferences) }
    }

    companion object {
        /** The preferences of the book's navigator; null for books without settings (images). */
        operator fun invoke(viewModelScope: CoroutineScope, readerInitData: ReaderInitData): UserPreferencesViewModel<*, *>? =
            when (readerInitData) {
                is EpubReaderInitData -> UserPreferencesViewModel<EpubSettings, EpubPreferences>(
                    viewModelScope, readerInitData.preferencesManager, readerInitData.navigatorFactory::createPreferencesEditor
                )
                is PdfReaderInitData -> UserPreferencesViewModel<PdfiumSettings, PdfiumPreferences>(
                    viewModelScope, readerInitData.preferencesManager, readerInitData.navigatorFactory::createPreferencesEditor
                )
                is MediaReaderInitData -> UserPreferencesViewModel<ExoPlayerSettings, ExoPlayerPreferences>(
                    viewModelScope, readerInitData.preferencesManager, readerInitData.navigatorFactory::createPreferencesEditor
                )
                else -> null
            }
    }
}
