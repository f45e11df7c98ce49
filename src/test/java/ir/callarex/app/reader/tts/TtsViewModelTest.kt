/*
 * Drives the read-aloud view model through a one-chapter XHTML publication of three sentences,
 * with Robolectric's TextToSpeech shadow as the speech engine. Each test builds the view model
 * from the shared scope and the init data, starts reading, then checks the highlight flow, the
 * play and controls state, and the media session published through the facade. Nothing moves until
 * the main looper is idled, so every step is followed by idle() before its assertions. tearDown
 * stops reading before it cancels the scope.
 */
package ir.callarex.app.reader.tts

import android.os.Looper
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import ir.callarex.app.AppTestRunner
import ir.callarex.app.reader.ImageReaderInitData
import ir.callarex.app.reader.MediaServiceFacade
import ir.callarex.app.reader.TtsInitData
import ir.callarex.app.reader.preferences.PreferencesManager
import ir.callarex.app.reader.provideTtsNavigatorFactory
import java.io.File
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.readium.navigator.media.tts.android.AndroidTtsPreferences
import org.readium.r2.shared.publication.Link
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.publication.Manifest
import org.readium.r2.shared.publication.Metadata
import org.readium.r2.shared.publication.Publication
import org.readium.r2.shared.util.Url
import org.readium.r2.shared.util.data.SingleResourceContainer
import org.readium.r2.shared.util.mediatype.MediaType
import org.readium.r2.shared.util.resource.BytesResource
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

@RunWith(AppTestRunner::class)
class TtsViewModelTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * MainScope runs on the main looper under Robolectric, so collectors launched here only
     * advance when the looper is idled.
     */
    private val scope = MainScope()
    private val chapter = Url("chapter1.xhtml")!!
    /**
     * The paragraph splits into three sentences, and those three are the utterances the assertions
     * expect.
     */
    private val publication = Publication(
        Manifest(
            metadata = Metadata(identifier = "urn:test:tts", languages = listOf("en")),
            readingOrder = listOf(Link(chapter, MediaType.XHTML)),
        ),
        SingleResourceContainer(
            chapter,
            BytesResource("<html><body><p>The ship left at dawn. The sea was calm. Nobody spoke.</p></body></html>".toByteArray()),
        ),
    )
    /**
     * The facade publishes the media session; startReading waits for it, and the tests read the
     * player from it.
     */
    private val facade = MediaServiceFacade(app)
    /**
     * The factory result is nullable; !! makes the test fail at construction if read-aloud cannot
     * be set up for this publication.
     */
    private val tts = TtsViewModel(scope, ImageReaderInitData(1L, publication, null, ttsInitData()))!!

    /**
     * Preferences are kept in a DataStore file under filesDir and serialised as the speed alone:
     * the encoder writes the speed as text, and the decoder parses it back, so unparseable text
     * gives a null speed.
     */
    private fun ttsInitData(): TtsInitData = runBlocking {
        val store = PreferenceDataStoreFactory.create { File(app.filesDir, "tts-test.preferences_pb") }
        val preferences = PreferencesManager.load(store, "tts", AndroidTtsPreferences(), { "${it.speed}" }, { AndroidTtsPreferences(speed = it.toDoubleOrNull()) })
        TtsInitData(facade, provideTtsNavigatorFactory(app, publication), preferences)
    }

    @After
    fun tearDown() {
        // Reading is stopped while the scope is still alive, so its teardown work can still run
        // before the scope is cancelled.
        tts.stop()
        scope.cancel()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * The shadow only exposes the most recent TextToSpeech instance, which is the one the current
     * session speaks through.
     */
    private fun engine(): ShadowTextToSpeech = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())

    private fun highlighted(): String? = tts.highlight.value?.text?.highlight

    /**
     * Starts reading and keeps the speech engine's progress to the test: Robolectric's engine ends
     * each utterance at once, so its callbacks go to a listener that ignores them, and the
     * engine's own listener is returned to be called by hand.
     */
    private fun startReading(): UtteranceProgressListener {
        tts.readFrom(Locator(chapter, MediaType.XHTML))
        // Tasks run one at a time rather than through idle(), so the shadow's instant utterance
        // callbacks cannot carry reading to the end before the listener is swapped.
        while (facade.session.value == null) shadowOf(Looper.getMainLooper()).runOneTask()
        val engineListener = engine().utteranceProgressListener
        ShadowTextToSpeech.getLastTextToSpeechInstance().setOnUtteranceProgressListener(object : UtteranceProgressListener() {
            override fun onStart(utteranceId: String) {}
            override fun onDone(utteranceId: String) {}
            @Deprecated("Deprecated in Java")
            override fun onError(utteranceId: String) {}
        })
        // After the swap the first sentence is queued, but its completion is swallowed, so reading
        // stays on it.
        idle()
        return engineListener
    }

    @Test
    fun highlightFollowsTheSpokenSentenceToTheEnd() {
        val highlights = mutableListOf<String?>()
        scope.launch { tts.highlight.collect { highlights += it?.text?.highlight } }
        tts.readFrom(Locator(chapter, MediaType.XHTML))
        idle()

        // Five values: the initial null, the three sentences in order, and null once the book is
        // finished.
        assertEquals(listOf(null, "The ship left at dawn.", "The sea was calm.", "Nobody spoke.", null), highlights)
        // The engine spoke exactly the sentences that were highlighted, in the same order.
        assertEquals(highlights.filterNotNull(), engine().spokenTextList)
        // At the end of the book read-aloud ends by itself.
        assertFalse(tts.showControls.value)
    }

    @Test
    fun controlsPauseResumeAndSkipSentences() {
        val engineListener = startReading()
        assertTrue(tts.showControls.value)
        assertTrue(tts.isPlaying.value)
        assertEquals("The ship left at dawn.", highlighted())

        tts.pause()
        idle()
        assertFalse(tts.isPlaying.value)
        assertTrue(engine().isStopped)
        tts.play()
        idle()
        assertTrue(tts.isPlaying.value)
        // Resuming speaks the paused sentence again from its start.
        assertEquals("The ship left at dawn.", engine().lastSpokenText)

        tts.next()
        idle()
        assertEquals("The sea was calm.", highlighted())
        tts.previous()
        idle()
        assertEquals("The ship left at dawn.", highlighted())
        assertEquals(highlighted(), engine().lastSpokenText)
        // Each speak call takes the next id: the first sentence, the resume, next and previous
        // make four, so utterance-4 is the current sentence, and finishing it moves the highlight
        // on.
        engineListener.onDone("utterance-4")
        idle()
        assertEquals("The sea was calm.", highlighted())

        tts.stop()
        idle()
        assertFalse(tts.showControls.value)
        assertNull(tts.highlight.value)
        // Stopping also releases the media session from the facade.
        assertNull(facade.session.value)
    }

    @Test
    fun settingsSheetEditsReachThePlayerWithinTheirRange() {
        startReading()
        val editor = tts.preferencesEditor.value!!
        // The pitch asked for here lies beyond the sheet's range.
        editor.speed.set(1.5)
        editor.pitch.set(3.0)
        tts.commit()
        idle()

        assertEquals(1.5, tts.preferencesEditor.value!!.speed.value)
        // The sheet's pitch goes no further than 2.0.
        assertEquals(2.0, tts.preferencesEditor.value!!.pitch.value)
        // The committed preferences reach the media session's player as playback parameters.
        val player = facade.session.value!!.mediaSession.player
        assertEquals(1.5f, player.playbackParameters.speed)
        assertEquals(2.0f, player.playbackParameters.pitch)
        assertEquals(TextToSpeech.QUEUE_ADD, engine().queueMode)
    }
}
