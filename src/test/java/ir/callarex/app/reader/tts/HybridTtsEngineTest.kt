package ir.callarex.app.reader.tts

import android.os.Looper
import ir.callarex.app.AppTestRunner
import ir.callarex.app.reader.tts.hybrid.HybridTtsEngine
import java.io.File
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
import org.robolectric.shadows.ShadowTextToSpeech

@RunWith(AppTestRunner::class)
class HybridTtsEngineTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun persianGoesToThePiperPathAndOtherTextToAndroidTts() {
        val publication = Publication(Manifest(metadata = Metadata(identifier = "urn:test:hybrid")))
        val android = runBlocking {
            (AndroidTtsEngineProvider(app).createEngine(publication, AndroidTtsPreferences()) as Try.Success).value as AndroidTtsEngine
        }
        val voiceDir = File(app.filesDir, "voice")
        val engine = HybridTtsEngine(app, android, File(voiceDir, "model.onnx"), File(voiceDir, "config.json"), 22050)
        val errors = mutableMapOf<String, AndroidTtsEngine.Error>()
        engine.setListener(object : TtsEngine.Listener<AndroidTtsEngine.Error> {
            override fun onStart(requestId: TtsEngine.RequestId) {}
            override fun onRange(requestId: TtsEngine.RequestId, range: IntRange) {}
            override fun onInterrupted(requestId: TtsEngine.RequestId) {}
            override fun onFlushed(requestId: TtsEngine.RequestId) {}
            override fun onDone(requestId: TtsEngine.RequestId) {}
            override fun onError(requestId: TtsEngine.RequestId, error: AndroidTtsEngine.Error) {
                errors[requestId.value] = error
            }
        })
        val system = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())

        engine.speak(TtsEngine.RequestId("en"), "The sea was calm.", Language("en"))
        // Arabic script routes to the Persian pipeline whatever the language says.
        engine.speak(TtsEngine.RequestId("fa"), "دریا آرام بود.", Language("en"))
        val deadline = System.currentTimeMillis() + 10_000
        while ("fa" !in errors && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }

        assertEquals(listOf("The sea was calm."), system.spokenTextList)
        // espeak-ng (native library and data) is not on the JVM: the Persian sentence fails as a synthesis error.
        assertEquals(mapOf("fa" to AndroidTtsEngine.Error.Synthesis), errors)
        engine.close()
    }
}
