/*
 * Builds the shared screen for page-based readers on top of BaseReaderFragment. It wires taps and
 * directional input to the navigator, overlays the Compose TTS controls, and turns menu items,
 * text selections and decoration taps into dialogs and popups for highlights, notes, excerpts,
 * footnotes and TTS voice choice. setupObservers, started from onViewCreated, collects the
 * navigator's current locator to drive three things: a TTS-highlight refresh through
 * ttsPageRevision, reading progress for the reward tracker, and a JavaScript watermark pass over
 * every WebView under the reader container. The first WebView also reports its text direction and
 * paged or scroll mode back to the model, deduplicated by lastReportedDir and lastReportedPaged.
 * Highlight, search and TTS decorations go to the navigator under separate group names, so each
 * group replaces only its own marks.
 */
package ir.callarex.app.reader

import android.app.AlertDialog
import android.content.Context
import android.graphics.Color
import android.graphics.RectF
import android.os.Bundle
import android.util.Log
import android.view.ActionMode
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.view.inputmethod.InputMethodManager
import android.webkit.WebView
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.annotation.ColorInt
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import androidx.core.view.MenuProvider
import androidx.core.view.isGone
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import ir.callarex.app.R
import ir.callarex.app.data.model.Highlight
import ir.callarex.app.databinding.FragmentReaderBinding
import ir.callarex.app.gamification.ReadingRewardTracker
import ir.callarex.app.reader.tts.TtsControls
import ir.callarex.app.reader.tts.TtsPreferencesBottomSheetDialogFragment
import ir.callarex.app.reader.tts.TtsViewModel
import ir.callarex.app.reader.tts.voice.InstalledVoiceModel
import ir.callarex.app.reader.tts.voice.VoiceModelDescriptor
import ir.callarex.app.reader.tts.voice.VoiceModelManager
import ir.callarex.app.utils.FlowObserver
import ir.callarex.app.utils.clearPadding
import ir.callarex.app.utils.extensions.confirmDialog
import ir.callarex.app.utils.hideSystemUi
import ir.callarex.app.utils.padSystemUi
import ir.callarex.app.utils.showSystemUi
import ir.callarex.app.utils.toggleSystemUi
import ir.callarex.app.utils.viewLifecycle
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import org.readium.navigator.media.tts.android.AndroidTtsEngine
import org.readium.r2.navigator.DecorableNavigator
import org.readium.r2.navigator.Decoration
import org.readium.r2.navigator.OverflowableNavigator
import org.readium.r2.navigator.SelectableNavigator
import org.readium.r2.navigator.VisualNavigator
import org.readium.r2.navigator.epub.EpubNavigatorFragment
import org.readium.r2.navigator.input.InputListener
import org.readium.r2.navigator.input.TapEvent
import org.readium.r2.navigator.util.BaseActionModeCallback
import org.readium.r2.navigator.util.DirectionalNavigationAdapter
import org.readium.r2.shared.ExperimentalReadiumApi
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.util.Language

/**
 * Subclasses supply the navigator and model through BaseReaderFragment. The unconditional casts in
 * onViewCreated require the navigator to be a Fragment, an OverflowableNavigator and a
 * VisualNavigator. Decorations and selection are used only when the navigator also implements
 * DecorableNavigator or SelectableNavigator.
 */
@OptIn(ExperimentalReadiumApi::class)
abstract class VisualReaderFragment : BaseReaderFragment() {


    // --- Reading reward tracking ---
    private val readingRewardTracker: ReadingRewardTracker by lazy {
        // Built lazily on first access, which is normally onResume, so requireContext and model
        // are available by then. It is handed the application context rather than the fragment's
        // own context.
        ReadingRewardTracker(requireContext().applicationContext, model.bookId)
    }

    /**
     * Log tag shared by the watermark injection logs below.
     */
    private val WM_TAG = "WM_TEST"

    /**
     * Keeps setupObservers from launching the watermark collector more than once per view.
     * onDestroyView resets it, so a recreated view starts a fresh collector in its own lifecycle
     * scope.
     */
    private var wmJobStarted = false

    /**
     * Set in onCreateView and used as the default search root in findWebViews.
     */
    protected var binding: FragmentReaderBinding by viewLifecycle()

    /**
     * Holds the navigator as a Fragment so the system-UI helpers can ask whether it is hidden. It
     * is assigned at the start of onViewCreated, before the back-stack and insets listeners that
     * read it are registered.
     */
    private lateinit var navigatorFragment: Fragment

    /**
     * Compose state read by the overlay. While true, a full-screen box swallows taps so they only
     * toggle the system bars. setupTts sets it when TTS is playing with follow-text on and the
     * navigator is not an EpubNavigatorFragment.
     */
    private var disableTouches by mutableStateOf(false)

    /**
     * A revision counter for the TTS highlight observer.
     * Incrementing it forces the observer to run again.
     */
    private val ttsPageRevision = MutableStateFlow(0L)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Inflated with attachToRoot false, because the fragment manager attaches the returned
        // root view itself.
        binding = FragmentReaderBinding.inflate(inflater, container, false)
        return binding.root
    }

    /**
     * Bumps the revision so the combined highlight flow in setupTts emits even when the TTS
     * highlight and follow flag are unchanged. For example, going from 5 to 6 makes the observer
     * see a change and reapply the "tts" decoration on the newly shown page.
     */
    protected fun refreshTtsHighlight() {
        ttsPageRevision.value = ttsPageRevision.value + 1L
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // This cast throws ClassCastException if a subclass's navigator is not a Fragment.
        navigatorFragment = navigator as Fragment

        (navigator as OverflowableNavigator).apply {
            // Added before the catch-all tap listener below, so directional handling is registered
            // first.
            addInputListener(DirectionalNavigationAdapter(this))
        }

        (navigator as VisualNavigator).addInputListener(object : InputListener {
            // Consumes every tap that reaches this listener, so a tap that was not handled earlier
            // toggles the system bars.
            override fun onTap(event: TapEvent): Boolean {
                // Toggle the system UI on tap
                toggleSystemUi(requireActivity())
                return true
            }
        })

        // Observers are set up before the overlay and menu. Their collectors run in the view
        // lifecycle scope, so they stop when the view is destroyed.
        setupObservers()

        // Each change to the child back stack re-evaluates whether the navigator is hidden, then
        // shows or hides the system bars to match.
        childFragmentManager.addOnBackStackChangedListener { updateSystemUiVisibility() }
        // Padding follows the same hidden check. The insets are returned as they are, so child
        // views still receive them.
        binding.fragmentReaderContainer.setOnApplyWindowInsetsListener { container, insets ->
            updateSystemUiPadding(container, insets)
            insets
        }

        binding.overlay.setContent {
            // Drawn before the controls Box, so the controls sit above it and stay tappable while
            // other touches are blocked.
            if (disableTouches) {
                // Invisible box on top of the navigator intercepting touch gestures.
                Box(
                    Modifier
                        .fillMaxSize()
                        .pointerInput(Unit) {
                            detectTapGestures {
                                toggleSystemUi(requireActivity())
                            }
                        }
                )
            }

            // systemBarsPadding keeps the TTS controls clear of the status and navigation bars.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .systemBarsPadding()
            ) {
                Overlay()
            }
        }

        // Tied to viewLifecycleOwner, so the provider goes away with the view. The TTS item is
        // visible only when the model has a TTS view model.
        requireActivity().addMenuProvider(
            object : MenuProvider {
                override fun onCreateMenu(menu: Menu, menuInflater: MenuInflater) {
                    menu.findItem(R.id.tts).isVisible = model.tts != null
                }

                override fun onMenuItemSelected(menuItem: MenuItem): Boolean {
                    // Unknown items return false so other menu providers or the activity can
                    // handle them.
                    when (menuItem.itemId) {
                        R.id.tts -> showTtsVoiceChooser()
                        else -> return false
                    }
                    return true
                }
            },
            viewLifecycleOwner
        )
        // Model commands for this screen are received against the view lifecycle. Only ShowPopup
        // is handled, and it opens the footnote popup with the given text.
        model.visualFragmentChannel
            .receive(viewLifecycleOwner) {
                when (it) {
                    is ReaderViewModel.VisualFragmentCommand.ShowPopup -> showFootnotePopup(it.text)
                }
            }
    }

    /**
     * Shows a loading dialog while the list of voices is fetched, then the voice chooser.
     */
    private fun showTtsVoiceChooser() {
        // The context is captured before launching, so the dialog and loadAndShowTtsVoices work
        // with the same one.
        val context = requireContext()
        // The loading dialog is not cancelable, so back presses and outside taps cannot close it.
        // After this method returns, only loadAndShowTtsVoices holds a reference to it.
        val loadingDialog = AlertDialog.Builder(context)
            .setTitle("صداهای آوانگار")
            .setMessage("در حال دریافت فهرست صداها…")
            .setCancelable(false)
            .create()
        loadingDialog.show()
        viewLifecycleOwner.lifecycleScope.launch {
            loadAndShowTtsVoices(this@VisualReaderFragment, context, loadingDialog)
        }
    }

    /**
     * Labels and voices share indices, so the chosen index maps straight into voices. The entry
     * whose id equals the currently selected id gets a check-mark prefix. Picking an entry selects
     * that installed voice and restarts TTS with it.
     */
    internal fun showInstalledVoiceChooser(
        manager: VoiceModelManager,
        voices: List<InstalledVoiceModel>,
    ) {
        val selectedId = manager.selectedVoiceId()
        val labels = voices.map { voice ->
            val checked = if (voice.id == selectedId) "✓ " else ""
            "$checked${voice.displayName}  •  نصب‌شده"
        }.toTypedArray()
        AlertDialog.Builder(requireContext())
            .setTitle("انتخاب صدای راوی")
            .setItems(labels) { _, which ->
                manager.selectInstalled(voices[which])
                restartTtsWithSelectedVoice()
            }
            .setNegativeButton("انصراف", null)
            .show()
    }

    /**
     * An installed voice is selected and TTS restarts at once. Otherwise a confirmation shows the
     * combined download size of model plus config. For example, 62,914,560 + 1,048,576 bytes
     * formats as 61.0 MB. Confirming starts downloadTtsVoice.
     */
    internal fun chooseTtsVoice(
        manager: VoiceModelManager,
        voice: VoiceModelDescriptor,
    ) {
        if (manager.isInstalled(voice)) {
            manager.select(voice)
            restartTtsWithSelectedVoice()
            return
        }

        AlertDialog.Builder(requireContext())
            .setTitle("دریافت صدای ${voice.displayName}")
            .setMessage(
                "این صدا فقط همین یک‌بار دریافت می‌شود (${formatVoiceSize(voice.modelSize + voice.configSize)}). " +
                    "پس از نصب، بدون اینترنت هم قابل استفاده است."
            )
            .setPositiveButton("دانلود و فعال‌سازی") { _, _ ->
                downloadTtsVoice(manager, voice)
            }
            .setNegativeButton("انصراف", null)
            .show()
    }

    /**
     * Shows a non-cancelable dialog with a progress bar and a byte counter while manager.install
     * runs. On success it selects the voice and restarts TTS; on failure it shows the error.
     */
    private fun downloadTtsVoice(
        manager: VoiceModelManager,
        voice: VoiceModelDescriptor,
    ) {
        val context = requireContext()
        val content = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            // Converts 20 dp to pixels, for example 55 px at density 2.75.
            val padding = (20 * resources.displayMetrics.density).toInt()
            setPadding(padding, padding, padding, padding)
        }
        val progressBar = ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal).apply {
            // Progress is kept in thousandths, so the bar moves in 0.1% steps.
            max = 1000
            progress = 0
        }
        val progressText = TextView(context).apply {
            text = "آماده‌سازی دانلود…"
            gravity = Gravity.CENTER
            // This top padding is in raw pixels, not dp.
            setPadding(0, 12, 0, 0)
        }
        content.addView(progressBar, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        content.addView(progressText, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)

        val downloadDialog = AlertDialog.Builder(context)
            .setTitle("در حال دریافت ${voice.displayName}")
            .setView(content)
            .setCancelable(false)
            .create()
        downloadDialog.show()

        viewLifecycleOwner.lifecycleScope.launch {
            // runCatching turns any exception thrown by install into a failed Result, so both
            // outcomes reach the code after it.
            val result = runCatching {
                manager.install(voice) { read, total ->
                    progressBar.post {
                        // Thousandths of the total: 3 MiB read of 60 MiB gives 3,145,728 × 1000 /
                        // 62,914,560 = 50. A total of zero or less shows 0, and coerceIn caps any
                        // overshoot at 1000.
                        val percent = if (total > 0) ((read * 1000) / total).toInt() else 0
                        progressBar.progress = percent.coerceIn(0, 1000)
                        progressText.text = "${formatVoiceSize(read)} از ${formatVoiceSize(total)}"
                    }
                }
            }
            // If the fragment is no longer added when install finishes, it returns before touching
            // the dialog, showing a toast or restarting TTS.
            if (!isAdded) return@launch
            downloadDialog.dismiss()
            // Selection happens only after a successful install, so a failed download leaves the
            // previous voice selected.
            result.onSuccess {
                manager.select(voice)
                Toast.makeText(context, "صدای ${voice.displayName} آماده شد.", Toast.LENGTH_SHORT).show()
                restartTtsWithSelectedVoice()
            }.onFailure { error ->
                AlertDialog.Builder(context)
                    .setTitle("دانلود کامل نشد")
                    .setMessage(error.message ?: "دریافت مدل صدا متوقف شد؛ دوباره تلاش کنید.")
                    .setPositiveButton("باشه", null)
                    .show()
            }
        }
    }

    /**
     * Requires a TTS view model; checkNotNull throws if model.tts is null. Playback stops
     * synchronously, then highlightRestart runs in the view scope with this fragment.
     */
    private fun restartTtsWithSelectedVoice() {
        val tts = checkNotNull(model.tts)
        tts.stop()
        viewLifecycleOwner.lifecycleScope.launch {
            tts.highlightRestart(this@VisualReaderFragment)
        }
    }

    /**
     * Uses binary megabytes with one decimal under Locale.US, so the decimal separator is a dot on
     * every device locale. For example, 1,572,864 bytes gives 1.5 MB. Zero or negative sizes
     * return a fixed unknown-size label.
     */
    internal fun formatVoiceSize(bytes: Long): String {
        if (bytes <= 0) return "حجم نامشخص"
        return "%.1f MB".format(Locale.US, bytes / (1024.0 * 1024.0))
    }

    @Composable
    private fun BoxScope.Overlay() {
        // The controls are composed only when the model has a TTS view model. Preferences open as
        // a bottom sheet in the child fragment manager.
        model.tts?.let { tts ->
            TtsControls(
                viewModel = tts,
                onPreferences = {
                    TtsPreferencesBottomSheetDialogFragment()
                        .show(childFragmentManager, "TtsSettings")
                },
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(8.dp)
            )
        }
    }
    // ===== Reward tracker lifecycle =====
    override fun onResume() {
        super.onResume()
        // The tracker resumes after super.onResume, mirroring onPause, where it pauses before
        // super.
        readingRewardTracker.onResume()
    }

    override fun onPause() {
        // Pause the reward tracker before the fragment pauses
        readingRewardTracker.onPause()
        super.onPause()
    }

    private fun setupObservers() {
        viewLifecycleOwner.lifecycleScope.launch {
            // With repeatOnLifecycle, this collection runs only while the view is RESUMED and
            // starts again on every resume.
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.RESUMED) {
                // Re-run the TTS highlight observer whenever the reading position changes.
                navigator.currentLocator.collect {
                    // Every position change bumps the TTS revision, so the spoken highlight is
                    // redrawn on the page now shown.
                    refreshTtsHighlight()
                    // Reading on to the end of the book earns its reward.
                    it.locations.totalProgression?.let(readingRewardTracker::onProgress)
                }
            }
        }

        // The in-page watermark (the signed-in phone) follows the pages, once per view: each
        // position may show another document, and the script skips one it has already marked.
        if (!wmJobStarted) {
            wmJobStarted = true
            // A missing phone becomes an empty string, which is still passed to the watermark
            // script.
            val text = requireContext().getSharedPreferences("user_session", Context.MODE_PRIVATE)
                .getString("phone", null).orEmpty().trim()
            // Collected with onEach and launchIn in the view scope, so unlike the collector above
            // it also runs while not resumed. Each position rescans the WebViews and injects the
            // watermark with a 16 px minimum gap.
            navigator.currentLocator
                .onEach { injectToAllWebViews(text, minGapPx = 16) }
                .launchIn(viewLifecycleOwner.lifecycleScope)
        }

        (navigator as? DecorableNavigator)?.addDecorationListener("highlights", decorationListener)

        // The three setups run in order in one coroutine. setupHighlights and setupSearch return
        // right after launching their collectors, so setupTts starts immediately.
        viewLifecycleOwner.lifecycleScope.launch {
            setupHighlights(viewLifecycleOwner.lifecycleScope)
            setupSearch(viewLifecycleOwner.lifecycleScope)
            setupTts()
        }
    }

    private suspend fun setupHighlights(coroutineScope: CoroutineScope) {
        // Non-decorable navigators get no highlight decorations at all.
        val navigator = navigator as? DecorableNavigator ?: return
        model.highlightDecorations
            .onEach { navigator.applyDecorations(it, "highlights") }
            .launchIn(coroutineScope)
    }

    private suspend fun setupSearch(coroutineScope: CoroutineScope) {
        // Search results are drawn in their own "search" group, so they never replace highlight
        // marks.
        val navigator = navigator as? DecorableNavigator ?: return
        model.searchDecorations
            .onEach { navigator.applyDecorations(it, "search") }
            .launchIn(coroutineScope)
    }

    /**
     * Adds three lifecycle-bound flow observers for TTS errors, touch blocking and highlight
     * drawing. It does nothing when the model has no TTS view model.
     */
    private suspend fun setupTts() {
        val tts = model.tts ?: return

        // Errors are shown to the user, and missing voice data leads to an install prompt for that
        // language.
        val eventsOwner = viewLifecycleOwner
        eventsOwner.lifecycle.addObserver(
            FlowObserver(eventsOwner, tts.events) {
                when (it) {
                    is TtsViewModel.Event.OnError -> showError(it.error.toUserError())
                    is TtsViewModel.Event.OnMissingVoiceData -> confirmAndInstallTtsVoice(it.language)
                }
            }
        )

        // Touches are blocked only while playing and following the text at the same time.
        val playingFlow = combine(tts.isPlaying, tts.followText) { playing, followText ->
            playing && followText
        }
        val playingOwner = viewLifecycleOwner
        playingOwner.lifecycle.addObserver(
            FlowObserver(playingOwner, playingFlow) { playing ->
                disableTouches = playing && navigator !is EpubNavigatorFragment
            }
        )

        // State captured by the observer's lambda. Starting at 0, null and false means a first
        // emission of no highlight, no follow and revision 0 counts as unchanged and is skipped.
        var lastRevision = 0L
        var lastHighlight: Locator? = null
        var lastFollowText = false
        val highlightFlow = combine(tts.highlight, tts.followText, ttsPageRevision) { highlight, followText, revision ->
            Triple(highlight, followText, revision)
        }
        val highlightOwner = viewLifecycleOwner
        highlightOwner.lifecycle.addObserver(
            FlowObserver(highlightOwner, highlightFlow) { (highlight, followText, revision) ->
                val changed = highlight != lastHighlight || followText != lastFollowText || revision != lastRevision
                lastHighlight = highlight
                lastFollowText = followText
                lastRevision = revision
                if (changed) {
                    (navigator as? DecorableNavigator)?.applyDecorations(
                        listOfNotNull(
                            highlight?.let {
                                Decoration(
                                    id = "tts",
                                    locator = it,
                                    style = Decoration.Style.Highlight(tint = Color.RED)
                                )
                            }
                        ),
                        "tts"
                    )
                    // This calls navigator.go directly, not this fragment's go, so following the
                    // text does not stop playback. The move can change currentLocator, which bumps
                    // the revision and redraws the decoration on the new page.
                    if (followText && highlight != null) {
                        navigator.go(highlight)
                    }
                }
            }
        )
    }

    private suspend fun confirmAndInstallTtsVoice(language: Language) {
        // Returns quietly when the fragment is detached or TTS is unavailable.
        val activity = activity ?: return
        model.tts ?: return

        // The prompt names the missing language in the device's display language. Confirming hands
        // the activity to AndroidTtsEngine.requestInstallVoice.
        val confirmed = activity.confirmDialog(
            getString(
                R.string.tts_error_language_support_incomplete,
                language.locale.displayLanguage
            )
        )
        if (confirmed) {
            AndroidTtsEngine.requestInstallVoice(activity)
        }
    }

    override fun go(locator: Locator, animated: Boolean) {
        // Any navigation that goes through this fragment stops TTS first, so playback does not
        // continue from the old position.
        model.tts?.stop()

        super.go(locator, animated)
    }

    override fun onDestroyView() {
        (navigator as? DecorableNavigator)?.removeDecorationListener(
            decorationListener
        )
        wmJobStarted = false
        super.onDestroyView()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // Menu items follow the fragment's visibility. invalidateOptionsMenu rebuilds the menu, so
        // onCreateMenu recomputes the TTS item.
        setMenuVisibility(!hidden)
        requireActivity().invalidateOptionsMenu()
    }

    /**
     * The current text selection action mode.
     */
    private var mode: ActionMode? = null

    /**
     * The highlight popup currently shown, if any.
     */
    private var popupWindow: PopupWindow? = null

    /**
     * Provides the action mode content for the text selection popup.
     */
    val customSelectionActionModeCallback: ActionMode.Callback by lazy {
        // Created once per fragment instance, on first access.
        SelectionActionModeCallback()
    }

    /**
     * Saves the current selection as a private excerpt after three checks: a selection exists, it
     * is at least 10 characters long, and a phone is stored. The user then confirms in a dialog
     * before the save.
     */
    private fun saveCurrentSelectionAsExcerpt(actionMode: ActionMode) {
        viewLifecycleOwner.lifecycleScope.launch {
            val navigator = navigator as? SelectableNavigator
            val selection = navigator?.currentSelection()
            // The selection is read before the action mode is finished. The mode is finished on
            // every path, including the early returns below.
            actionMode.finish()

            if (selection == null) {
                Toast.makeText(
                    requireContext(),
                    R.string.reader_excerpt_selection_missing,
                    Toast.LENGTH_SHORT
                ).show()
                return@launch
            }

            val excerpt = selection.locator.text.highlight
                .orEmpty()
                .trim()

            // Text shorter than 10 characters after trimming is rejected; for example, "hello" has
            // 5.
            if (excerpt.length < 10) {
                Toast.makeText(
                    requireContext(),
                    R.string.reader_excerpt_too_short,
                    Toast.LENGTH_SHORT
                ).show()
                return@launch
            }

            val phone = requireContext()
                .getSharedPreferences("user_session", Context.MODE_PRIVATE)
                .getString("phone", null)
                .orEmpty()
                .trim()

            // Without a stored phone the excerpt is not saved, and the user is told to log in.
            if (phone.isBlank()) {
                Toast.makeText(
                    requireContext(),
                    R.string.reader_excerpt_login_required,
                    Toast.LENGTH_SHORT
                ).show()
                return@launch
            }

            // Only the dialog preview is cut to 500 characters plus an ellipsis. The full
            // selection locator is what gets sent.
            val preview = if (excerpt.length > 500) excerpt.take(500) + "…" else excerpt
            AlertDialog.Builder(requireContext())
                .setTitle(R.string.reader_excerpt_confirm_title)
                .setMessage(preview)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(R.string.reader_excerpt_save) { _, _ ->
                    Toast.makeText(
                        requireContext(),
                        R.string.reader_excerpt_saving,
                        Toast.LENGTH_SHORT
                    ).show()

                    // bookReference prefers the publication identifier when it is not blank, and
                    // otherwise uses model.bookId as text.
                    ReaderExcerptClient.createPrivateExcerpt(
                        context = requireContext(),
                        bookReference = publication.metadata.identifier?.trim()
                            ?.takeIf { it.isNotBlank() } ?: model.bookId.toString(),
                        bookTitle = publication.metadata.title.orEmpty().trim(),
                        phone = phone,
                        locator = selection.locator
                    ) { result ->
                        if (!isAdded) return@createPrivateExcerpt
                        Toast.makeText(requireContext(), result.message, Toast.LENGTH_SHORT).show()
                    }

                    // Clearing the selection runs right after the save request is sent, without
                    // waiting for its result.
                    viewLifecycleOwner.lifecycleScope.launch { navigator?.clearSelection() }
                }
                .show()
        }
    }
    private inner class SelectionActionModeCallback : BaseActionModeCallback() {

        override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
            mode.menuInflater.inflate(R.menu.menu_action_mode, menu)
            // Highlight, underline and note items are made visible only when the navigator can
            // draw decorations.
            if (navigator is DecorableNavigator) {
                menu.findItem(R.id.highlight).isVisible = true
                menu.findItem(R.id.underline).isVisible = true
                menu.findItem(R.id.note).isVisible = true
            }
            // Excerpt is offered only when the navigator can report a selection.
            menu.findItem(R.id.excerpt).isVisible = navigator is SelectableNavigator
            return true
        }

        override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
            when (item.itemId) {
                R.id.highlight -> showHighlightPopupWithStyle(Highlight.Style.HIGHLIGHT)
                R.id.underline -> showHighlightPopupWithStyle(Highlight.Style.UNDERLINE)
                R.id.note -> showAnnotationPopup()
                // Excerpt returns before mode.finish, because saveCurrentSelectionAsExcerpt
                // finishes the mode itself after reading the selection.
                R.id.excerpt -> {
                    saveCurrentSelectionAsExcerpt(mode)
                    return true
                }
                else -> return false
            }
            // The other actions finish the mode right after launching their popups.
            mode.finish()
            return true
        }
    }

    /**
     * Display the highlight popup for the current selection with the given [style].
     */
    private fun showHighlightPopupWithStyle(style: Highlight.Style) {
        viewLifecycleOwner.lifecycleScope.launch {
            // Nothing is shown when there is no selection or no selection rect.
            val navigator = navigator as? SelectableNavigator ?: return@launch
            navigator.currentSelection()?.rect?.let { rect ->
                showHighlightPopup(rect, style)
            }
        }
    }

    /**
     * Display the highlight popup at [rect], to create a highlight or edit the one with [highlightId].
     */
    private fun showHighlightPopup(rect: RectF, style: Highlight.Style, highlightId: Long? = null) {
        viewLifecycleOwner.lifecycleScope.launch {
            // Only one highlight popup can be open at a time; further requests are ignored while
            // one is showing.
            if (popupWindow?.isShowing == true) return@launch

            // Modify model highlight id to mark the popup as active
            model.activeHighlightId.value = highlightId

            // Selections more than 60 px from the top use the reverse layout placed at the rect's
            // top. Others use the normal layout placed at bottom plus height; for example, top 20
            // and bottom 50 give a y of 80.
            val isReverse = rect.top > 60
            val view = layoutInflater.inflate(
                if (isReverse) R.layout.view_action_mode_reverse else R.layout.view_action_mode,
                null,
                false
            )
            // Measuring with UNSPECIFIED gives the view its natural size before the popup shows
            // it.
            view.measure(
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
            )
            popupWindow = PopupWindow(
                view,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                // A focusable popup takes key input, so back can dismiss it. Every dismissal
                // clears the active highlight id.
                isFocusable = true
                setOnDismissListener {
                    model.activeHighlightId.value = null
                }
            }
            popupWindow?.showAtLocation(view, Gravity.NO_GRAVITY, rect.left.toInt(), if(isReverse) rect.top.toInt() else (rect.bottom + rect.height()).toInt())

            // Loaded only when editing, to decide whether the delete button is shown.
            val highlight = highlightId?.let { model.highlightById(it) }
            view.findViewById<View>(R.id.notch).apply {
                x = rect.left * 2
            }

            listOf(
                R.id.red,
                R.id.green,
                R.id.blue,
                R.id.yellow,
                R.id.purple
            ).forEach {
                view.findViewById<View>(it).setOnClickListener { v ->
                    highlightTints[v.id]?.let {
                        selectHighlightTint(highlightId, style, it)
                    }
                    popupWindow?.dismiss()
                    mode?.finish()
                }
            }

            view.findViewById<View>(R.id.annotation).setOnClickListener {
                popupWindow?.dismiss()
                showAnnotationPopup(highlightId)
            }

            // Delete is hidden for new selections and shown only when highlightId resolves to a
            // stored highlight.
            view.findViewById<View>(R.id.del).apply {
                isGone = (highlight == null)
                setOnClickListener {
                    highlightId?.let { model.deleteHighlight(it) }
                    popupWindow?.dismiss()
                    mode?.finish()
                }
            }
        }
    }

    /**
     * Maps each tint button's view id to its color. The annotation popup also draws a random value
     * from this map for new notes.
     */
    private val highlightTints = mapOf(
        R.id.red to Color.rgb(247, 124, 124),
        R.id.green to Color.rgb(173, 247, 123),
        R.id.blue to Color.rgb(124, 198, 247),
        R.id.yellow to Color.rgb(249, 239, 125),
        R.id.purple to Color.rgb(182, 153, 255)
    )

    /**
     * Called when clicking on one of the tint buttons of the Highlight annotation popup.
     */
    private fun selectHighlightTint(id: Long? = null, style: Highlight.Style, @ColorInt tint: Int): Job =
        viewLifecycleOwner.lifecycleScope.launch {
            model.addOrUpdateTint(id, style, tint)
        }

    /**
     * Display the popup to create or edit a highlight annotation.
     */
    private fun showAnnotationPopup(id: Long? = null) {
        // Opens a note dialog. It edits the annotation of an existing highlight when id resolves
        // to one; otherwise it creates a new highlight from the current selection.
        viewLifecycleOwner.lifecycleScope.launch {
            val activity = activity ?: return@launch

            val view = layoutInflater.inflate(R.layout.popup_note, null, false)
            val note = view.findViewById<EditText>(R.id.note)

            val popup = AlertDialog.Builder(activity)
                .setView(view)
                .create()

            // The fragment is kept explicitly because inside the coroutine and click lambdas, this
            // refers to other receivers.
            val fragment = this@VisualReaderFragment

            val highlight = id?.let { model.highlightById(it) }
            // Editing prefills the note, the side mark color and the quoted text from the stored
            // highlight.
            if (highlight != null) {
                note.setText(highlight.annotation)
                view.findViewById<View>(R.id.sidemark).setBackgroundColor(highlight.tint)
                view.findViewById<TextView>(R.id.select_text)
                    .setText(highlight.locator.text.highlight)
                view.findViewById<TextView>(R.id.positive).setOnClickListener {
                    val input = note.text.toString()
                    model.updateHighlightAnnotation(highlight.id, input)
                    dismissAnnotation(popup, fragment, activity, note)
                }
            } else {
                // A new note gets a random tint from the five button colors.
                val tint = highlightTints.values.random()
                view.findViewById<View>(R.id.sidemark).setBackgroundColor(tint)

                // Returns without showing the dialog when there is no selection. The selection is
                // cleared once read, and only its locator is kept for saving.
                val navigator = fragment.navigator as? SelectableNavigator ?: return@launch
                val selection = navigator.currentSelection() ?: return@launch
                navigator.clearSelection()

                view.findViewById<TextView>(R.id.select_text)
                    .setText(selection.locator.text.highlight)
                view.findViewById<TextView>(R.id.positive).setOnClickListener {
                    val input = note.text.toString()
                    // A note created here is always stored with the HIGHLIGHT style.
                    model.addHighlight(
                        selection.locator,
                        Highlight.Style.HIGHLIGHT,
                        tint, input
                    )
                    dismissAnnotation(popup, fragment, activity, note)
                }
            }

            // Cancel discards the input, and also finishes the action mode and hides the keyboard.
            view.findViewById<TextView>(R.id.negative).setOnClickListener {
                dismissAnnotation(popup, fragment, activity, note)
            }

            popup.show()
        }
    }

    /**
     * Dismiss the annotation dialog, finish the action mode and hide the soft keyboard.
     */
    private fun dismissAnnotation(popup: AlertDialog, fragment: VisualReaderFragment, activity: FragmentActivity, note: EditText) {
        // Every button of the note dialog goes through here, so the action mode is finished and
        // the keyboard is hidden whichever way it closes.
        popup.dismiss()

        fragment.mode?.finish()
        val imm: InputMethodManager = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // The window token comes from the note field, which belongs to the dialog's window.
        imm.hideSoftInputFromWindow(note.applicationWindowToken, InputMethodManager.HIDE_NOT_ALWAYS)
    }

    /**
     * Display the footnote popup for footnotes, that should appear over the reader.
     */
    private fun showFootnotePopup(text: CharSequence) {
        // The footnote text appears in a centered popup over the reader. It is dismissed by its
        // close button or by a tap outside.
        viewLifecycleOwner.lifecycleScope.launch {
            val inflater =
                requireActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            val view: View = inflater.inflate(R.layout.popup_footnote, null)
            val popup = PopupWindow(
                view,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                // An outside-touchable, focusable popup closes on outside taps and the back key.
                isOutsideTouchable = true
                isFocusable = true
                elevation = 5.0f
            }
            val textView = view.findViewById<View>(R.id.footnote) as TextView
            textView.text = text
            val buttonClose = view.findViewById<View>(R.id.ib_close) as ImageButton
            buttonClose.setOnClickListener { popup.dismiss() }
            popup.showAtLocation(requireView(), Gravity.CENTER, 0, 0)
        }
    }

    /**
     * Decorations listener, to show the highlight or annotation popup on tap.
     */
    private val decorationListener: DecorationListener by lazy {
        // Created once on first access, so onDestroyView removes the same instance that
        // setupObservers added.
        DecorationListener()
    }

    inner class DecorationListener : DecorableNavigator.Listener {
        override fun onDecorationActivated(event: DecorableNavigator.OnActivatedEvent): Boolean {
            // Opens the annotation popup for annotation marks and the highlight popup for other
            // styles, using the tapped decoration's rect.
            val decoration = event.decoration
            // Get the corresponding highlight ID, ignoring non-positive ones
            val highlightId = (decoration.extras["id"] as Long).takeIf { it > 0L } ?: return false

            // If the annotation mark was tapped, display the annotation popup
            if (decoration.style is DecorationStyleAnnotationMark) {
                // Annotation marks open the note editor for that highlight id.
                showAnnotationPopup(highlightId)
            } else {
                // With no rect, nothing is shown, but the event still counts as handled.
                event.rect?.let { rect ->
                    val style = if (decoration.style is Decoration.Style.Underline) {
                        Highlight.Style.UNDERLINE
                    } else {
                        Highlight.Style.HIGHLIGHT
                    }
                    showHighlightPopup(rect, style, highlightId)
                }
            }
            return true
        }
    }

    /**
     * Shows the system UI when the navigator fragment is hidden and hides it otherwise.
     */
    fun updateSystemUiVisibility() {
        // The bars are shown while another child fragment covers the navigator, and hidden while
        // the navigator is visible.
        if (navigatorFragment.isHidden) {
            showSystemUi(requireActivity())
        } else {
            hideSystemUi(requireActivity())
        }
        // Requesting insets makes updateSystemUiPadding run again for the new bar state.
        requireView().requestApplyInsets()
    }

    /**
     * Updates the system UI padding based on the navigator fragment's visibility.
     *
     * This works hand-in-hand with [updateSystemUiVisibility] to ensure that the content is
     * padded correctly when the system UI is visible, and that there's no padding if the
     * navigator fragment is shown.
     */
    private fun updateSystemUiPadding(v: View, insets: WindowInsets) {
        // The container is padded only while the bars are shown.
        if (navigatorFragment.isHidden) {
            padSystemUi(v, insets, requireActivity() as AppCompatActivity)
        } else {
            v.clearPadding()
        }
    }

    // ===== Runtime injection into the navigator's WebViews =====

    private fun findWebViews(root: View? = binding.fragmentReaderContainer): List<WebView> {
        val out = mutableListOf<WebView>()
        fun dfs(v: View?) {
            if (v == null) return
            if (v is WebView) {
                out += v
            } else if (v is ViewGroup) {
                for (i in 0 until v.childCount) dfs(v.getChildAt(i))
            }
        }
        dfs(root)
        return out
    }

    private fun injectToAllWebViews(text: String, minGapPx: Int) {
        val webViews = findWebViews()
        // The position is read only for the log; a missing value logs "?".
        val position = navigator.currentLocator.value?.locations?.position ?: "?"
        Log.d(WM_TAG, "injectToAllWebViews: Found ${webViews.size} WebViews for locator=$position")
        webViews.forEachIndexed { index, webView ->
            Log.d(WM_TAG, "→ injecting into WebView #$index hash=${webView.hashCode()}")
            // Each injection is posted to its WebView, so the script runs after the work already
            // queued on the UI thread.
            webView.post { updateInlineWatermarkAllFrames(webView, text, minGapPx) }
        }
        // Only the first WebView found reports the reading context.
        webViews.firstOrNull()?.let { webView ->
            webView.post { reportReadingContextIfChanged(webView) }
        }
    }

    /**
     * Detect reading direction + paged mode from the live WebView and publish them to the ViewModel.
     * - dir: computed CSS direction of the document (rtl/ltr)
     * - paged: true when the content is wider than the viewport, or nearly so for RTL documents
     */
    private fun reportReadingContextIfChanged(webView: WebView) {
        // The script reads the computed direction of body, or the root element when there is no
        // body, and compares scrollWidth to clientWidth. For example, 1200 / 400 = 3 is paged, and
        // an RTL ratio of 1.0 is also paged while LTR 1.0 is scroll. Any exception yields
        // ltr|scroll.
        val js = """
(function(){
  try {
    var dir = (window.getComputedStyle(document.body||document.documentElement).direction || 'ltr').toLowerCase();
    var cw = document.documentElement.clientWidth;
    var sw = document.documentElement.scrollWidth;
    var ratio = sw / cw;
    var isPaged = (ratio > 1.02); // تلورانس ۲٪
    // اگر صفحه راست‌چین بود ولی نسبت کمتر از آستانه بود، همچنان paged را true فرض کن
    if (dir === 'rtl' && ratio > 0.9 && ratio <= 1.02) isPaged = true;
    return dir + "|" + (isPaged ? "paged" : "scroll");
  } catch(e) { return "ltr|scroll"; }
})();
""".trimIndent()

        webView.evaluateJavascript(js) { raw ->
            val parts = (raw ?: "\"ltr|scroll\"").replace("\"", "").split("|")
            val dir = parts.getOrNull(0) ?: "ltr"
            val paged = (parts.getOrNull(1) == "paged")

            // dedupe
            if (dir == lastReportedDir && paged == lastReportedPaged) return@evaluateJavascript
            lastReportedDir = dir
            lastReportedPaged = paged

            // The model receives the direction and paged flag only when at least one of them
            // changed.
            model.setTextDirection(dir)
            model.setIsPaged(paged)

            Log.d("WM_DEBUG", "ReadingContext → dir=$dir, paged=$paged")
        }
    }

    /**
     * Both start as null, so the first report always goes through.
     */
    private var lastReportedDir: String? = null
    private var lastReportedPaged: Boolean? = null

    /**
     * Runs one script in the WebView's top document and in each iframe it can access; iframes that
     * throw are skipped. Per document, ensure adds the shared style once and keeps a __wm_cfg
     * record. If built and both widths moved by under 2 px, nothing is redone. Otherwise it
     * removes every r2-wm-inline- element, then collects text line boxes at least 8 px tall in
     * document coordinates, sorted by top, for placement.
     */
    private fun updateInlineWatermarkAllFrames(webView: WebView, text: String, minGapPx: Int) {
        // Backslashes are escaped before single quotes, so the text fits inside the script's
        // single-quoted literal. Reversing the order would double the backslash added for each
        // quote.
        val safe = text.replace("\\", "\\\\").replace("'", "\\'")
        // Scroll mode applies when scrollWidth is at most clientWidth + 2: one mark per 50 lines,
        // on the line with the most free side room. A document with no text gets a single mark
        // near the viewport bottom. Paged mode counts pages as round(scrollWidth / width), or
        // round(scrollWidth / (width + gap)) when there is a column gap. Each page searches from
        // 50% to 95% of its lines, and falls back to all lines when that window spans under one
        // line.
        val js = """
        (function(){
          try {
            var T = '$safe';          // متن واترمارک
            var G = $minGapPx;           // حداقل فاصله
            var GROUP = 50;              // هر چند «سطر» یک واترمارک (در حالت اسکرول)

            function log(m){ console.log("[WM_JS] " + m); }

            function ensure(doc, win){
              try{
                // ===== CSS (مشترک برای هر دو حالت) =====
                var STYLE_ID = 'r2-wm-inline-style-v3';
                if(!doc.getElementById(STYLE_ID)){
                  var style = doc.createElement('style');
                  style.id = STYLE_ID;
                  style.textContent = `
                    [id^="r2-wm-inline-"]{
                      position:absolute;
                      z-index:2147483647;
                      pointer-events:none;
                      font: 13px/1.2 sans-serif;
                      font-weight: 800;
                      color:#018786;
                      opacity:.95;
                      user-select:none; -webkit-user-select:none;
                      white-space:nowrap;
                      //mix-blend-mode: multiply;//
                    }
                  `;
                  (doc.head || doc.documentElement).appendChild(style);
                  log("inject style v3");
                }

                // ===== پیکره‌بندی و پاک‌سازی =====
                doc.__wm_cfg = doc.__wm_cfg || { built:false, text:null, count:0, contentW:0, scrollWidth: 0 };
                var cfg = doc.__wm_cfg;
                
                var contentW = doc.documentElement.clientWidth;
                var scrollW = doc.documentElement.scrollWidth;

                if (cfg.built && Math.abs(contentW - cfg.contentW) < 2 && Math.abs(scrollW - cfg.scrollWidth) < 2){
                  log("already built, skip (count="+cfg.count+")");
                  return;
                }
                
                // پاک‌سازی قبلی‌ها برای بازسازی کامل
                var olds = doc.querySelectorAll('[id^="r2-wm-inline-"]');
                olds.forEach(function(e){ e.remove(); });
                cfg.count = 0;

                // ===== تشخیص خودکار حالت نمایش =====
                var IS_SCROLL = (scrollW <= contentW + 2); // با ۲ پیکسل تلورانس

                // ===== جمع‌آوری سطرهای متن (مشترک) =====
                var lines = [];
                var walker = doc.createTreeWalker(doc.body || doc.documentElement, NodeFilter.SHOW_TEXT, null);
                try{
                  while (walker.nextNode()){
                    var node = walker.currentNode;
                    if (!node.nodeValue || !node.nodeValue.trim()) continue;
                    var range = doc.createRange();
                    range.selectNodeContents(node);
                    var rects = range.getClientRects();
                    for (var j=0;j<rects.length;j++){
                      var r = rects[j];
                      if (r.height < 8) continue;
                      var topDoc = r.top + win.scrollY;
                      var leftDoc = r.left + win.scrollX;
                      lines.push({top:topDoc, left:leftDoc, right:r.right + win.scrollX, width:r.width, height:r.height});
                    }
                  }
                } catch(e){ log("line collect fail "+e); }
                lines.sort(function(a,b){ return a.top - b.top; });
                var docH = Math.max(doc.body ? doc.body.scrollHeight : 0, doc.documentElement.scrollHeight);
                log("collected lines(all)="+lines.length+" contentW="+contentW+" scrollW="+scrollW+" -> IS_SCROLL="+IS_SCROLL);

                // ===== انتخاب منطق بر اساس حالت تشخیص داده شده =====
                if (IS_SCROLL) {
                    placeWatermarks_ScrollMode(doc, win, lines, contentW, docH);
                } else {
                    placeWatermarks_PagedMode(doc, win, lines, contentW, docH, scrollW);
                }
                
                cfg.built = true;
                cfg.text = T;
                cfg.contentW = contentW;
                cfg.scrollWidth = scrollW;

                // ----- کنترل تغییر اندازه/جهت -----
                if (!win.__wm_resize_bound_v3){
                  win.__wm_resize_bound_v3 = true;
                  var t=null;
                  win.addEventListener('resize', function(){
                    clearTimeout(t);
                    t = setTimeout(function(){
                      try {
                        cfg.built = false;
                        ensure(doc, win);
                      } catch(e){}
                    }, 200);
                  }, {passive:true});
                }

              } catch(e){ log("ensure failed "+e); }
            }
            
            // =============================================================
            // ========== منطق جدید و هوشمند برای حالت صفحه‌بندی (Paged) ==========
            // =============================================================
            function placeWatermarks_PagedMode(doc, win, lines, contentW, docH, scrollW){
                var M = 8; // Margin
                var placed = 0;
                
                var colW = contentW;
                var styles = win.getComputedStyle(doc.documentElement);
                var colGap = parseInt(styles.columnGap, 10) || 0;
                var colCount = Math.round(scrollW / colW);
                if (colGap > 0 && colCount > 1) {
                   colCount = Math.round(scrollW / (colW + colGap));
                   if (colCount === 0) colCount = 1;
                }
                
                log("PagedMode: cols="+colCount+" colW="+colW+" colGap="+colGap);

                // برای هر ستون (صفحه) یک واترمارک
                for (var c = 0; c < colCount; c++) {
                    var colXStart = c * (colW + colGap);
                    var colXEnd = colXStart + colW;
                    
                    var colLines = lines.filter(function(l) {
                        return (l.left + l.width/2) >= colXStart && (l.left + l.width/2) < colXEnd;
                    });
                    
                    if (!colLines.length) continue;

                    // حالا بهترین خط را در مرکز صفحه پیدا می‌کنیم
                    var best = null, bestFree = -1;
                    
                    // یک پنجره جستجو در مرکز ستون تعریف می‌کنیم (مثلاً بین 25% تا 75% خطوط)
                    var searchStart = Math.floor(colLines.length * 0.5);
                    var searchEnd = Math.floor(colLines.length * 0.95);
                    if (searchEnd - searchStart < 1) { // اطمینان از اینکه حداقل یک خط برای بررسی وجود دارد
                       searchStart = 0; searchEnd = colLines.length;
                    }

                    for (var i = searchStart; i < searchEnd; i++) {
                        var r = colLines[i];
                        // محاسبه فضای خالی نسبت به مرزهای ستون
                        var freeRight = colXEnd - r.right - M;
                        var freeLeft = r.left - colXStart - M;
                        var candidateFree = Math.max(freeRight, freeLeft);
                        
                        if (candidateFree > bestFree) {
                            bestFree = candidateFree;
                            best = r;
                        }
                    }

                    // اگر خط مناسبی پیدا شد، واترمارک را قرار بده
                    if (best) {
                        placeForLine(best, c, colXStart, colW, doc, win, docH, placed);
                        placed++;
                    }
                }
                doc.__wm_cfg.count = placed;
                log("PagedMode: placed "+placed+" watermarks");
            }
            
            // =============================================================
            // ========== منطق برای حالت اسکرول (Scroll) ==========
            // =============================================================
            function placeWatermarks_ScrollMode(doc, win, lines, contentW, docH){
                if (!lines.length){
                  var el = doc.createElement('div');
                  el.id = 'r2-wm-inline-0'; el.textContent = String(T);
                  (doc.body || doc.documentElement).appendChild(el);
                  el.style.left = Math.max(4, (contentW - el.offsetWidth)/2) + 'px';
                  el.style.top  = Math.max(4, (win.scrollY + (win.innerHeight - el.offsetHeight) - 24)) + 'px';
                  doc.__wm_cfg.count = 1; return;
                }

                var placed = 0;
                for (var i=0; i<lines.length; i+=GROUP){
                  var best = null, bestFree = -1;
                  var end = Math.min(i + GROUP, lines.length);
                  for (var k=i; k<end; k++){
                    var r = lines[k];
                    var freeRight = contentW - r.right - 8;
                    var freeLeft  = r.left - 8;
                    var candidate = Math.max(freeRight, freeLeft);
                    if (candidate > bestFree){
                      bestFree = candidate; best = r;
                    }
                  }
                  if (best) {
                      placeForLine(best, i, 0, contentW, doc, win, docH, placed);
                      placed++;
                  }
                }
                doc.__wm_cfg.count = placed;
                log("ScrollMode: placed "+placed+" watermarks");
            }
            
            // ===== تابع مشترک جای‌گذاری واترمارک =====
            function placeForLine(r, idx, regionX, regionW, doc, win, docH, placedCount){
                var M = 8;
                var probe = doc.createElement('div');
                probe.style.cssText='position:absolute;visibility:hidden;white-space:nowrap;font:13px/1.2 sans-serif;font-weight:800;';
                probe.textContent = String(T);
                (doc.body || doc.documentElement).appendChild(probe);
                var w = probe.offsetWidth, h = probe.offsetHeight;
                probe.remove();

                var freeRight = (regionX + regionW) - r.right - M;
                var freeLeft  = r.left - regionX - M;
                var xDoc, yDoc;

                if (freeRight >= w + G){
                    xDoc = r.right + 4;
                } else if (freeLeft >= w + G){
                    xDoc = r.left - w - 4;
                } else {
                    xDoc = r.left + (r.width - w)/2; // روی متن
                }
                yDoc = r.top + (r.height - h)/2;

                if (xDoc < regionX + M) xDoc = regionX + M;
                if (xDoc + w > regionX + regionW - M) xDoc = regionX + regionW - w - M;
                if (yDoc < M) yDoc = M;
                if (yDoc + h > docH - M) yDoc = docH - h - M;

                var el = doc.createElement('div');
                el.id = 'r2-wm-inline-' + placedCount;
               el.textContent = String(T);

                // رنگ پس‌زمینه‌ی اصلی رو بگیر
                var bg = window.getComputedStyle(document.body).backgroundColor;
                if (!bg || bg === "rgba(0, 0, 0, 0)") {
                    bg = window.getComputedStyle(document.documentElement).backgroundColor;
                }
                
                // تابع تشخیص روشن/تیره بودن
                function isDark(rgb) {
                  var m = rgb.match(/\d+/g);
                  if (!m) return false;
                  var r = parseInt(m[0]), g = parseInt(m[1]), b = parseInt(m[2]);
                  var luminance = (0.299*r + 0.587*g + 0.114*b) / 255;
                  return luminance < 0.5;
                }
                
                // رنگ داینامیک واترمارک
                el.style.color = isDark(bg) ? "rgba(255,255,255,0.6)" : "rgba(0,0,0,0.6)";
                
                el.style.left = xDoc + 'px';
                el.style.top  = yDoc + 'px';
                (doc.body || doc.documentElement).appendChild(el);

            }

            // --- اجرای اصلی ---
            ensure(document, window);
            var ifrs = document.querySelectorAll('iframe');
            for (var i=0;i<ifrs.length;i++){
              try { ensure(ifrs[i].contentDocument, ifrs[i].contentWindow); } catch(e){}
            }
          } catch(e){ console.log("[WM_JS] global fail " + e); }
        })();
        """.trimIndent()

        // The log includes the WebView hash, so injections can be matched with the earlier
        // per-WebView logs.
        Log.d(WM_TAG, "Evaluating JS on WebView hash=${webView.hashCode()} text=$text gap=$minGapPx")
        // No result callback is passed. In the script, placeForLine measures the text with a
        // hidden probe and places it 4 px to the right of the line when that side has room for its
        // width plus the gap; otherwise it goes left, and otherwise centered over the text. It is
        // then clamped inside the region with an 8 px margin. Its color follows the body
        // background's luminance. A resize listener, bound once per window, rebuilds the marks 200
        // ms after resizing stops.
        webView.evaluateJavascript(js, null)
    }

}
