package ir.callarex.app.reader.tts

import ir.callarex.app.reader.tts.hybrid.TtsPlaybackConfig
import org.readium.navigator.media.tts.android.AndroidTtsEngine
import org.readium.navigator.media.tts.android.AndroidTtsPreferences
import org.readium.navigator.media.tts.android.AndroidTtsPreferencesEditor
import org.readium.r2.navigator.preferences.DoubleIncrement
import org.readium.r2.navigator.preferences.EnumPreference
import org.readium.r2.navigator.preferences.Preference
import org.readium.r2.navigator.preferences.PreferencesEditor
import org.readium.r2.navigator.preferences.RangePreference
import org.readium.r2.navigator.preferences.map
import org.readium.r2.navigator.preferences.withSupportedRange
import org.readium.r2.navigator.preferences.withSupportedValues
import org.readium.r2.shared.util.Language

/**
 * Wraps the Android TTS editor to bound pitch and speed, and to expose a single voice for the
 * current language instead of the whole per-language voice map.
 */
class TtsPreferencesEditor(
    internal val editor: AndroidTtsPreferencesEditor,
    private val availableVoices: Set<AndroidTtsEngine.Voice>,
) : PreferencesEditor<AndroidTtsPreferences> {

    init {
        // Clamp the stored pitch and speed before exposing the fields.
        editor.pitch.value?.let { editor.pitch.set(TtsPlaybackConfig.clamp(it)) }
        editor.speed.value?.let { editor.speed.set(TtsPlaybackConfig.clamp(it)) }
    }

    val language: Preference<Language?> = editor.language

    /**
     * Speech pitch.
     *
     * Allowed values: `[0.5 .. 2.0]`.
     */
    val pitch: RangePreference<Double> =
        editor.pitch.withSupportedRange(0.5..2.0, DoubleIncrement(0.1))

    /**
     * Speech rate. Allowed values range from 0.5 to 2.0.
     */
    val speed: RangePreference<Double> =
        editor.speed.withSupportedRange(0.5..2.0, DoubleIncrement(0.1))

    /**
     * TTS voice.
     *
     * Allowed values: the voices installed locally matching the effective [language], ignoring regions.
     * If there's no effective language, no voice is available.
     */
    val voice: EnumPreference<AndroidTtsEngine.Voice.Id?> = run {
        // We drop the region, as we don't want to ignore the voices of fr-BE when the publication language is fr-FR for example.
        val currentLanguage = language.effectiveValue
            ?.removeRegion()

        // Reads and writes only the entry for the region-less effective language; with no such
        // language the getter yields null and setting returns the map unchanged.
        editor.voices.map<Map<Language, AndroidTtsEngine.Voice.Id>, AndroidTtsEngine.Voice.Id?>(
            { voices ->
                currentLanguage?.let { voices[it] }
            },
            { voice ->
                val value = editor.voices.value ?: emptyMap()
                currentLanguage?.let { value.update(it, voice) } ?: value
            },
        )
            .withSupportedValues(
                availableVoices.filter { it.language.removeRegion() == currentLanguage }
                    .map { it.id }
            )
    }

    /**
     * Reflects the wrapped editor, including the pitch and speed clamped at construction.
     */
    override val preferences: AndroidTtsPreferences
        get() = editor.preferences

    override fun clear() {
        editor.clear()
    }

    /**
     * Returns a new map where a null value removes the key and any other value adds or replaces
     * it; the receiver is not modified.
     */
    internal fun <K, V> Map<K, V>.update(key: K, value: V?): Map<K, V> =
        toMutableMap()
            .apply {
                if (value == null) {
                    remove(key)
                } else {
                    put(key, value)
                }
            }
            .toMap()
}
