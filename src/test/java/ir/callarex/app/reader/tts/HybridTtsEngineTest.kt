package ir.callarex.app.reader.tts

import android.os.Looper
import ir.callarex.app.AppTestRunner
import ir.callarex.app.reader.tts.hybrid.HybridTtsEngine
import ir.callarex.app.reader.tts.voice.VoiceModelManager
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.readium.navigator.media.tts.TtsEngine
import org.readium.navigator.media.tts.android.AndroidTtsEngine
import org.readium.navigator.media.tts.android.AndroidTtsEngineProvider
import org.readium.navigator.media.tts.android.AndroidTtsPreferences
import org.readium.r2.shared.publication.Manifest
import org.readium.r2.shared.publication.Metadata
import org.readium.r2.shared.publication.Publication
import org.readium.r2.shared.util.Language
import org.readium.r2.shared.util.Try
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowTextToSpeech

@RunWith(AppTestRunner::class)
class HybridTtsEngineTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun persianIsReadAloudWithTheDownloadedVoiceAndOtherTextWithAndroidTts() {
        // The voice as the reader's voice chooser downloads and selects it; the engine as the
        // reader's read-aloud navigator makes it for the selected voice.
        val manager = VoiceModelManager.get(app)
        runBlocking { manager.selectInstalled(manager.install(manager.fetchCatalog().single { it.id == "halilrud" })) }
        val voice = manager.selectedInstalledVoice()!!
        val publication = Publication(Manifest(metadata = Metadata(identifier = "urn:test:hybrid")))
        val android = runBlocking {
            (AndroidTtsEngineProvider(app).createEngine(publication, AndroidTtsPreferences()) as Try.Success).value as AndroidTtsEngine
        }
        val engine = HybridTtsEngine(app, android, voice.modelFile, voice.configFile, voice.sampleRate)
        val events = mutableListOf<String>()
        engine.setListener(object : TtsEngine.Listener<AndroidTtsEngine.Error> {
            override fun onStart(requestId: TtsEngine.RequestId) {}
            override fun onRange(requestId: TtsEngine.RequestId, range: IntRange) {}
            override fun onInterrupted(requestId: TtsEngine.RequestId) {}
            override fun onFlushed(requestId: TtsEngine.RequestId) {}
            override fun onDone(requestId: TtsEngine.RequestId) { events += "${requestId.value} done" }
            override fun onError(requestId: TtsEngine.RequestId, error: AndroidTtsEngine.Error) {
                events += "${requestId.value} $error"
            }
        })
        val played = mutableListOf<Pair<Int, Int>>()
        ShadowAudioTrack.addAudioDataListener { _, bytes, format -> played += format.sampleRate to bytes.size / 2 }
        val system = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())

        engine.speak(TtsEngine.RequestId("en"), "The sea was calm.", Language("en"))
        // Arabic script routes to the Persian pipeline whatever the language says; a Latin name and
        // marks alone are read as espeak reads them in a Persian text.
        engine.speak(TtsEngine.RequestId("fa"), "سلام دنیا. گرگ در جنگل بود. ؟! Harry Potter.", Language("en"))
        val deadline = System.currentTimeMillis() + 20_000
        while (events.none { it.startsWith("fa") } && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        engine.close()

        assertEquals(listOf("The sea was calm."), system.spokenTextList)
        assertEquals(listOf("en done", "fa done"), events)
        // espeak-ng gives "salˈɑm dˈonjɑ . ɡˈoːrɡ dˈar dʒˈanɡal bˈuːd . ؟ ! hˈaɹi pˈɒtə ." (no language
        // switches, no clause of marks alone): each phoneme, space and mark the voice knows is an id
        // between pads, with start and end: 113 ids, and the stand-in model makes one sample for each.
        assertEquals(listOf(22050 to 113), played)
    }
}
