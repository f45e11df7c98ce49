/*
 * Groups what starting Android text-to-speech reading needs: a media service facade, a TTS
 * navigator factory typed to the Android engine's settings, preferences, errors and voices, and a
 * manager for those preferences.
 */
package ir.callarex.app.reader

import ir.callarex.app.reader.preferences.PreferencesManager
import org.readium.navigator.media.tts.TtsNavigatorFactory
import org.readium.navigator.media.tts.android.AndroidTtsEngine
import org.readium.navigator.media.tts.android.AndroidTtsPreferences
import org.readium.navigator.media.tts.android.AndroidTtsPreferencesEditor
import org.readium.navigator.media.tts.android.AndroidTtsSettings

class TtsInitData(
    val mediaServiceFacade: MediaServiceFacade,
    val navigatorFactory: TtsNavigatorFactory<AndroidTtsSettings, AndroidTtsPreferences, AndroidTtsPreferencesEditor, AndroidTtsEngine.Error, AndroidTtsEngine.Voice>,
    val preferencesManager: PreferencesManager<AndroidTtsPreferences>,
)
