package ir.callarex.app.reader.tts

import androidx.fragment.app.Fragment
import ir.callarex.app.R
import ir.callarex.app.reader.MediaServiceFacade
import ir.callarex.app.reader.ReaderInitData
import ir.callarex.app.reader.VisualReaderInitData
import ir.callarex.app.reader.preferences.PreferencesManager
import ir.callarex.app.utils.UserError
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import org.readium.navigator.media.tts.TtsNavigator
import org.readium.navigator.media.tts.TtsNavigatorFactory
import org.readium.navigator.media.tts.android.AndroidTtsEngine
import org.readium.navigator.media.tts.android.AndroidTtsPreferences
import org.readium.navigator.media.tts.android.AndroidTtsPreferencesEditor
import org.readium.navigator.media.tts.android.AndroidTtsSettings
import org.readium.r2.navigator.Navigator
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.util.Language
import org.readium.r2.shared.util.Try

private typealias AndroidTtsNavigator =
    TtsNavigator<AndroidTtsSettings, AndroidTtsPreferences, AndroidTtsEngine.Error, AndroidTtsEngine.Voice>

/**
 * Read-aloud state of one open book: drives the TTS navigator and tells the reader screen what
 * is spoken, whether it plays and what went wrong. Lives as long as the reader's view model.
 */
@OptIn(ExperimentalCoroutinesApi::class)
class TtsViewModel private constructor(
    private val viewModelScope: CoroutineScope,
    private val bookId: Long,
    private val navigatorFactory: TtsNavigatorFactory<AndroidTtsSettings, AndroidTtsPreferences, AndroidTtsPreferencesEditor, AndroidTtsEngine.Error, AndroidTtsEngine.Voice>,
    private val mediaServiceFacade: MediaServiceFacade,
    private val preferencesManager: PreferencesManager<AndroidTtsPreferences>,
) : TtsNavigator.Listener {

    companion object {
        /** Null when the book has no read-aloud data (not a visual book, or TTS was not set up). */
        operator fun invoke(viewModelScope: CoroutineScope, readerInitData: ReaderInitData): TtsViewModel? {
            val ttsInitData = (readerInitData as? VisualReaderInitData)?.ttsInitData ?: return null
            return TtsViewModel(
                viewModelScope,
                readerInitData.bookId,
                ttsInitData.navigatorFactory,
                ttsInitData.mediaServiceFacade,
                ttsInitData.preferencesManager,
            )
        }
    }

    sealed class Event {
        class OnError(val error: Error) : Event()
        class OnMissingVoiceData(val language: Language) : Event()
    }

    /** A read-aloud failure: the navigator could not start, or playback failed. */
    class Error(val cause: org.readium.r2.shared.util.Error) {
        fun toUserError(): UserError = when (cause) {
            is TtsNavigatorFactory.Error -> UserError(R.string.tts_error_initialization, cause = cause)
            is TtsNavigator.Error.EngineError<*> -> when (cause.cause) {
                AndroidTtsEngine.Error.Network, AndroidTtsEngine.Error.NetworkTimeout ->
                    UserError(R.string.tts_error_network, cause = cause)
                else -> UserError(R.string.tts_error_other, cause = cause)
            }
            else -> UserError(R.string.tts_error_other, cause = cause)
        }
    }

    private val navigatorNow = MutableStateFlow<AndroidTtsNavigator?>(null)
    private var launchJob: Job? = null
    private var playbackJob: Job? = null

    private val _events = Channel<Event>(Channel.BUFFERED)
    val events: Flow<Event> = _events.receiveAsFlow()

    val showControls: StateFlow<Boolean> =
        navigatorNow.map { it != null }.stateIn(viewModelScope, SharingStarted.Eagerly, false)

    val isPlaying: StateFlow<Boolean> =
        navigatorNow.flatMapLatest { it?.playback?.map { p -> p.playWhenReady } ?: flowOf(false) }
            .stateIn(viewModelScope, SharingStarted.Eagerly, false)

    private val _followText = MutableStateFlow(true)
    val followText: StateFlow<Boolean> = _followText

    /** The utterance being spoken, to decorate and follow; null when read-aloud is off. */
    val highlight: StateFlow<Locator?> =
        navigatorNow.flatMapLatest { it?.location?.map { l -> l.utteranceLocator } ?: flowOf(null) }
            .stateIn(viewModelScope, SharingStarted.Eagerly, null)

    /** The voices of the running engine, for the settings sheet. */
    val voices: Set<AndroidTtsEngine.Voice> get() = navigatorNow.value?.voices.orEmpty()

    /** The editor for the settings sheet, rebuilt when the preferences or voices change. */
    val preferencesEditor: StateFlow<TtsPreferencesEditor?> =
        navigatorNow.flatMapLatest { navigator ->
            navigator ?: return@flatMapLatest flowOf(null)
            preferencesManager.preferences.map {
                TtsPreferencesEditor(navigatorFactory.createPreferencesEditor(it), navigator.voices)
            }
        }.stateIn(viewModelScope, SharingStarted.Eagerly, null)

    init {
        // Saved preferences reach the navigator as soon as they change.
        preferencesManager.preferences
            .onEach { navigatorNow.value?.submitPreferences(it) }
            .launchIn(viewModelScope)
    }

    /** Reads aloud again from the position the reader [fragment] shows, e.g. with a new voice. */
    suspend fun highlightRestart(fragment: Fragment) {
        val navigator = fragment.childFragmentManager.fragments.firstOrNull { it is Navigator } as? Navigator
        startAt(navigator?.currentLocator?.value ?: highlight.value)
    }

    /** Starts reading aloud at [locator], e.g. the paragraph the user picked. */
    fun readFrom(locator: Locator) {
        startAt(locator)
    }

    private fun startAt(locator: Locator?) {
        stop()
        launchJob = viewModelScope.launch {
            val navigator = when (val result = navigatorFactory.createNavigator(this@TtsViewModel, locator, preferencesManager.preferences.value)) {
                is Try.Success -> result.value
                is Try.Failure -> {
                    _events.send(Event.OnError(Error(result.value)))
                    return@launch
                }
            }
            mediaServiceFacade.openSession(bookId, navigator)
            navigatorNow.value = navigator
            playbackJob = navigator.playback.onEach { onPlayback(it) }.launchIn(viewModelScope)
            navigator.play()
        }
    }

    private fun onPlayback(playback: TtsNavigator.Playback) {
        when (val state = playback.state) {
            is TtsNavigator.State.Ended -> stop()
            is TtsNavigator.State.Failure -> {
                val cause = (state.error as? TtsNavigator.Error.EngineError<*>)?.cause
                // Missing voice data is not a fault: the user is offered to install it.
                val event = if (cause is AndroidTtsEngine.Error.LanguageMissingData) {
                    Event.OnMissingVoiceData(cause.language)
                } else {
                    Event.OnError(Error(state.error))
                }
                _events.trySend(event)
                stop()
            }
            else -> {}
        }
    }

    fun play() {
        navigatorNow.value?.play()
    }

    fun pause() {
        navigatorNow.value?.pause()
    }

    fun previous() {
        navigatorNow.value?.skipToPreviousUtterance()
    }

    fun next() {
        navigatorNow.value?.skipToNextUtterance()
    }

    fun setFollowText(follow: Boolean) {
        _followText.value = follow
    }

    /** Ends read-aloud and hides the controls. */
    fun stop() {
        launchJob?.cancel()
        launchJob = null
        playbackJob?.cancel()
        playbackJob = null
        val navigator = navigatorNow.value ?: return
        navigatorNow.value = null
        mediaServiceFacade.closeSession()
        navigator.close()
    }

    /** Saves the settings sheet's edits; the navigator gets them through the preferences flow. */
    fun commit() {
        val editor = preferencesEditor.value ?: return
        viewModelScope.launch { preferencesManager.setPreferences(editor.preferences) }
    }

    override fun onStopRequested() {
        stop()
    }
}
