/*
 * Builds the text-to-speech navigator factory for a publication. An object provider wraps the
 * stock Android TTS provider. When the Android engine is created and a voice model is installed,
 * it hands back a HybridTtsEngine built around that Android engine; otherwise it returns the
 * Android engine. Every preference and playback call goes straight to the Android provider. A
 * cheap language and script guess is computed once, outside the provider, and only logged. Text
 * handed to the navigator is split into sentences for the publication's language.
 */
package ir.callarex.app.reader

import android.app.Application
import android.content.Context
import ir.callarex.app.reader.tts.TtsTextTokenizer
import ir.callarex.app.reader.tts.hybrid.HybridTtsEngine
import ir.callarex.app.reader.tts.voice.VoiceModelManager
import org.readium.navigator.media.common.DefaultMediaMetadataProvider
import org.readium.navigator.media.tts.TtsEngine
import org.readium.navigator.media.tts.TtsEngineProvider
import org.readium.navigator.media.tts.TtsNavigatorFactory
import org.readium.navigator.media.tts.android.AndroidTtsDefaults
import org.readium.navigator.media.tts.android.AndroidTtsEngine
import org.readium.navigator.media.tts.android.AndroidTtsEngineProvider
import org.readium.navigator.media.tts.android.AndroidTtsPreferences
import org.readium.navigator.media.tts.android.AndroidTtsPreferencesEditor
import org.readium.navigator.media.tts.android.AndroidTtsSettings
import org.readium.r2.shared.publication.Publication
import org.readium.r2.shared.util.tokenizer.DefaultTextContentTokenizer
import org.readium.r2.shared.util.tokenizer.TextUnit
import timber.log.Timber

fun provideTtsNavigatorFactory(
    context: Context,
    publication: Publication
): TtsNavigatorFactory<
    AndroidTtsSettings,
    AndroidTtsPreferences,
    AndroidTtsPreferencesEditor,
    AndroidTtsEngine.Error,
    AndroidTtsEngine.Voice
> {
    // The `as` cast throws ClassCastException if the application context is not an Application;
    // both the provider and the navigator factory need one.
    val application = context.applicationContext as Application
    val appContext = application.applicationContext
    // The trailing lambda ignores both of its arguments and always returns null.
    val baseProvider = AndroidTtsEngineProvider(
        application,
        AndroidTtsDefaults()
    ) { _, _ -> null }

    // ── Cheap language + script detection ──
    val pubLang = publication.metadata.languages.firstOrNull()?.lowercase() ?: "und"
    // The sample joins the title with at most eight reading-order titles and eight
    // table-of-contents titles, dropping nulls. A book with no titles at all gives an empty
    // sample, so looksPersian is false.
    val sample = listOfNotNull(
        publication.metadata.title,
        *publication.readingOrder.take(8)
            .mapNotNull { it.title }
            .toTypedArray(),
        *publication.tableOfContents.take(8)
            .mapNotNull { it.title }
            .toTypedArray()
    ).joinToString(" ")

    // A single character in the Arabic-script block U+0600–U+06FF is enough to match, so Arabic or
    // Urdu titles also set this flag.
    val looksPersian = sample.contains(Regex("[\\u0600-\\u06FF]"))
    // Tags are lowercased first, so "fa-IR" becomes "fa-ir" and matches. The "und" fallback never
    // matches, which leaves the script check to decide.
    val isPersian = pubLang.startsWith("fa") || pubLang.startsWith("per") || 
                    pubLang.startsWith("fas") || looksPersian

    Timber.d(
        "🧠 [TTS] Detected publication language: $pubLang  → isPersian=$isPersian" +
        "  (looksPersian=$looksPersian, sampleLen=${sample.length})"
    )

    // Wraps the Android provider and switches to the hybrid engine when a voice model is installed
    val finalProvider = object : TtsEngineProvider<
        AndroidTtsSettings,
        AndroidTtsPreferences,
        AndroidTtsPreferencesEditor,
        AndroidTtsEngine.Error,
        AndroidTtsEngine.Voice
    > {
        // The Android engine is always created first, because the hybrid engine needs it as its
        // delegate. Only its success is ever swapped for the hybrid engine.
        override suspend fun createEngine(
            publication: Publication,
            initialPreferences: AndroidTtsPreferences
        ): org.readium.r2.shared.util.Try<
            TtsEngine<AndroidTtsSettings, AndroidTtsPreferences, AndroidTtsEngine.Error, AndroidTtsEngine.Voice>,
            org.readium.r2.shared.util.Error
        > {
            val baseResult = baseProvider.createEngine(publication, initialPreferences)
            Timber.d("🟣 Creating HybridTtsEngine (publicationPersian=$isPersian, language=$pubLang)")
            if (baseResult is org.readium.r2.shared.util.Try.Success) {
                // This cast holds because baseProvider is an AndroidTtsEngineProvider; any other
                // engine type would throw here.
                val androidEngine = baseResult.value as AndroidTtsEngine
                // A null voice means no voice model is selected and installed, so playback stays
                // on plain Android TTS.
                val selectedVoice = VoiceModelManager.get(appContext).selectedInstalledVoice()
                if (selectedVoice == null) {
                    Timber.w("No verified Bookhaven voice is installed; using Android TTS.")
                    return baseResult
                }
                // The hybrid engine gets the Android engine plus the voice's model file, config
                // file and sample rate.
                val hybridEngine = HybridTtsEngine(
                    appContext, androidEngine,
                    selectedVoice.modelFile,
                    selectedVoice.configFile,
                    selectedVoice.sampleRate
                )
                return org.readium.r2.shared.util.Try.success(hybridEngine)
            }
            // The failure is rewrapped with the same error value, so callers see the Android
            // provider's error unchanged.
            if (baseResult is org.readium.r2.shared.util.Try.Failure) {
                Timber.e("❌ Failed to create AndroidTtsEngine: ${baseResult.value}")
                return org.readium.r2.shared.util.Try.failure(baseResult.value)
            }
            return baseResult
        }

        // The preferences editor, empty preferences, playback parameters and error mapping all
        // come from the Android provider. Preferences therefore behave the same whichever engine
        // createEngine returns.
        override fun createPreferencesEditor(
            publication: Publication,
            initialPreferences: AndroidTtsPreferences
        ): AndroidTtsPreferencesEditor =
            baseProvider.createPreferencesEditor(publication, initialPreferences)

        override fun createEmptyPreferences(): AndroidTtsPreferences =
            baseProvider.createEmptyPreferences()

        override fun getPlaybackParameters(settings: AndroidTtsSettings) =
            baseProvider.getPlaybackParameters(settings)

        override fun updatePlaybackParameters(
            previousPreferences: AndroidTtsPreferences,
            playbackParameters: androidx.media3.common.PlaybackParameters
        ): AndroidTtsPreferences =
            baseProvider.updatePlaybackParameters(previousPreferences, playbackParameters)

        override fun mapEngineError(error: AndroidTtsEngine.Error): androidx.media3.common.PlaybackException =
            baseProvider.mapEngineError(error)
    }

    // The tokenizer lambda runs per language. It splits content into sentences and wraps the
    // result in TtsTextTokenizer.
    return TtsNavigatorFactory(
        application,
        publication,
        finalProvider,
        { language ->
            TtsTextTokenizer(
                DefaultTextContentTokenizer(TextUnit.Sentence, language)
            )
        },
        DefaultMediaMetadataProvider()
    )
}
