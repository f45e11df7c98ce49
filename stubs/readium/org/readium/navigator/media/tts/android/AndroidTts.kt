// Stands in for Readium's navigator (a renderer), for local runs and tests: the speech engine on
// the platform's TextToSpeech, with its settings, preferences and editor.
package org.readium.navigator.media.tts.android

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import androidx.media3.common.PlaybackException
import androidx.media3.common.PlaybackParameters
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.readium.navigator.media.tts.TtsEngine
import org.readium.navigator.media.tts.TtsEngineProvider
import org.readium.r2.navigator.preferences.DoubleIncrement
import org.readium.r2.navigator.preferences.Preference
import org.readium.r2.navigator.preferences.PreferencesEditor
import org.readium.r2.navigator.preferences.RangePreference
import org.readium.r2.navigator.preferences.SimplePreference
import org.readium.r2.navigator.preferences.withSupportedRange
import org.readium.r2.shared.publication.Metadata
import org.readium.r2.shared.publication.Publication
import org.readium.r2.shared.util.Language
import org.readium.r2.shared.util.Try

data class AndroidTtsDefaults(val language: Language? = null, val pitch: Double? = null, val speed: Double? = null)

data class AndroidTtsSettings(
    override val language: Language,
    val voices: Map<Language, AndroidTtsEngine.Voice.Id>,
    val pitch: Double,
    val speed: Double,
    override val overrideContentLanguage: Boolean,
) : TtsEngine.Settings

data class AndroidTtsPreferences(
    override val language: Language? = null,
    val pitch: Double? = null,
    val speed: Double? = null,
    val voices: Map<Language, AndroidTtsEngine.Voice.Id>? = null,
) : TtsEngine.Preferences<AndroidTtsPreferences> {
    override fun plus(other: AndroidTtsPreferences) = AndroidTtsPreferences(
        other.language ?: language, other.pitch ?: pitch, other.speed ?: speed, other.voices ?: voices,
    )
}

/** The settings in force: the chosen values, else the defaults, else the publication's language. */
private fun settingsOf(p: AndroidTtsPreferences, metadata: Metadata, defaults: AndroidTtsDefaults) = AndroidTtsSettings(
    language = p.language ?: defaults.language ?: metadata.languages.firstOrNull()?.let { Language(it) } ?: Language(Locale.getDefault()),
    voices = p.voices.orEmpty(),
    pitch = p.pitch ?: defaults.pitch ?: 1.0,
    speed = p.speed ?: defaults.speed ?: 1.0,
    overrideContentLanguage = p.language != null,
)

class AndroidTtsPreferencesEditor(
    initialPreferences: AndroidTtsPreferences,
    private val metadata: Metadata,
    private val defaults: AndroidTtsDefaults,
) : PreferencesEditor<AndroidTtsPreferences> {
    override var preferences: AndroidTtsPreferences = initialPreferences
        private set

    private val effective get() = settingsOf(preferences, metadata, defaults)

    val language: Preference<Language?> =
        SimplePreference({ preferences.language }, { preferences = preferences.copy(language = it) }, { effective.language })

    val pitch: RangePreference<Double> =
        SimplePreference({ preferences.pitch }, { preferences = preferences.copy(pitch = it) }, { effective.pitch })
            .withSupportedRange(0.1..4.0, DoubleIncrement(0.1))

    val speed: RangePreference<Double> =
        SimplePreference({ preferences.speed }, { preferences = preferences.copy(speed = it) }, { effective.speed })
            .withSupportedRange(0.1..4.0, DoubleIncrement(0.1))

    val voices: Preference<Map<Language, AndroidTtsEngine.Voice.Id>> =
        SimplePreference({ preferences.voices }, { preferences = preferences.copy(voices = it) }, { effective.voices })

    override fun clear() {
        preferences = AndroidTtsPreferences()
    }
}

class AndroidTtsEngine internal constructor(
    context: Context,
    private val metadata: Metadata,
    private val defaults: AndroidTtsDefaults,
    private val voiceSelector: (Language?, Set<Voice>) -> Voice?,
    initialPreferences: AndroidTtsPreferences,
) : TtsEngine<AndroidTtsSettings, AndroidTtsPreferences, AndroidTtsEngine.Error, AndroidTtsEngine.Voice> {

    sealed class Error(override val message: String) : TtsEngine.Error {
        override val cause: org.readium.r2.shared.util.Error? get() = null

        data object Unknown : Error("Unknown speech error.")
        data object InvalidRequest : Error("Invalid speech request.")
        data object Network : Error("Network error in the speech engine.")
        data object NetworkTimeout : Error("Network timeout in the speech engine.")
        data object NotInstalledYet : Error("The voice is not installed yet.")
        data object Output : Error("Audio output failed.")
        data object Service : Error("The speech service failed.")
        data object Synthesis : Error("Speech synthesis failed.")
        data class LanguageMissingData(val language: Language) : Error("No voice data for $language.")

        internal companion object {
            fun of(code: Int): Error = when (code) {
                TextToSpeech.ERROR_INVALID_REQUEST -> InvalidRequest
                TextToSpeech.ERROR_NETWORK -> Network
                TextToSpeech.ERROR_NETWORK_TIMEOUT -> NetworkTimeout
                TextToSpeech.ERROR_NOT_INSTALLED_YET -> NotInstalledYet
                TextToSpeech.ERROR_OUTPUT -> Output
                TextToSpeech.ERROR_SERVICE -> Service
                TextToSpeech.ERROR_SYNTHESIS -> Synthesis
                else -> Unknown
            }
        }
    }

    data class Voice(val id: Id, override val language: Language, val quality: Int = android.speech.tts.Voice.QUALITY_NORMAL, val requiresNetwork: Boolean = false) :
        TtsEngine.Voice {
        @JvmInline
        value class Id(val value: String)
    }

    private var listener: TtsEngine.Listener<Error>? = null

    // Speech starts when the service is bound; requests made before go through its own queue.
    private val tts = TextToSpeech(context.applicationContext) {}.apply {
        setOnUtteranceProgressListener(object : UtteranceProgressListener() {
            override fun onStart(utteranceId: String) { listener?.onStart(TtsEngine.RequestId(utteranceId)) }
            override fun onDone(utteranceId: String) { listener?.onDone(TtsEngine.RequestId(utteranceId)) }
            override fun onStop(utteranceId: String, interrupted: Boolean) {
                val id = TtsEngine.RequestId(utteranceId)
                if (interrupted) listener?.onInterrupted(id) else listener?.onFlushed(id)
            }
            override fun onRangeStart(utteranceId: String, start: Int, end: Int, frame: Int) {
                listener?.onRange(TtsEngine.RequestId(utteranceId), start until end)
            }
            @Deprecated("Deprecated in Java")
            override fun onError(utteranceId: String) = onError(utteranceId, TextToSpeech.ERROR)
            override fun onError(utteranceId: String, errorCode: Int) {
                listener?.onError(TtsEngine.RequestId(utteranceId), Error.of(errorCode))
            }
        })
    }

    private val _settings = MutableStateFlow(settingsOf(initialPreferences, metadata, defaults))
    override val settings: StateFlow<AndroidTtsSettings> get() = _settings

    override val voices: Set<Voice>
        get() = tts.voices.orEmpty().map { Voice(Voice.Id(it.name), Language(it.locale), it.quality, it.isNetworkConnectionRequired) }.toSet()

    override fun submitPreferences(preferences: AndroidTtsPreferences) {
        _settings.value = settingsOf(preferences, metadata, defaults)
    }

    override fun setListener(listener: TtsEngine.Listener<Error>?) {
        this.listener = listener
    }

    override fun speak(requestId: TtsEngine.RequestId, text: String, language: Language?) {
        val s = settings.value
        val lang = language ?: s.language
        val chosen = s.voices[lang] ?: voiceSelector(lang, voices)?.id
        val voice = chosen?.let { id -> tts.voices.orEmpty().firstOrNull { it.name == id.value } }
        if (voice != null) {
            tts.voice = voice
        } else if (tts.setLanguage(lang.locale) == TextToSpeech.LANG_MISSING_DATA) {
            listener?.onError(requestId, Error.LanguageMissingData(lang))
            return
        }
        tts.setPitch(s.pitch.toFloat())
        tts.setSpeechRate(s.speed.toFloat())
        tts.speak(text, TextToSpeech.QUEUE_ADD, Bundle(), requestId.value)
    }

    override fun stop() {
        tts.stop()
    }

    override fun close() {
        listener = null
        tts.shutdown()
    }

    companion object {
        /** Opens the system screen that installs voice data. */
        fun requestInstallVoice(context: Context) {
            val intent = Intent(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            if (intent.resolveActivity(context.packageManager) != null) context.startActivity(intent)
        }
    }
}

class AndroidTtsEngineProvider(
    private val context: Context,
    private val defaults: AndroidTtsDefaults = AndroidTtsDefaults(),
    private val voiceSelector: (Language?, Set<AndroidTtsEngine.Voice>) -> AndroidTtsEngine.Voice? = { _, _ -> null },
) : TtsEngineProvider<AndroidTtsSettings, AndroidTtsPreferences, AndroidTtsPreferencesEditor, AndroidTtsEngine.Error, AndroidTtsEngine.Voice> {

    // This stub always succeeds and returns before the TextToSpeech service has bound, and the
    // service's init result is ignored. Readium's provider waits for initialization and returns a
    // failure when it does not succeed.
    override suspend fun createEngine(
        publication: Publication,
        initialPreferences: AndroidTtsPreferences,
    ): Try<TtsEngine<AndroidTtsSettings, AndroidTtsPreferences, AndroidTtsEngine.Error, AndroidTtsEngine.Voice>, org.readium.r2.shared.util.Error> =
        Try.success(AndroidTtsEngine(context, publication.metadata, defaults, voiceSelector, initialPreferences))

    override fun createPreferencesEditor(publication: Publication, initialPreferences: AndroidTtsPreferences) =
        AndroidTtsPreferencesEditor(initialPreferences, publication.metadata, defaults)

    override fun createEmptyPreferences() = AndroidTtsPreferences()

    override fun getPlaybackParameters(settings: AndroidTtsSettings) = PlaybackParameters(settings.speed.toFloat(), settings.pitch.toFloat())

    override fun updatePlaybackParameters(previousPreferences: AndroidTtsPreferences, playbackParameters: PlaybackParameters) =
        previousPreferences.copy(speed = playbackParameters.speed.toDouble(), pitch = playbackParameters.pitch.toDouble())

    override fun mapEngineError(error: AndroidTtsEngine.Error) = PlaybackException(
        error.message, null,
        when (error) {
            AndroidTtsEngine.Error.Network -> PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED
            AndroidTtsEngine.Error.NetworkTimeout -> PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT
            else -> PlaybackException.ERROR_CODE_UNSPECIFIED
        },
    )
}
