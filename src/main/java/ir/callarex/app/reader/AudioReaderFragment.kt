/*
 * Drives the audiobook player screen: it takes the media navigator prepared for this book, mirrors
 * its playback state onto the play/pause button, the timeline and the chapter labels, and sends
 * user actions such as seeking, skipping, voice presets and sleep timers back to the Media3 player
 * or to the application's playback services. Chapter metadata comes from a local chapter store
 * and, when the book has a reference, a remote chapter catalog; without one, a fallback summary is
 * built from the reading order. Leaving the book, whether to go home, switch chapter or delete the
 * current chapter, first sets isLeavingReader and clears the sleep timer, then stops audio before
 * handing off. That flag is the state all UI callbacks check so that none of them touch the view
 * after an exit has begun.
 */
package ir.callarex.app.reader

import android.app.Activity
import android.content.Intent
import android.content.res.Configuration
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.RenderEffect
import android.graphics.Shader
import android.media.AudioManager
import android.os.Build
import android.os.Bundle
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.SeekBar
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.PopupMenu
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.flowWithLifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.viewModelScope
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.Player
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import ir.callarex.app.Application
import ir.callarex.app.MainActivity
import ir.callarex.app.R
import ir.callarex.app.databinding.FragmentAudiobookBinding
import ir.callarex.app.reader.deleteCurrentChapterAndContinue as runDeleteCurrentChapter
import ir.callarex.app.reader.switchToChapter as runSwitchToChapter
import ir.callarex.app.domain.toUserError
import ir.callarex.app.guide.GuidePreferences
import ir.callarex.app.guide.GuideUi
import ir.callarex.app.reader.preferences.MainPreferencesBottomSheetDialogFragment
import ir.callarex.app.reader.preferences.UserPreferencesViewModel
import ir.callarex.app.security.AudioChapterCatalog
import ir.callarex.app.security.AudioChapterClient
import ir.callarex.app.security.AudioChapterStore
import ir.callarex.app.utils.UserError
import ir.callarex.app.utils.viewLifecycle
import java.util.Locale
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.readium.adapter.exoplayer.audio.ExoPlayerEngine
import org.readium.adapter.exoplayer.audio.ExoPlayerPreferences
import org.readium.adapter.exoplayer.audio.ExoPlayerSettings
import org.readium.navigator.media.audio.AudioNavigator
import org.readium.navigator.media.common.MediaNavigator
import org.readium.navigator.media.common.TimeBasedMediaNavigator
import org.readium.r2.navigator.preferences.Configurable
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.publication.services.cover
import timber.log.Timber

class AudioReaderFragment : BaseReaderFragment(), SeekBar.OnSeekBarChangeListener {

    private var binding: FragmentAudiobookBinding by viewLifecycle()

    override lateinit var navigator: TimeBasedMediaNavigator<*, *, *>
    private lateinit var media3Player: Player

    /**
     * Only used to fetch the remote chapter catalog for rootBookReference.
     */
    private val chapterClient = AudioChapterClient()
    /**
     * Null or blank until loadBookPresentation finds one; while it is, chapter management and the
     * download menu entries are unavailable.
     */
    private var rootBookReference: String? = null
    /**
     * One-based; stays 1 when the store has no chapter number for this book.
     */
    private var currentChapterNumber = 1
    /**
     * Stays null when there is no reference or the catalog request failed; the timeline then falls
     * back to reading-order data.
     */
    private var chapterCatalog: AudioChapterCatalog? = null

    private val chapterManagerLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode != Activity.RESULT_OK) return@registerForActivityResult

        // A missing extra reads as 0, and takeIf turns 0 or any negative id into null, so only
        // positive ids are acted on.
        val deletedId = result.data?.getLongExtra("audio_delete_local_book_id", 0L)
            ?.takeIf { it > 0L }
        val selectedId = result.data?.getLongExtra("audio_selected_local_book_id", 0L)
            ?.takeIf { it > 0L }

        when {
            // A deletion takes priority over a plain selection. For example, deleted 0 and
            // selected 7 switches to 7, while deleted 5 and selected 7 deletes 5 and continues
            // with 7.
            deletedId != null -> deleteCurrentChapterAndContinue(deletedId, selectedId)
            selectedId != null -> switchToChapter(selectedId)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Assigned before anything else, because every later use of the lateinit chapterStore
        // depends on it.
        chapterStore = AudioChapterStore(requireContext())
        // Restored after the process died, the repository no longer holds the book: the reader closes.
        (model.readerInitData as? MediaReaderInitData ?: run { requireActivity().finish(); return }).let {
            navigator = it.mediaNavigator
            // Kept next to the navigator so that seeking, speed and pitch changes and state
            // listeners go straight to Media3.
            media3Player = it.mediaNavigator.asMedia3Player()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = FragmentAudiobookBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // RenderEffect blur exists only from API 31 (S); older devices show the backdrop
        // unblurred, with just the reduced alpha.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            binding.playerBackdrop.setRenderEffect(
                RenderEffect.createBlurEffect(
                    22f,
                    22f,
                    Shader.TileMode.CLAMP
                )
            )
        }
        binding.playerBackdrop.alpha = 0.92f

        // The bars use dark icons in day mode and light icons in night mode.
        val nightMode = resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES
        val window = requireActivity().window
        @Suppress("DEPRECATION")
        window.statusBarColor = Color.TRANSPARENT
        window.navigationBarColor = ContextCompat.getColor(requireContext(), R.color.kb_audio_background)
        WindowCompat.getInsetsController(window, window.decorView).apply {
            isAppearanceLightStatusBars = !nightMode
            isAppearanceLightNavigationBars = !nightMode
        }

        (navigator as? Configurable<*, *>)
            ?.let { configurable ->
                @Suppress("UNCHECKED_CAST")
                val settings = model.settings as UserPreferencesViewModel<ExoPlayerSettings, ExoPlayerPreferences>
                // The casts assume this reader's settings model and navigator both use ExoPlayer
                // settings and preferences; binding to viewLifecycleOwner ties the binding to the
                // view's lifetime.
                @Suppress("UNCHECKED_CAST")
                settings.bind(configurable as Configurable<ExoPlayerSettings, ExoPlayerPreferences>, viewLifecycleOwner)
            }

        binding.publicationTitle.text = model.publication.metadata.title
        loadBookPresentation()

        navigator.playback.onEach {
            onPlaybackChanged(it)
        }.launchIn(viewLifecycleOwner.lifecycleScope)

        // Paired with removeListener in onDestroyView; the call after it paints the button at once
        // rather than waiting for the first player event.
        media3Player.addListener(playerStateListener)
        renderPlayPauseState()

        val application = requireActivity().application as Application
        binding.sleepTimerButton.text = application.audioPlayback.sleepLabel(model.bookId)

        // Follows the playback service when it moves on to another locally stored chapter.
        application.readerRepository.audioSession
            .flowWithLifecycle(viewLifecycleOwner.lifecycle, Lifecycle.State.RESUMED)
            .onEach { session ->
                if (session == null || session.bookId == model.bookId) return@onEach
                // Only a book the repository already holds as media reader data is followed; any
                // other session change is ignored.
                if (application.readerRepository.get(session.bookId) is MediaReaderInitData) {
                    switchToChapter(session.bookId)
                }
            }
            .launchIn(viewLifecycleOwner.lifecycleScope)
    }

    /**
     * Runs as one coroutine on the view lifecycle. The book list and the cover file are read on
     * the IO dispatcher, and the chapter-store and catalog work follows. Every branch ends by
     * filling the title, author, meta and chapter labels.
     */
    private fun loadBookPresentation() {
        viewLifecycleOwner.lifecycleScope.launch {
            val application = requireActivity().application as Application
            val localBooks = withContext(Dispatchers.IO) {
                application.bookRepository.allBooksOnce()
            }
            // Books without an id are dropped from the id-to-identifier map passed to the store.
            chapterStore.reconcileLocalBooks(
                localBooks.mapNotNull { book -> book.id?.let { it to book.identifier } }.toMap()
            )
            val localBook = localBooks.firstOrNull { it.id == model.bookId }
            // A book with no reference yet is registered from its local identifier, or from the
            // publication identifier when it has no local record.
            if (chapterStore.bookReferenceFor(model.bookId).isNullOrBlank()) {
                chapterStore.registerFromPublicationIdentifier(
                    model.bookId,
                    localBook?.identifier ?: publication.metadata.identifier
                )
            }
            rootBookReference = chapterStore.bookReferenceFor(model.bookId)
            // Read after registration, so a freshly registered book still gets the number the
            // store derives, with 1 as the fallback.
            currentChapterNumber = chapterStore.chapterNumberFor(model.bookId) ?: 1
            val localCover = withContext(Dispatchers.IO) {
                localBook?.cover?.let { BitmapFactory.decodeFile(it) }
            }
            // A decodable local cover file wins; otherwise the cover embedded in the publication
            // is used, and if there is none the view is left unchanged.
            if (localCover != null) {
                binding.coverView.setImageBitmap(localCover)
            } else {
                publication.cover()?.let { binding.coverView.setImageBitmap(it) }
            }
            // A blank or missing author falls back to a fixed label instead of leaving the field
            // empty.
            binding.bookAuthor.text = localBook?.author
                ?.trim()
                ?.takeIf { it.isNotEmpty() }
                ?.let { "نویسنده: $it" }
                ?: "کتاب صوتی کتابستان خیال"

            val reference = rootBookReference
            if (reference.isNullOrBlank()) {
                bindLegacyBookMeta()
                return@launch
            }

            runCatching { chapterClient.get(reference) }
                .onSuccess { catalog ->
                    chapterCatalog = catalog
                    // The catalog's own book id replaces the stored reference unless it is blank,
                    // so later chapter and download actions use the server's id.
                    rootBookReference = catalog.bookId.ifBlank { reference }
                    binding.publicationTitle.text = catalog.title.ifBlank { model.publication.metadata.title }
                    catalog.author?.takeIf { it.isNotBlank() }?.let { binding.bookAuthor.text = "نویسنده: $it" }
                    // The narrator is left out when blank. The chapter count is floored at 1, so a
                    // catalog reporting 0 chapters shows 1.
                    binding.bookMeta.text = listOfNotNull(
                        catalog.narrator?.takeIf { it.isNotBlank() }?.let { "راوی: $it" },
                        "${catalog.chapterCount.coerceAtLeast(1)} فصل",
                        "نسخه صوتی"
                    ).joinToString("  •  ")
                    catalog.chapters.firstOrNull { it.number == currentChapterNumber }
                        ?.let { binding.chapterTitle.text = it.title }
                    binding.chapterCounter.text =
                        "فصل $currentChapterNumber از ${catalog.chapterCount.coerceAtLeast(1)}"
                }
                .onFailure { error ->
                    Timber.w(error, "Could not load audio chapter catalog.")
                    // A failed catalog fetch is only logged; the screen still gets the
                    // reading-order summary.
                    bindLegacyBookMeta()
                }
        }
    }

    private fun bindLegacyBookMeta() {
        // Items without a duration add zero. For example, items of 10 min, unknown and 5 min sum
        // to 15 min, shown as 15:00.
        val totalDuration = navigator.readingOrder.items.fold(Duration.ZERO) { total, item ->
            total + (item.duration ?: Duration.ZERO)
        }
        binding.bookMeta.text = buildList {
            add("نسخه صوتی")
            // The chapter count appears only for more than one item, and the total only when it is
            // positive, so a single item of unknown length shows just the audio label.
            if (navigator.readingOrder.items.size > 1) {
                add("${navigator.readingOrder.items.size} فصل")
            }
            if (totalDuration > Duration.ZERO) {
                add(formatElapsedTime(totalDuration))
            }
        }.joinToString("  •  ")
    }

    private fun onPlaybackChanged(playback: TimeBasedMediaNavigator.Playback) {
        // Playback events can still arrive while the reader is closing or after the fragment is
        // detached; they are ignored then.
        if (isLeavingReader || !isAdded) return
        Timber.v("onPlaybackChanged $playback")

        when (val state = playback.state) {
            is AudioNavigator.State.Failure<*> -> {
                // A failure disables the controls and returns before the timeline update; the next
                // non-failure state enables them again.
                onPlayerError(state.error as ExoPlayerEngine.Error)
                return
            }
            else -> {
                binding.playPause.isEnabled = true
                binding.timelineBar.isEnabled = true
                binding.timelineDuration.isEnabled = true
                binding.timelinePosition.isEnabled = true
                renderPlayPauseState()
            }
        }
        // While the user drags the thumb, seekingItem is set and position updates are skipped, so
        // the thumb is not pulled back under the finger.
        if (seekingItem == null) {
            updateTimeline(playback)
        }
    }

    /**
     * Returns without change when the index is outside the reading order.
     */
    private fun updateTimeline(playback: TimeBasedMediaNavigator.Playback) {
        val item = navigator.readingOrder.items.getOrNull(playback.index) ?: return
        val duration = item.duration
        val currentChapter = chapterCatalog?.chapters
            ?.firstOrNull { it.number == currentChapterNumber }
        // The title comes from the catalog chapter matching currentChapterNumber, then the
        // reading-order link title at the playback index, then a numbered label.
        binding.chapterTitle.text = currentChapter?.title?.takeIf { it.isNotBlank() }
            ?: publication.readingOrder.getOrNull(playback.index)?.title?.takeIf { it.isNotBlank() }
            ?: "فصل $currentChapterNumber"
        val chapterCount = chapterCatalog?.chapterCount ?: navigator.readingOrder.items.size
        binding.chapterCounter.text = "فصل $currentChapterNumber از ${chapterCount.coerceAtLeast(1)}"
        // The bar works in whole seconds. Max is floored at 1, so a missing or sub-second duration
        // (for example 0.5 s becoming 0) still gives a valid bar.
        binding.timelineBar.max = duration?.inWholeSeconds?.toInt()?.coerceAtLeast(1) ?: 1
        binding.timelineDuration.text = duration?.let { formatElapsedTime(it) } ?: "--:--"
        binding.timelineBar.progress = (playback.offset.inWholeSeconds.toInt()).coerceAtLeast(0)
        binding.timelinePosition.text = formatElapsedTime(playback.offset)
        // Secondary progress shows the buffered position, or 0 when unknown.
        binding.timelineBar.secondaryProgress = playback.buffered?.inWholeSeconds?.toInt() ?: 0
    }

    /**
     * Truncates to whole seconds; DateUtils prints MM:SS, or H:MM:SS from one hour up, so 90 s
     * shows 1:30.
     */
    private fun formatElapsedTime(duration: Duration): String =
        DateUtils.formatElapsedTime(duration.toLong(DurationUnit.SECONDS))

    private fun onPlayerError(error: ExoPlayerEngine.Error) {
        if (isLeavingReader) return
        binding.playPause.isEnabled = false
        binding.timelineBar.isEnabled = false
        // Engine errors keep their own message; source errors are mapped through toUserError.
        val userError =
            when (error) {
                is ExoPlayerEngine.Error.Engine ->
                    UserError(error.message, cause = error)
                is ExoPlayerEngine.Error.Source ->
                    error.cause.toUserError()
            }
        userError.show(requireActivity())
    }

    override fun onResume() {
        super.onResume()
        @Suppress("DEPRECATION")
        activity?.volumeControlStream = AudioManager.STREAM_MUSIC
    }

    override fun onStart() {
        super.onStart()

        // Listeners are set again on each start. The touch listener runs before the seek bar's own
        // handling.
        binding.timelineBar.setOnTouchListener(this::forbidUserSeeking)
        binding.timelineBar.setOnSeekBarChangeListener(this)
        binding.playPause.setOnClickListener(this::onPlayPause)
        // Both skip buttons move 15 seconds through seekRelative, which clamps the target within
        // the current item.
        binding.skipForward.setOnClickListener { seekRelative(15) }
        binding.skipBackward.setOnClickListener { seekRelative(-15) }
        binding.chaptersButton.setOnClickListener { showChapterManager() }
        binding.audioSettingsButton.setOnClickListener { showManualAudioSettings() }
        binding.audioMoreButton.setOnClickListener { showAudioMenu() }
        binding.sleepTimerButton.setOnClickListener { showSleepTimer() }
        binding.bookmarkButton.setOnClickListener {
            // The bookmark uses the navigator's current locator at the time of the click.
            model.insertBookmark(navigator.currentLocator.value)
            Toast.makeText(requireContext(), "نشان ذخیره شد.", Toast.LENGTH_SHORT).show()
        }
    }

    // The timeline cannot be dragged once playback has ended.
    private fun forbidUserSeeking(v: View, event: MotionEvent): Boolean {
        // Returning true consumes the touch so the SeekBar never sees it; in every other state the
        // drag goes through.
        return when (navigator.playback.value.state) {
            is MediaNavigator.State.Ended -> true
            else -> false
        }
    }

    /**
     * Holds the reading-order index when a drag began, so the seek targets that item even if
     * playback moves on during the drag; non-null also pauses timeline updates.
     */
    private var seekingItem: Int? = null

    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        // Only drags update the label here, because updateTimeline already writes the position
        // text for programmatic progress changes.
        if (!fromUser) {
            return
        }
        binding.timelinePosition.text = formatElapsedTime(progress.toDuration(DurationUnit.SECONDS))
    }

    override fun onStartTrackingTouch(seekBar: SeekBar) {
        seekingItem = navigator.playback.value.index
    }

    override fun onStopTrackingTouch(seekBar: SeekBar) {
        // Null means no drag was started through onStartTrackingTouch, so nothing is seeked.
        val item = seekingItem ?: return
        // Progress is in seconds and Media3 takes milliseconds: progress 90 seeks to 90000 ms.
        val targetPosition = seekBar.progress * 1000L

        Timber.d(
            "KETABESTAN_AUDIO_SEEK timeline index=%d targetMs=%d seekable=%s",
            item,
            targetPosition,
            media3Player.isCurrentMediaItemSeekable
        )
        media3Player.seekTo(item, targetPosition)
        // Clearing the item lets onPlaybackChanged resume timeline updates.
        seekingItem = null
    }

    private fun onPlayPause(v: View) {
        // Ready and Buffering both toggle by playWhenReady rather than by whether audio is
        // sounding, so a tap while buffering cancels a pending start. Ended restarts from the
        // first item at zero, and Failure does nothing. The launches use the view model's scope,
        // not the view's.
        when (navigator.playback.value.state) {
            is MediaNavigator.State.Ready -> model.viewModelScope.launch {
                if (media3Player.playWhenReady) navigator.pause() else navigator.play()
            }
            is MediaNavigator.State.Buffering -> model.viewModelScope.launch {
                if (media3Player.playWhenReady) navigator.pause() else navigator.play()
            }
            is MediaNavigator.State.Ended -> model.viewModelScope.launch {
                navigator.skipTo(0, Duration.ZERO)
                navigator.play()
            }
            is MediaNavigator.State.Failure -> {}
        }
    }

    /**
     * Each of the three player callbacks just repaints, so the button follows changes made from
     * outside this screen too.
     */
    private val playerStateListener = object : Player.Listener {
        override fun onPlaybackStateChanged(playbackState: Int) = renderPlayPauseState()
        override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) = renderPlayPauseState()
        override fun onIsPlayingChanged(isPlaying: Boolean) = renderPlayPauseState()
    }

    private fun renderPlayPauseState() {
        // The guard also covers player callbacks that arrive while the view is gone or the reader
        // is closing.
        if (!isAdded || view == null || isLeavingReader) return
        // An ended player with playWhenReady still true shows the play icon, so the next tap
        // restarts.
        val playing = media3Player.playWhenReady && media3Player.playbackState != Player.STATE_ENDED
        binding.playPause.setImageResource(
            if (playing) R.drawable.ic_baseline_pause_24 else R.drawable.ic_baseline_play_arrow_24
        )
        val playback = (requireActivity().application as Application).audioPlayback
        // Refreshed on every player event, so a timer changed by the playback service shows up
        // here.
        binding.sleepTimerButton.text = playback.sleepLabel(model.bookId)
        binding.playPause.contentDescription = if (playing) "توقف پخش" else "شروع پخش"
    }


    private fun seekRelative(seconds: Int) {
        val playback = navigator.playback.value
        val item = navigator.readingOrder.items.getOrNull(playback.index) ?: return
        val duration = item.duration ?: return
        // Clamped to the item's length. At 5000 ms, -15 gives -10000 and is clamped to 0; in a 120
        // s item at 118000 ms, +15 gives 133000 and is clamped to 120000. Items without a known
        // duration are not skipped at all.
        val targetPosition = (media3Player.currentPosition + seconds * 1000L)
            .coerceIn(0L, duration.inWholeMilliseconds)
        Timber.d(
            "KETABESTAN_AUDIO_SEEK relative delta=%d currentMs=%d targetMs=%d seekable=%s",
            seconds,
            media3Player.currentPosition,
            targetPosition,
            media3Player.isCurrentMediaItemSeekable
        )
        media3Player.seekTo(playback.index, targetPosition)
    }

    private fun showChapterManager() {
        // Without a reference the chapter screen cannot be opened, and only a long toast is shown.
        val reference = rootBookReference
        if (reference.isNullOrBlank()) {
            Toast.makeText(
                requireContext(),
                "برای مدیریت فصل‌ها این نسخه را یک‌بار با R4.5 دوباره دانلود کنید.",
                Toast.LENGTH_LONG
            ).show()
            return
        }
        // The result returns to chapterManagerLauncher, which switches chapter or deletes the
        // current one.
        chapterManagerLauncher.launch(
            Intent(requireContext(), AudioChaptersActivity::class.java)
                .putExtra("audio_book_reference", reference)
                .putExtra("audio_current_chapter", currentChapterNumber)
        )
    }

    private fun showManualAudioSettings() {
        MainPreferencesBottomSheetDialogFragment().show(childFragmentManager, "AudioSettings")
    }

    /**
     * The third argument to add is the sort order: presets 10–50, watermarks 60–61, downloads
     * 80–81, guide 100, stop 999. The download entries are disabled when there is no reference,
     * and the guide entry appears only when guide preferences allow it.
     */
    private fun showAudioMenu() {
        val reference = rootBookReference
        val readerActivity = activity as? ReaderActivity
        val popup = PopupMenu(requireContext(), binding.audioMoreButton)
        popup.menu.add(0, R.id.moving_watermark, 60, "واترمارک متحرک صوتی").apply {
            isCheckable = true
            isChecked = readerActivity?.isMovingWatermarkEnabled() == true
        }
        popup.menu.add(0, R.id.pattern_watermark, 61, "واترمارک پس‌زمینه صوتی").apply {
            isCheckable = true
            isChecked = readerActivity?.isPatternWatermarkEnabled() == true
        }
        popup.menu.add(0, MENU_SARNOOSH, 10, "صدای زنانه")
        popup.menu.add(0, MENU_KIARASH, 20, "صدای پسرانه")
        popup.menu.add(0, MENU_FALI, 30, "صدای دخترانه")
        popup.menu.add(0, MENU_CRASSUS, 40, "صدای ضخیم")
        popup.menu.add(0, MENU_ORIGINAL, 50, "صدای اصلی")
        popup.menu.add(0, MENU_AUTO_NEXT, 80, "دانلود خودکار فصل بعدی").apply {
            isCheckable = true
            isEnabled = !reference.isNullOrBlank()
            isChecked = !reference.isNullOrBlank() && chapterStore.isAutoDownloadEnabled(reference)
        }
        popup.menu.add(0, MENU_DOWNLOAD_ALL, 81, "دانلود تمام فصل‌ها").apply {
            isEnabled = !reference.isNullOrBlank()
        }
        if (GuidePreferences.enabled(requireContext())) {
            popup.menu.add(0, R.id.guideMenu, 100, "راهنمای کتابستان؛ پیر دانا")
        }
        popup.menu.add(0, MENU_STOP_AND_HOME, 999, "توقف پخش و بازگشت به خانه")

        popup.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                R.id.moving_watermark -> readerActivity?.let { it.setMovingWatermarkEnabled(!it.isMovingWatermarkEnabled()) }
                R.id.pattern_watermark -> readerActivity?.let { it.setPatternWatermarkEnabled(!it.isPatternWatermarkEnabled()) }
                MENU_SARNOOSH -> applyVoicePreset("سارنوش", speed = 1.0f, pitch = 1.10f)
                MENU_KIARASH -> applyVoicePreset("کیارش", speed = 1.10f, pitch = 0.80f)
                MENU_FALI -> applyVoicePreset("فالی", speed = 1.08f, pitch = 1.22f)
                MENU_CRASSUS -> applyVoicePreset("کراسوس", speed = 0.90f, pitch = 0.68f)
                MENU_ORIGINAL -> applyVoicePreset("اصلی", speed = 1.0f, pitch = 1.0f)
                MENU_AUTO_NEXT -> {
                    // Reads rootBookReference again at click time; if it is null the click is
                    // consumed and nothing happens.
                    val currentReference = rootBookReference ?: return@setOnMenuItemClickListener true
                    val enabled = !chapterStore.isAutoDownloadEnabled(currentReference)
                    chapterStore.setAutoDownloadEnabled(currentReference, enabled)
                    item.isChecked = enabled
                    Toast.makeText(
                        requireContext(),
                        if (enabled) "دانلود خودکار فصل بعدی فعال شد." else "دانلود خودکار فصل بعدی غیرفعال شد.",
                        Toast.LENGTH_SHORT
                    ).show()
                }
                MENU_DOWNLOAD_ALL -> {
                    val currentReference = rootBookReference ?: return@setOnMenuItemClickListener true
                    val application = requireActivity().application as Application
                    // The download runs in the application's download service, so leaving the
                    // player does not stop it.
                    application.audioDownloads.downloadAllReference(currentReference)
                    Toast.makeText(
                        requireContext(),
                        "دانلود همهٔ فصل‌های آماده آغاز شد؛ می‌توانید از پلیر خارج شوید.",
                        Toast.LENGTH_LONG
                    ).show()
                }
                R.id.guideMenu -> GuideUi.showHub(requireActivity() as AppCompatActivity)
                MENU_STOP_AND_HOME -> stopPlaybackAndGoHome()
                else -> return@setOnMenuItemClickListener false
            }
            true
        }
        popup.show()
    }

    private fun applyVoicePreset(label: String, speed: Float, pitch: Float) {
        // Speed and pitch are set directly on the Media3 player; the toast prints both with two
        // decimals in Locale.US, so 1.1 shows as 1.10.
        media3Player.playbackParameters = PlaybackParameters(speed, pitch)
        Toast.makeText(
            requireContext(),
            "صدای $label فعال شد — سرعت ${String.format(Locale.US, "%.2f", speed)} / تُن ${String.format(Locale.US, "%.2f", pitch)}",
            Toast.LENGTH_SHORT
        ).show()
    }

    private fun stopPlaybackAndGoHome() {
        if (isLeavingReader) return
        // Set before anything suspends, so repeated taps and late playback callbacks bail out;
        // clearSleepTimer then leaves the label alone.
        isLeavingReader = true
        clearSleepTimer()
        viewLifecycleOwner.lifecycleScope.launch {
            // A failing pause is ignored so that audio is still stopped and the screen still
            // leaves.
            runCatching { navigator.pause() }
            (requireActivity().application as Application).readerRepository.stopAudio()
            // The fragment may have detached while stopAudio suspended.
            if (!isAdded) return@launch
            startActivity(
                Intent(requireContext(), MainActivity::class.java)
                    .putExtra("ketabestan.open_tab", R.id.tab_home)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            )
            requireActivity().finish()
        }
    }

    private fun showSleepTimer() {
        val options = arrayOf(
            "پایان فصل جاری",
            "۱۵ دقیقه",
            "۳۰ دقیقه",
            "۴۵ دقیقه",
            "۶۰ دقیقه",
            "لغو تایمر"
        )
        MaterialAlertDialogBuilder(requireContext())
            .setTitle("تایمر خواب")
            .setItems(options) { _, which ->
                when (which) {
                    0 -> {
                        (requireActivity().application as Application).audioPlayback.stopAtEnd(model.bookId)
                        binding.sleepTimerButton.text = "خواب: پایان فصل"
                    }
                    1 -> setSleepMinutes(15)
                    2 -> setSleepMinutes(30)
                    3 -> setSleepMinutes(45)
                    4 -> setSleepMinutes(60)
                    else -> clearSleepTimer()
                }
            }
            .show()
    }

    private fun setSleepMinutes(minutes: Int) {
        (requireActivity().application as Application).audioPlayback.setSleepMinutes(model.bookId, minutes)
        binding.sleepTimerButton.text = "خواب: $minutes دقیقه"
    }

    private fun clearSleepTimer() {
        (requireActivity().application as Application).audioPlayback.clearSleep(model.bookId)
        // The timer in the playback service is always cleared, but the label is reset only while
        // the view is alive and the reader is not closing.
        if (view != null && isAdded && !isLeavingReader) {
            binding.sleepTimerButton.text = "تایمر خواب"
        }
    }

    private fun switchToChapter(localBookId: Long) {
        // Non-positive ids and re-entry after an exit has begun are ignored.
        if (localBookId <= 0L || isLeavingReader) return
        isLeavingReader = true
        clearSleepTimer()
        val application = requireActivity().application as Application
        viewLifecycleOwner.lifecycleScope.launch {
            application.readerRepository.stopAudio()
            // The hand-off runs only if the fragment is still attached once stopAudio returns.
            if (isAdded) runSwitchToChapter(application, localBookId, this@AudioReaderFragment)
        }
    }

    /**
     * Follows the same exit sequence as switchToChapter; nextId may be null when there is no
     * chapter to continue with.
     */
    private fun deleteCurrentChapterAndContinue(deleteId: Long, nextId: Long?) {
        if (isLeavingReader) return
        isLeavingReader = true
        clearSleepTimer()
        val application = requireActivity().application as Application
        viewLifecycleOwner.lifecycleScope.launch {
            application.readerRepository.stopAudio()
            if (isAdded) runDeleteCurrentChapter(application, deleteId, this@AudioReaderFragment, nextId)
        }
    }

    override fun onDestroyView() {
        // Removed before the view is torn down, matching addListener in onViewCreated, so the
        // player does not hold on to this fragment after its view is gone.
        media3Player.removeListener(playerStateListener)
        super.onDestroyView()
    }

    override fun go(locator: Locator, animated: Boolean) {
        // Runs in the view model's scope, and playback starts right after the navigator moves to
        // the locator.
        model.viewModelScope.launch {
            navigator.go(locator)
            navigator.play()
        }
    }

    companion object {
        /**
         * Ids for the menu items built in code, next to the resource ids used for the watermark
         * and guide entries; each is distinct so the click handler can tell them apart.
         */
        private const val MENU_SARNOOSH = 4101
        private const val MENU_KIARASH = 4102
        private const val MENU_FALI = 4103
        private const val MENU_CRASSUS = 4104
        private const val MENU_ORIGINAL = 4105
        private const val MENU_AUTO_NEXT = 4180
        private const val MENU_DOWNLOAD_ALL = 4181
        private const val MENU_STOP_AND_HOME = 4199
    }

    /**
     * Internal so the package-level chapter switch and delete helpers can reach it; it is set in
     * onCreate.
     */
    internal lateinit var chapterStore: AudioChapterStore

    /**
     * Shared exit guard, also visible to those package-level helpers; once true, UI callbacks in
     * this fragment stop touching the view.
     */
    internal var isLeavingReader = false
    internal var advancingToChapter: Int? = null
}
