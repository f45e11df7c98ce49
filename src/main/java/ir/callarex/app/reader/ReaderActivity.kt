/*
 * Hosts a book reader screen. It picks a reader fragment from the view model's init data, layers
 * outline and DRM fragments over it on a back stack, and adds user and forced watermark views to
 * the window decor. Watermark state comes from saved preferences, from the per-book forced plan
 * matched against each reader locator, and from the visible fragment. refreshWatermarkState
 * combines these and sets the text, colour and visibility in that order, then starts or pauses the
 * bouncing label. A media-store observer looks for screenshot-named images added in the last five
 * seconds and, at most once per two seconds while resumed, pulses the watermark and shows a
 * warning dialog.
 */
package ir.callarex.app.reader

import android.animation.ValueAnimator
import android.app.AlertDialog
import android.content.res.Configuration
import android.database.ContentObserver
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.util.Log
import android.util.TypedValue
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.TextView
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.core.graphics.ColorUtils
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.commit
import androidx.fragment.app.commitNow
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.ViewModelProvider
import ir.callarex.app.Application
import ir.callarex.app.R
import ir.callarex.app.databinding.ActivityReaderBinding
import ir.callarex.app.drm.DrmManagementContract
import ir.callarex.app.drm.DrmManagementFragment
import ir.callarex.app.midgard.MidgardReaderCoordinator
import ir.callarex.app.outline.OutlineContract
import ir.callarex.app.outline.OutlineFragment
import ir.callarex.app.security.ForcedWatermarkPlan
import ir.callarex.app.security.ForcedWatermarkPlanStore
import ir.callarex.app.ui.WatermarkView
import ir.callarex.app.utils.launchWebBrowser
import kotlinx.coroutines.launch
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin
import kotlin.random.Random
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.util.toUri

class ReaderActivity : AppCompatActivity() {

  /**
   * Set once in onCreate before anything else, so later code unwraps it with !!; it is nullable
   * only because it is assigned after construction.
   */
  private var binding: ActivityReaderBinding? = null

  /**
   * Assigned in onCreate from the fragment manager's existing instance or a new one; if neither
   * exists the activity finishes before any other setup runs.
   */
  lateinit var readerFragment: BaseReaderFragment
    private set

  /**
   * The moving label view and the tiled pattern view are added to the window decor view, not to
   * the binding layout, so they sit above every fragment in the container.
   */
  private var movingWatermarkView: TextView? = null
  private var movingWatermarkEnabled: Boolean = false
  private var patternWatermarkEnabled: Boolean = false
  private var patternWatermarkView: WatermarkView? = null
  private var watermarkPulseView: WatermarkView? = null
  private var watermarkPulseAnimator: ValueAnimator? = null
  /**
   * Trimmed phone number from the user_session preferences, or empty when none is stored; a blank
   * label keeps the user watermarks hidden unless a forced label replaces it.
   */
  private var userWatermarkLabel: String = ""
  /**
   * The forced fields hold the result of matching the current locator against forcedPlan and are
   * reset to these defaults whenever no rule matches.
   */
  private var forcedFloating: Boolean = false
  private var forcedBackground: Boolean = false
  private var forcedLabel: String = "نسخه اختصاصی"
  private var forcedOpacityPercent: Int = 12
  private var forcedPlan: ForcedWatermarkPlan? = null
  /**
   * Recomputed by refreshWatermarkState from the topmost visible fragment; user watermarks are
   * allowed on reader and outline screens, forced ones on reader screens only.
   */
  private var watermarksAllowedOnCurrentScreen: Boolean = false
  private var forcedWatermarksAllowedOnCurrentScreen: Boolean = false
  private var midgardReaderCoordinator: MidgardReaderCoordinator? = null
  /**
   * Null until the reader reports its background colour; until then the system night mode decides
   * whether the light or dark watermark colours are used.
   */
  private var readerBackgroundIsDark: Boolean? = null
  private val WATERMARK_DEBUG_TAG = "WATERMARK_DEBUG"

  /**
   * All watermark movement runs on the main looper, because the runnable moves views and those
   * views may only be changed from the UI thread.
   */
  private val animationHandler = Handler(Looper.getMainLooper())
  private var animationRunnable: Runnable? = null
  // Screenshot detection
  private var screenshotObserver: ContentObserver? = null
  /**
   * lastWarnTs debounces warning dialogs; lastScreenshotKey stops one image from being reported
   * again when the media store sends several change events for it.
   */
  private var lastWarnTs: Long = 0
  private var lastScreenshotKey: String? = null

  /**
   * A luminance below 0.5 counts as dark: white (1.0) stays light, while mid grey #808080 has a
   * luminance of about 0.22 and so switches the watermarks to white text.
   */
  fun setReaderWatermarkBackground(color: Int) {
    readerBackgroundIsDark = ColorUtils.calculateLuminance(color) < 0.5
    updateWatermarkAppearance()
  }

  /**
   * The viewModels() delegate uses this factory, so the ReaderViewModel is built from the
   * application and the parsed launch intent the first time model is read.
   */
  override val defaultViewModelProviderFactory: ViewModelProvider.Factory
    get() = ReaderViewModel.createFactory(
      application as Application,
      ReaderActivityContract.parseIntent(this),
    )

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    // Block screenshots and screen recording
    window.setFlags(
      WindowManager.LayoutParams.FLAG_SECURE,
      WindowManager.LayoutParams.FLAG_SECURE
    )

    binding = ActivityReaderBinding.inflate(layoutInflater)
    setContentView(binding!!.root)
    // Returning the insets unchanged hands them to the children without consuming or applying
    // them.
    ViewCompat.setOnApplyWindowInsetsListener(binding!!.activityContainer) { _, insets -> insets }

    // If not already created, create a new ReaderFragment in the container
    readerFragment = (
      supportFragmentManager.findFragmentByTag(READER_FRAGMENT_TAG) as BaseReaderFragment?
        ?: createReaderFragment(model.readerInitData)
      ) ?: run { finish(); return }

    // Create full-screen activity delegate for epub and pdf readers
    val isEpubOrPdf = readerFragment is VisualReaderFragment
    // Only EPUB and PDF readers are VisualReaderFragments, so the fullscreen delegate and the
    // keep-screen-on flag apply to them alone.
    if (isEpubOrPdf) {
      FullscreenReaderActivityDelegate(this, readerFragment as VisualReaderFragment, binding!!).apply {
        lifecycle.addObserver(this)
      }
    }

    if (isEpubOrPdf) {
      window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    // Both calls must come after readerFragment is assigned. The coordinator checks its type, and
    // the watermark preference keys depend on whether it is an audio reader.
    startMidgardReaderCoordinator()

    setupWatermarks()

    // The plan is first looked up under the local book id, then under the publication identifier
    // if that is not blank; when neither is found, forcedPlan stays null and no forced watermark
    // is shown.
    val forcedStore = ForcedWatermarkPlanStore(this)
    forcedPlan = forcedStore.load("local:${model.bookId}")
      ?: model.publication.metadata.identifier
        ?.takeIf { it.isNotBlank() }
        ?.let(forcedStore::load)
    // Collection runs only while the activity is at least STARTED, so locator changes made in the
    // background are applied on the next start.
    lifecycleScope.launch {
      repeatOnLifecycle(Lifecycle.State.STARTED) {
        readerFragment.currentLocatorFlow.collect { locator ->
          val match = forcedPlan?.match(locator)
          forcedFloating = match?.floating == true
          forcedBackground = match?.background == true
          forcedLabel = match?.label ?: "نسخه اختصاصی"
          forcedOpacityPercent = match?.opacityPercent ?: 12
          refreshWatermarkState()
        }
      }
    }

    // Observe activity commands
    model.activityChannel.receive(this) { handleReaderFragmentEvent(it) }

    // Listen for results from the outline fragment
    supportFragmentManager.setFragmentResultListener(
      OutlineContract.REQUEST_KEY,
      this
    ) { _, bundle ->
      val result = OutlineContract.parseResult(bundle)
      // Navigation happens before the pop, so the reader is already at the chosen location when it
      // is shown again.
      closeOutlineFragment(result.destination)
    }

    supportFragmentManager.setFragmentResultListener(
      DrmManagementContract.REQUEST_KEY,
      this
    ) { _, bundle ->
      if (DrmManagementContract.parseResult(bundle).hasReturned) {
        // Closes the whole reader, not just the DRM screen, when the DRM fragment reports
        // hasReturned.
        finish()
      }
    }

    // Each push or pop changes the topmost visible fragment, so the title, the up button and the
    // allowed watermarks are recomputed.
    supportFragmentManager.addOnBackStackChangedListener {
      reconfigureActionBar()
      refreshWatermarkState()
    }

    reconfigureActionBar()


    // Let content extend into short-edge display cutouts
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      window.attributes.layoutInDisplayCutoutMode =
        WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
    }

    // Watch the media store for new screenshots
    registerScreenshotObserver()

    // Posting waits until the first layout pass, when the fragments and decor are attached. The
    // intro notice is skipped when the activity is recreated from saved state.
    binding!!.root.post {
      refreshWatermarkState()
      if (savedInstanceState == null) {
        showWatermarkNotice()
      }
    }
  }

  /**
   * The watermark views were added to the decor view by hand, so they are removed here. Pending
   * animation callbacks and the content observer are released before the activity goes away.
   */
  override fun onDestroy() {
    midgardReaderCoordinator?.stop()
    midgardReaderCoordinator = null
    cancelWatermarkNotice()
    (watermarkPulseView?.parent as? ViewGroup)?.removeView(watermarkPulseView)
    watermarkPulseView = null
    // Stop animation
    pauseAnimation()
    // Remove watermark view to avoid memory leaks
    (movingWatermarkView?.parent as? ViewGroup)?.removeView(movingWatermarkView)
    (patternWatermarkView?.parent as? ViewGroup)?.removeView(patternWatermarkView)
    movingWatermarkView = null
    patternWatermarkView = null
    animationRunnable = null
    // Unregister screenshot observer
    screenshotObserver?.let {
      contentResolver.unregisterContentObserver(it)
    }
    screenshotObserver = null
    super.onDestroy()
  }

  /**
   * Only EPUB readers get a coordinator. A blank identifier falls back to "local-book-" plus the
   * model's book id, and a blank title falls back to the untitled string. Any earlier coordinator
   * is stopped before a new one is started.
   */
  private fun startMidgardReaderCoordinator() {
    if (readerFragment !is EpubReaderFragment) {
      Log.d(MIDGARD_TAG, "R3C reader hook skipped: ${readerFragment::class.java.simpleName}")
      return
    }
    val bookId = model.publication.metadata.identifier
      ?.takeIf { it.isNotBlank() }
      ?: "local-book-${model.bookId}"
    val title = model.publication.metadata.title
      ?.takeIf { it.isNotBlank() }
      ?: getString(R.string.publication_untitled)
    Log.i(MIDGARD_TAG, "R3C reader hook attached id=$bookId title=$title")
    midgardReaderCoordinator?.stop()
    midgardReaderCoordinator = MidgardReaderCoordinator(
      activity = this,
      readerFragment = readerFragment,
      publicationIdentifier = bookId,
      publicationTitle = title,
    ).also(MidgardReaderCoordinator::start)
  }

  /**
   * commitNow makes the fragment findable by tag at once. DummyReaderInitData maps to no class, so
   * the lookup returns null and onCreate finishes the activity.
   */
  private fun createReaderFragment(readerData: ReaderInitData): BaseReaderFragment? {
    val readerFragmentClass: Class<out Fragment>? = when (readerData) {
      is EpubReaderInitData -> EpubReaderFragment::class.java
      is ImageReaderInitData -> ImageReaderFragment::class.java
      is MediaReaderInitData -> AudioReaderFragment::class.java
      is PdfReaderInitData -> PdfReaderFragment::class.java
      is DummyReaderInitData -> null
    }

    if (readerFragmentClass != null) {
      supportFragmentManager.commitNow {
        replace(R.id.activity_container, readerFragmentClass, Bundle(), READER_FRAGMENT_TAG)
      }
    }

    return supportFragmentManager.findFragmentByTag(READER_FRAGMENT_TAG) as? BaseReaderFragment
  }

  /**
   * Uses the last fragment that is not hidden as the current screen. The audio reader hides the
   * action bar, and the up arrow appears only when something is on the back stack.
   */
  private fun reconfigureActionBar() {
    val currentFragment = supportFragmentManager.fragments.findLast { !it.isHidden }
    if (currentFragment is AudioReaderFragment) {
      supportActionBar?.hide()
      return
    }
    supportActionBar?.show()
    title = when (currentFragment) {
      is OutlineFragment -> model.publication.metadata.title
      is DrmManagementFragment -> getString(R.string.title_fragment_drm_management)
      else -> model.publication.metadata.title
    }
    supportActionBar?.setDisplayHomeAsUpEnabled(supportFragmentManager.backStackEntryCount > 0)
  }

  private fun handleReaderFragmentEvent(command: ReaderViewModel.ActivityCommand) {
    when (command) {
      is ReaderViewModel.ActivityCommand.ToastError -> command.error.show(this)
      is ReaderViewModel.ActivityCommand.OpenOutlineRequested -> showOutlineFragment()
      is ReaderViewModel.ActivityCommand.OpenDrmManagementRequested -> showDrmManagementFragment()
      is ReaderViewModel.ActivityCommand.OpenExternalLink -> launchWebBrowser(this, command.url.toUri())
    }
  }

  /**
   * The reader is hidden rather than replaced, so it keeps its state and position. The back-stack
   * entry lets popBackStack undo both the add and the hide.
   */
  private fun showOutlineFragment() {
    supportFragmentManager.commit {
      add(R.id.activity_container, OutlineFragment::class.java, Bundle(), OUTLINE_FRAGMENT_TAG)
      hide(readerFragment)
      addToBackStack(null)
    }
  }

  private fun closeOutlineFragment(locator: Locator) {
    readerFragment.go(locator, animated = true)
    supportFragmentManager.popBackStack()
  }

  private fun showDrmManagementFragment() {
    supportFragmentManager.commit {
      add(R.id.activity_container, DrmManagementFragment::class.java, Bundle(), DRM_FRAGMENT_TAG)
      hide(readerFragment)
      addToBackStack(null)
    }
  }

  companion object {
    const val READER_FRAGMENT_TAG = "reader"
    const val OUTLINE_FRAGMENT_TAG = "outline"
    const val DRM_FRAGMENT_TAG = "drm"
    private const val WATERMARK_PREFERENCES = "reader_watermark_preferences"
    private const val KEY_MOVING_WATERMARK_ENABLED = "moving_watermark_enabled"
    private const val KEY_PATTERN_WATERMARK_ENABLED = "pattern_watermark_enabled"
    private const val MIDGARD_TAG = "KETABESTAN_MIDGARD"
  }

  /**
   * The home button appears only when the back stack is not empty, so it acts as a pop back to the
   * reader.
   */
  override fun onOptionsItemSelected(item: MenuItem): Boolean {
    return when (item.itemId) {
      android.R.id.home -> {
        supportFragmentManager.popBackStack()
        true
      }
      else -> super.onOptionsItemSelected(item)
    }
  }

  private val model: ReaderViewModel by viewModels()

  /**
   * Text is updated before visibility, because visibility requires non-blank text. For example,
   * with no stored phone and no forced match, both labels are empty and stay GONE even if the user
   * enabled them.
   */
  internal fun refreshWatermarkState() {
    val currentFragment = supportFragmentManager.fragments.findLast { !it.isHidden }
    watermarksAllowedOnCurrentScreen = currentFragment is BaseReaderFragment ||
      currentFragment is OutlineFragment
    // Forced labels are allowed on reader screens only.
    forcedWatermarksAllowedOnCurrentScreen = currentFragment is BaseReaderFragment
    Log.d(
      WATERMARK_DEBUG_TAG,
      "screen=${currentFragment?.javaClass?.simpleName} allowed=$watermarksAllowedOnCurrentScreen moving=$movingWatermarkEnabled pattern=$patternWatermarkEnabled forcedFloating=$forcedFloating forcedBackground=$forcedBackground"
    )
    // Leaving the reader for a non-reader screen stops any running notice pulse.
    if (!forcedWatermarksAllowedOnCurrentScreen) cancelWatermarkNotice()
    updateWatermarkText()
    updateWatermarkAppearance()
    updateWatermarkVisibility()
  }

  /**
   * Runs only once per activity instance. The first color set here is soon replaced by
   * updateWatermarkAppearance during refreshWatermarkState. Float.MAX_VALUE elevation draws both
   * views above every sibling in the decor view.
   */
  private fun setupWatermarks() {
    if (movingWatermarkView != null || patternWatermarkView != null) return
    val userPhone = getSharedPreferences("user_session", MODE_PRIVATE)
      .getString("phone", null)
    userWatermarkLabel = userPhone?.trim().orEmpty()
    val watermarkPreferences = getSharedPreferences(WATERMARK_PREFERENCES, MODE_PRIVATE)
    // Keys are scoped by reader type, for example "r53_visual_moving_watermark_enabled", so audio
    // and visual readers keep separate switches; both default to off.
    movingWatermarkEnabled = watermarkPreferences.getBoolean(watermarkKey(KEY_MOVING_WATERMARK_ENABLED), false)
    patternWatermarkEnabled = watermarkPreferences.getBoolean(watermarkKey(KEY_PATTERN_WATERMARK_ENABLED), false)
    patternWatermarkView = WatermarkView(this).apply {
      text = userWatermarkLabel
      textSizeSp = 14f
      textColor = (
        if ((resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES) {
          Color.argb(38, 255, 255, 255)
        } else {
          Color.argb(30, 0, 0, 0)
        }
      )
      importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
      visibility = View.GONE
      elevation = Float.MAX_VALUE
    }
    (window.decorView as ViewGroup).addView(
      patternWatermarkView,
      FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT
      )
    )

    // Create moving watermark view
    movingWatermarkView = TextView(this).apply {
      text = userWatermarkLabel
      setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
      setTextColor(Color.BLUE)
      setBackgroundColor(Color.parseColor("#80AAAAAA"))
      setPadding(12, 6, 12, 6)
      isClickable = false
      isFocusable = false
      importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
      visibility = View.GONE
      elevation = Float.MAX_VALUE
    }
    (window.decorView as ViewGroup).addView(
      movingWatermarkView,
      FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.WRAP_CONTENT,
        FrameLayout.LayoutParams.WRAP_CONTENT
      )
    )

    createAnimationRunnable()
  }

  /**
   * The runnable reschedules itself about every 16 ms. If the label or decor has not been measured
   * yet (width 0), it reposts at once and tries again on the next loop pass.
   */
  private fun createAnimationRunnable() {
    val watermark = movingWatermarkView ?: return
    animationRunnable = Runnable {
      val parentView = window.decorView
      if (watermark.width == 0 || parentView.width == 0) {
        animationRunnable?.let { animationHandler.post(it) }
        return@Runnable
      }
      // maxX and maxY are the room left for the label inside the decor; they are clamped to 0 so a
      // label wider than the screen is pinned at the edge instead of getting a negative range.
      val maxX = (parentView.width - watermark.width).coerceAtLeast(0).toFloat()
      val maxY = (parentView.height - watermark.height).coerceAtLeast(0).toFloat()
      var dx: Float
      var dy: Float
      // The view tag carries the velocity between frames. A null tag marks the first frame, which
      // picks a random start point and a random direction.
      if (watermark.tag == null) {
        watermark.x = if (maxX > 0) Random.nextFloat() * maxX else 0f
        watermark.y = if (maxY > 0) Random.nextFloat() * maxY else 0f
        val angle = Random.nextFloat() * 2 * PI.toFloat()
        // 50/60 is about 0.83 px per frame; at one frame per 16 ms that is roughly 52 px per
        // second in the chosen direction.
        val speed = 50 / 60f
        dx = cos(angle) * speed
        dy = sin(angle) * speed
        watermark.tag = Pair(dx, dy)
      } else {
        val (savedDx, savedDy) = watermark.tag as Pair<Float, Float>
        dx = savedDx
        dy = savedDy
      }
      var newX = watermark.x + dx
      var newY = watermark.y + dy
      // When the label crosses an edge it is clamped to that edge and the matching velocity
      // component is flipped. For example, x = 1.5 with dx = -0.83 gives 0.67, then next frame
      // -0.16, which becomes 0 with dx = +0.83.
      when {
        newX <= 0f -> { newX = 0f; dx = -dx }
        newX >= maxX -> { newX = maxX; dx = -dx }
      }
      when {
        newY <= 0f -> { newY = 0f; dy = -dy }
        newY >= maxY -> { newY = maxY; dy = -dy }
      }
      watermark.tag = Pair(dx, dy)
      watermark.x = newX
      watermark.y = newY
      animationRunnable?.let { animationHandler.postDelayed(it, 16L) }
    }
  }

  /**
   * Removing the callback first means repeated calls never leave two copies of the runnable in the
   * queue, which would double the speed.
   */
  private fun startOrResumeAnimation() {
    animationRunnable?.let {
      animationHandler.removeCallbacks(it)
      animationHandler.post(it)
    }
  }

  private fun pauseAnimation() {
    animationRunnable?.let { animationHandler.removeCallbacks(it) }
  }

  private fun updateWatermarkVisibility() {
    val floatingText = movingWatermarkView?.text?.isNotBlank() == true
    val backgroundText = patternWatermarkView?.text?.isNotBlank() == true
    // A watermark shows only on an allowed screen, when it is enabled by the user or forced on a
    // reader screen, and when its text is not blank. A forced flag alone does not show it on the
    // outline screen.
    val floatingVisible = watermarksAllowedOnCurrentScreen &&
      (movingWatermarkEnabled || (forcedWatermarksAllowedOnCurrentScreen && forcedFloating)) && floatingText
    val backgroundVisible = watermarksAllowedOnCurrentScreen &&
      (patternWatermarkEnabled || (forcedWatermarksAllowedOnCurrentScreen && forcedBackground)) && backgroundText
    movingWatermarkView?.visibility = if (floatingVisible) View.VISIBLE else View.GONE
    patternWatermarkView?.visibility = if (backgroundVisible) View.VISIBLE else View.GONE
    if (floatingVisible && animationRunnable != null) {
      startOrResumeAnimation()
    } else {
      pauseAnimation()
    }
  }

  private fun updateWatermarkText() {
    // A forced flag puts the forced label into the view in place of the user's phone label.
    movingWatermarkView?.text = if (forcedFloating) forcedLabel else userWatermarkLabel
    patternWatermarkView?.text = if (forcedBackground) forcedLabel else userWatermarkLabel
  }

  override fun onResume() {
    super.onResume()
    updateReadingScreenAwake(true)
    // Refreshing on every resume picks up back-stack or locator changes made while paused and
    // restarts the animation that onPause stopped.
    if (binding != null) refreshWatermarkState()
  }
  override fun onPause() {
    cancelWatermarkNotice()
    pauseAnimation()
    updateReadingScreenAwake(false)
    super.onPause()
  }
  /**
   * keepScreenOn is set on the container and the window flag is changed together. Both are cleared
   * on pause and for non-visual readers, so the audio reader never holds the screen on.
   */
  private fun updateReadingScreenAwake(foreground: Boolean) {
    val shouldKeepAwake = foreground && ::readerFragment.isInitialized && readerFragment is VisualReaderFragment
    binding?.activityContainer?.keepScreenOn = shouldKeepAwake
    if (shouldKeepAwake) {
      window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    } else {
      window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }
  }

  private fun updateWatermarkAppearance() {
    val dark = readerBackgroundIsDark
      ?: ((resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES)
    val normalOpacity = if (dark) 38 else 30
    // The forced opacity is clamped to 4..30 percent before it is scaled to 0..255. For example,
    // the default 12 gives 12/100*255 = 30.6, truncated to 30, and a plan value of 50 is capped at
    // 30, giving 76.
    val alpha = (forcedOpacityPercent.coerceIn(4, 30) / 100f * 255).toInt()
    patternWatermarkView?.textColor = (
      when {
        forcedBackground && dark -> Color.argb(alpha, 255, 255, 255)
        forcedBackground -> Color.argb(alpha, 0, 0, 0)
        dark -> Color.argb(normalOpacity, 255, 255, 255)
        else -> Color.argb(normalOpacity, 0, 0, 0)
      }
    )
    // The moving label uses the same clamped percent as view alpha, so a forced 12 makes it 0.12
    // opaque; otherwise it stays fully opaque.
    movingWatermarkView?.alpha = if (forcedFloating) forcedOpacityPercent.coerceIn(4, 30) / 100f else 1f
  }

  fun isMovingWatermarkEnabled(): Boolean = movingWatermarkEnabled
  fun isPatternWatermarkEnabled(): Boolean = patternWatermarkEnabled

  /**
   * The choice is saved under the scoped key and applied at once. invalidateOptionsMenu rebuilds
   * the menu so any items that read these getters are refreshed.
   */
  fun setMovingWatermarkEnabled(enabled: Boolean) {
    movingWatermarkEnabled = enabled
    persistWatermarkPreference(KEY_MOVING_WATERMARK_ENABLED, enabled)
    updateWatermarkVisibility()
    invalidateOptionsMenu()
  }

  fun setPatternWatermarkEnabled(enabled: Boolean) {
    patternWatermarkEnabled = enabled
    persistWatermarkPreference(KEY_PATTERN_WATERMARK_ENABLED, enabled)
    updateWatermarkVisibility()
    invalidateOptionsMenu()
  }

  /**
   * Falls back to "visual" when readerFragment is not yet assigned.
   */
  private fun getWatermarkPreferenceScope(): String {
    return if (::readerFragment.isInitialized && readerFragment is AudioReaderFragment) "audio" else "visual"
  }

  private fun watermarkKey(key: String): String {
    return "r53_${getWatermarkPreferenceScope()}_$key"
  }

  private fun persistWatermarkPreference(key: String, enabled: Boolean) {
    getSharedPreferences(WATERMARK_PREFERENCES, MODE_PRIVATE)
      .edit()
      .putBoolean(watermarkKey(key), enabled)
      .apply()
  }

  /**
   * One observer is registered for both the external and internal image collections, including
   * descendants. A second call does nothing while an observer is held.
   */
  private fun registerScreenshotObserver() {
    if (screenshotObserver != null) return
    val handler = Handler(Looper.getMainLooper())
    val observer = object : ContentObserver(handler) {
      override fun onChange(selfChange: Boolean) {
        if (hasRecentScreenshot()) {
          maybeShowScreenshotWarning()
        }
      }
    }
    screenshotObserver = observer
    contentResolver.registerContentObserver(
      MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
      true,
      observer
    )
    contentResolver.registerContentObserver(
      MediaStore.Images.Media.INTERNAL_CONTENT_URI,
      true,
      observer
    )
  }

  /**
   * Asks each image collection for rows added in the last five seconds, newest first, and checks
   * at most 10 of them. A row counts when its name plus path contains screenshot, screen_shot or
   * screen-shot, ignoring case. Any exception during a query counts as false for that collection.
   */
  private fun hasRecentScreenshot(): Boolean {
    val nowSec = System.currentTimeMillis() / 1000L
    return listOf(
      MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
      MediaStore.Images.Media.INTERNAL_CONTENT_URI
    ).any { contentUri ->
      runCatching {
      // RELATIVE_PATH is requested from Android Q on, and the deprecated DATA column before that.
      val projection: Array<String> = when {
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q -> {
          arrayOf(
            MediaStore.Images.Media._ID,
            MediaStore.Images.Media.DISPLAY_NAME,
            MediaStore.Images.Media.DATE_ADDED,
            MediaStore.Images.Media.RELATIVE_PATH
          )
        }
        else -> {
          @Suppress("DEPRECATION")
          arrayOf(
            MediaStore.Images.Media._ID,
            MediaStore.Images.Media.DISPLAY_NAME,
            MediaStore.Images.Media.DATE_ADDED,
            MediaStore.Images.Media.DATA
          )
        }
      }
      // DATE_ADDED is stored in seconds, which is why the cutoff uses nowSec and not milliseconds.
      val sortOrder = "${MediaStore.Images.Media.DATE_ADDED} DESC"
      contentResolver.query(
        contentUri,
        projection,
        "${MediaStore.Images.Media.DATE_ADDED} >= ?",
        arrayOf((nowSec - 5).toString()),
        sortOrder
      )?.use { cursor ->
        val idIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID)
        val nameIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DISPLAY_NAME)
        val pathIndex = when {
          Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ->
            cursor.getColumnIndexOrThrow(MediaStore.Images.Media.RELATIVE_PATH)
          else -> {
            @Suppress("DEPRECATION")
            cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)
          }
        }
        var count = 0
        while (cursor.moveToNext() && count < 10) {
          val name = if (nameIndex >= 0) cursor.getString(nameIndex) ?: "" else ""
          val path = cursor.getString(pathIndex) ?: ""
          val lowerName = name + " " + path
          // The key pairs the collection URI with the row id, so the same image reported by later
          // change events is skipped; a different new screenshot still matches.
          val recentKey = "$contentUri:${cursor.getLong(idIndex)}"
          val isScreenshot = lowerName.contains("screenshot", true) ||
            lowerName.contains("screen_shot", true) ||
            lowerName.contains("screen-shot", true)
          // return@use leaves the cursor block with true, and the cursor is closed on the way out.
          if (isScreenshot && recentKey != lastScreenshotKey) {
            lastScreenshotKey = recentKey
            return@use true
          }
          count++
        }
        false
      } ?: false
    }.getOrDefault(false)
    }
  }

  /**
   * Runs only while resumed. A second trigger within 2000 ms of the last accepted one is dropped;
   * for example, events 1.5 s apart give a single dialog.
   */
  private fun maybeShowScreenshotWarning() {
    // Debounce and ensure activity is resumed at the time of dialog show
    if (!lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) return
    val now = System.currentTimeMillis()
    if (now - lastWarnTs < 2000) return
    lastWarnTs = now
    if (isFinishing || isDestroyed) return
    runOnUiThread {
      showWatermarkNotice()
      val dialog = AlertDialog.Builder(this)
        .setTitle("⚠️ هشدار امنیتی")
        .setMessage("گرفتن اسکرین‌شات یا ضبط صفحه در این بخش مجاز نیست.")
        .setCancelable(false)
        .setPositiveButton("فهمیدم") { d, _ -> d.dismiss() }
        .create()
      // The dialog has its own window, so it needs its own secure flag to be covered by the
      // activity's capture blocking.
      dialog.window?.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
      dialog.show()
    }
  }

  /**
   * Cancelling the animator does not run its final-frame branch, so the view is hidden here
   * explicitly to avoid leaving it partly visible.
   */
  private fun cancelWatermarkNotice() {
    watermarkPulseAnimator?.cancel()
    watermarkPulseAnimator = null
    watermarkPulseView?.apply {
      alpha = 0f
      visibility = View.GONE
    }
  }

  /**
   * The pulse view is created once and reused. Blank user text falls back to a fixed label, and
   * each call restarts the pulse from zero.
   */
  private fun showWatermarkNotice() {
    if (!watermarksAllowedOnCurrentScreen || isFinishing || isDestroyed) return
    cancelWatermarkNotice()
    val view = watermarkPulseView ?: WatermarkView(this).also { created ->
      created.text = userWatermarkLabel.ifBlank { "کتابستان خیال • نسخه اختصاصی" }
      created.textSizeSp = 16f
      created.elevation = Float.MAX_VALUE
      created.alpha = 0f
      created.visibility = View.GONE
      watermarkPulseView = created
      (window.decorView as ViewGroup).addView(
        created,
        FrameLayout.LayoutParams(
          FrameLayout.LayoutParams.MATCH_PARENT,
          FrameLayout.LayoutParams.MATCH_PARENT
        )
      )
    }
    val dark = readerBackgroundIsDark ?: ((resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES)
    val watermarkColor = Color.parseColor(if (dark) "#BCA7FF" else "#7041B3")
    view.textColor = watermarkColor
    view.glowColor = watermarkColor
    view.visibility = View.VISIBLE
    // Over 3.4 s the alpha passes through the listed keyframes, peaking at 0.56. The scale follows
    // the alpha, reaching about 1.014 at the peak, and the view is set GONE on the last frame.
    watermarkPulseAnimator = ValueAnimator.ofFloat(0f, 0.42f, 0.22f, 0.56f, 0.18f, 0f).apply {
      duration = 3_400L
      addUpdateListener {
        val value = it.animatedValue as Float
        view.alpha = value
        val scale = 1f + (value * 0.025f)
        view.scaleX = scale
        view.scaleY = scale
        if (it.animatedFraction >= 1f) view.visibility = View.GONE
      }
      start()
    }
  }
}
