/*
 * Runs a full-screen story flow in one activity: onCreate builds every view in code, then
 * loadStatus fetches the player's status and a runtime config, and routeStatus picks a screen from
 * the response, the local store and a few in-memory flags. Stacked layers in one FrameLayout
 * (world scene, cinematic, rank map, faction hall, phase two, overlays) are swapped by the
 * show…Layer helpers. One bottom panel of texts, progress bars and two buttons is rewritten by
 * each screen, which also replaces the button listeners. Server calls run in lifecycleScope
 * coroutines behind the busy flag; a success usually stores its response in lastResponse and
 * re-routes, so later screens fall back to lastResponse and the store when given no response.
 */
package ir.callarex.app.midgard

import android.annotation.SuppressLint
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.media.AudioManager
import android.os.Bundle
import android.os.SystemClock
import android.util.Log
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import ir.callarex.app.MainActivity
import ir.callarex.app.R
import ir.callarex.app.catalogs.payment.CharacterCardCheckoutActivity
import ir.callarex.app.midgard.MidgardFactionSelectionView.FactionVisual
import ir.callarex.app.midgard.cards.CardCenterActivity
import ir.callarex.app.midgard.cards.MidgardCardGalleryActivity
import java.io.File
import java.text.NumberFormat
import java.util.Locale
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Single screen for both story phases: each show… method owns the bottom panel until the next one
 * runs, and the soundscape scene follows whichever layer or overlay is visible.
 */
class MidgardPhaseOneActivity : AppCompatActivity() {
    companion object {
        private const val TAG = "KETABESTAN_MIDGARD"
        private const val LAST_SOLDIER_INTRO_VERSION = 2
        private const val LAST_SOLDIER_STAGE_ONE_VERSION = 1
        /**
         * Delay between runtime config checks in the loop started by onResume, so the feature is
         * re-checked every 15 seconds while the screen is in the foreground.
         */
        private const val RUNTIME_REFRESH_MS = 15_000L
    }

    /**
     * Starts at the gate state; routeStatus, advance and joinSelectedFaction overwrite it from
     * server responses, and the offline branch of loadStatus copies it from store.state.
     */
    private var currentState = MidgardPhase1State.P1_GATE_AVAILABLE
    /** Most recent response, used when a step is shown without one. */
    internal var lastResponse: MidgardResponse? = null
    /**
     * Written only through setBusy. Action methods return at once while it is true, so a second
     * tap cannot launch a second request before the first one ends.
     */
    private var busy = false

    /**
     * Lazy helpers are created on first access, after the activity has a context; store is first
     * touched while buildContent reads the sound flag for the sound chip.
     */
    internal val repository by lazy { MidgardRepository(this) }
    internal val store by lazy { MidgardLocalStore(this) }
    private val soundscape by lazy { MidgardSoundscape(this) }
    private val assetCache by lazy { MidgardAssetCache(this) }
    private val narrator by lazy { MidgardCinematicNarrator(this) }
    /**
     * Shares repository and assetCache with the activity, so media it fetches and assets synced
     * later go through the same instances.
     */
    private val lastSoldierMedia by lazy { LastSoldierMediaCoordinator(this, repository, assetCache) }
    /**
     * Guard for the media and narration flows: ensureLastSoldierMediaThenIntro,
     * downloadLastSoldierMedia and showStageOneReady return early while it is set. Every failure
     * path clears it so the retry button can start the flow again.
     */
    private var lastSoldierMediaFlowRunning = false
    /**
     * Set when a faction stone is tapped and cleared when the hall is reopened or the player goes
     * back to it; joinSelectedFaction joins this faction, and restoreAmbientForCurrentLayer picks
     * the faction sound from its code.
     */
    private var selectedFaction: MidgardFactionSelectionView.FactionVisual? = null
    // Set once the faction prelude has been played through, whether or not narration succeeded.
    private var factionPreludePlayed = false
    /**
     * Held per activity instance, so the guide is auto-posted at most once per instance even when
     * render runs many times.
     */
    private var guideAutoShown = false

    private lateinit var root: FrameLayout
    private lateinit var worldView: MidgardPhaseOneView
    internal lateinit var cinematicView: MidgardCinematicView
    private lateinit var rankMapView: MidgardRankMapView
    private lateinit var factionView: MidgardFactionSelectionView
    private lateinit var phaseTwoView: MidgardPhaseTwoView
    private lateinit var panel: LinearLayout
    private lateinit var eyebrow: TextView
    private lateinit var titleView: TextView
    internal lateinit var bodyView: TextView
    private lateinit var errorView: TextView
    internal lateinit var loading: ProgressBar
    private lateinit var mediaProgress: ProgressBar
    private lateinit var primaryButton: MaterialButton
    private lateinit var secondaryButton: MaterialButton
    private lateinit var utilitiesPanel: LinearLayout
    private lateinit var competitionOverlay: MidgardCompetitionOverlay
    private lateinit var stageOneGuideOverlay: MidgardStageOneGuideOverlay
    private lateinit var convergenceOverlay: MidgardConvergenceOverlay
    private lateinit var guideOverlay: MidgardGuideOverlay
    private lateinit var soundButton: TextView
    /**
     * Holds the config polling loop; onResume cancels any old one before starting a new one and
     * onPause cancels it, so at most one loop runs at a time.
     */
    private var runtimeGateJob: Job? = null

    /**
     * Count and timestamp for the triple volume-down gesture handled in onKeyUp; both live only in
     * memory and reset with the activity.
     */
    private var cardQaVolumePressCount = 0
    private var cardQaLastVolumePressAt = 0L

    /**
     * Registered as a field initializer, during construction, because the Activity Result API
     * requires registration before the activity reaches STARTED. launchEntryCardPayment starts
     * checkout through it, and the result is handled here.
     */
    private val entryPaymentLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            // Either code counts as paid; every other result, cancel included, only shows the
            // toast and leaves the screen as it was.
            if (it.resultCode in listOf(
                    CharacterCardCheckoutActivity.RESULT_ENTRY_ACTIVATED,
                    CharacterCardCheckoutActivity.RESULT_ENTRY_PAID
                )
            ) {
                // A paid result reloads status, so routeStatus can move from the payment screen to
                // the stage-one screen once the server reports access.
                refreshAfterEntryPaid()
            } else {
                Toast.makeText(this, "پرداخت کامل نشد. هیچ چالش صحنه‌ای باز نشد.", Toast.LENGTH_SHORT).show()
            }
        }

    /**
     * The order matters: setContentView(buildContent()) fills every lateinit view before
     * loadStatus and the screens it triggers write to them, and the soundscape takes its enabled
     * flag from the store before any scene is chosen.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Hardware volume keys change the media stream while this screen is in front, instead of
        // the ringer volume.
        volumeControlStream = AudioManager.STREAM_MUSIC
        window.statusBarColor = Color.BLACK
        window.navigationBarColor = Color.BLACK
        setContentView(buildContent())
        soundscape.enabled = store.soundEnabled
        loadStatus()
    }

    // Three volume-down presses, each within 1.2 s of the last, open the card gallery.
    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            val now = SystemClock.elapsedRealtime()
            // Worked trace: presses at 0 ms, 900 ms and 2000 ms give counts 1, 2 (900 ≤ 1200) and
            // 3 (1100 ≤ 1200), so the gallery opens. A press 1300 ms after the last one restarts
            // the count at 1.
            cardQaVolumePressCount = if (now - cardQaLastVolumePressAt <= 1_200L) {
                cardQaVolumePressCount + 1
            } else {
                1
            }
            cardQaLastVolumePressAt = now
            if (cardQaVolumePressCount >= 3) {
                // The count resets before the gallery starts, so a fourth quick press begins a new
                // gesture instead of opening a second gallery.
                cardQaVolumePressCount = 0
                startActivity(Intent(this, MidgardCardGalleryActivity::class.java))
            }
        }
        // The key is still passed to super, so the gesture adds to the volume key's normal
        // handling instead of replacing it.
        return super.onKeyUp(keyCode, event)
    }

    /**
     * Builds the whole tree in code and also fills the root field. Children added later draw above
     * earlier ones, so the scene layers sit at the bottom, then the back button, the utility chips
     * and the panel, and the four overlays on top.
     */
    private fun buildContent(): View {
        root = FrameLayout(this).apply {
            setBackgroundColor(Color.BLACK)
            // Right-to-left layout, so START and END gravities and margins below place the back
            // button on the right and the utility chips on the left.
            layoutDirection = View.LAYOUT_DIRECTION_RTL
        }

        worldView = MidgardPhaseOneView(this)
        // In these layout params -1 is MATCH_PARENT and -2 is WRAP_CONTENT.
        root.addView(worldView, FrameLayout.LayoutParams(-1, -1))
        cinematicView = MidgardCinematicView(this).apply { visibility = View.GONE }
        root.addView(cinematicView, FrameLayout.LayoutParams(-1, -1))
        rankMapView = MidgardRankMapView(this).apply { visibility = View.GONE }
        // The margins keep the rank map between the back button at the top and the bottom panel,
        // which leaves 245 dp below the map.
        val rankParams = FrameLayout.LayoutParams(-1, -1).apply { marginStart = dp(14); marginEnd = dp(14); topMargin = dp(80); bottomMargin = dp(245) }
        root.addView(rankMapView, rankParams)
        factionView = MidgardFactionSelectionView(this).apply {
            visibility = View.GONE
            // Stone taps come back to onFactionStoneSelected, which rewrites the panel for that
            // faction.
            setOnFactionSelected { onFactionStoneSelected(it) }
        }
        root.addView(factionView, FrameLayout.LayoutParams(-1, -1))
        phaseTwoView = MidgardPhaseTwoView(this).apply {
            visibility = View.GONE
            // The phase-two view reports two events: a witness tap opens its details, and a
            // finished in-world witness starts the claim request.
            onWitnessSelected = { onPhaseTwoWitnessSelected(it) }
            onWorldWitnessCompleted = { completePhaseTwoWorldWitness() }
        }
        root.addView(phaseTwoView, FrameLayout.LayoutParams(-1, -1))

        val back = TextView(this).apply {
            text = "‹  بازگشت"
            setTextColor(0xffd9c27b.toInt())
            textSize = 14f
            setPadding(dp(20), dp(12), dp(20), dp(12))
            setOnClickListener { finish() }
            background = rounded(0x47101623, 20f, 0x456b5e3b)
        }
        // The back button only finishes this activity; any running coroutines belong to
        // lifecycleScope and end with it.
        root.addView(back, FrameLayout.LayoutParams(-2, -2).apply { gravity = Gravity.START or Gravity.TOP; topMargin = dp(22); marginStart = dp(18) })

        utilitiesPanel = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.END
            visibility = View.GONE
        }
        // Access decides which guide the chip opens: after entry access the stage-one guide,
        // before it the general guide from its first page.
        utilitiesPanel.addView(utilityChip("راهنما").apply { setOnClickListener { if (store.entryAccessGranted) showStageOneGuide() else showGuide(fromStart = true) } })
        utilitiesPanel.addView(utilityChip("مسابقه").apply { setOnClickListener { showCompetition(startAtMission = true) } }, LinearLayout.LayoutParams(-2, -2).apply { topMargin = dp(6) })
        utilitiesPanel.addView(utilityChip("رصدخانه").apply { setOnClickListener { showConvergence(startAtObservatory = true) } }, LinearLayout.LayoutParams(-2, -2).apply { topMargin = dp(6) })
        // The chip label is read from the stored flag here, and toggleSound keeps it in step
        // afterwards.
        soundButton = utilityChip(if (store.soundEnabled) "صدا: روشن" else "صدا: خاموش").apply { setOnClickListener { toggleSound() } }
        utilitiesPanel.addView(soundButton, LinearLayout.LayoutParams(-2, -2).apply { topMargin = dp(6) })
        // The chip column starts hidden; showWorldLayer shows it, and the cinematic, rank and
        // feature-disabled screens hide it again.
        root.addView(utilitiesPanel, FrameLayout.LayoutParams(-2, -2).apply { gravity = Gravity.TOP or Gravity.END; topMargin = dp(22); marginEnd = dp(18) })

        panel = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(dp(22), dp(20), dp(22), dp(18))
            background = rounded(0xe2121522.toInt(), 28f, 0x706b5832)
        }

        eyebrow = TextView(this).apply { setTextColor(0xffb9a56d.toInt()); textSize = 12f; gravity = Gravity.CENTER }
        titleView = TextView(this).apply { setTextColor(0xfff4dc96.toInt()); textSize = 26f; typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD); gravity = Gravity.CENTER; setPadding(0, dp(5), 0, dp(9)) }
        bodyView = TextView(this).apply { setTextColor(0xffe4e0d7.toInt()); textSize = 16f; gravity = Gravity.CENTER; setLineSpacing(dp(3).toFloat(), 1f) }
        errorView = TextView(this).apply { setTextColor(0xffffa9a9.toInt()); textSize = 13f; gravity = Gravity.CENTER; setPadding(0, dp(8), 0, 0); visibility = View.GONE }
        loading = ProgressBar(this).apply { visibility = View.GONE }
        // Determinate bar with max 1000, so download ratios map to 0.1% steps: a ratio of 0.25
        // becomes progress 250.
        mediaProgress = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal).apply { visibility = View.GONE; isIndeterminate = false; max = 1000; progress = 0 }

        primaryButton = MaterialButton(this).apply { textSize = 15f; isAllCaps = false; setTextColor(0xff1b160a.toInt()); backgroundTintList = ColorStateList.valueOf(0xffe6c35f.toInt()) }
        secondaryButton = MaterialButton(this).apply { textSize = 14f; isAllCaps = false; setTextColor(0xffd8c583.toInt()); backgroundTintList = ColorStateList.valueOf(0x40252020); visibility = View.GONE }

        panel.addView(eyebrow, matchWrap())
        panel.addView(titleView, matchWrap())
        panel.addView(bodyView, matchWrap())
        panel.addView(errorView, matchWrap())
        panel.addView(loading, LinearLayout.LayoutParams(dp(34), dp(34)).apply { topMargin = dp(12) })
        panel.addView(mediaProgress, LinearLayout.LayoutParams(-1, dp(8)).apply { topMargin = dp(12) })
        panel.addView(primaryButton, LinearLayout.LayoutParams(-1, dp(52)).apply { topMargin = dp(16) })
        panel.addView(secondaryButton, LinearLayout.LayoutParams(-1, dp(48)).apply { topMargin = dp(8) })
        // The panel is pinned to the bottom with side and bottom margins, and its height wraps
        // whatever text the current screen writes.
        root.addView(panel, FrameLayout.LayoutParams(-1, -2).apply { gravity = Gravity.BOTTOM; marginStart = dp(16); marginEnd = dp(16); bottomMargin = dp(20) })

        competitionOverlay = MidgardCompetitionOverlay(this).apply {
            // Closing an overlay hands the sound back to whatever layer lies under it.
            onDismissed = { restoreAmbientForCurrentLayer() }
            onRefresh = { refreshCompetition() }
            onAct = { stage, choice -> actInCompetition(stage, choice) }
            // The overlay is dismissed first, then openLibrary starts the main activity and
            // finishes this one.
            onOpenLibrary = {
                dismiss()
                openLibrary()
            }
        }
        root.addView(competitionOverlay, FrameLayout.LayoutParams(-1, -1))

        stageOneGuideOverlay = MidgardStageOneGuideOverlay(this).apply {
            onDismissed = { restoreAmbientForCurrentLayer() }
            // Finishing the stage-one guide starts the stage-one request on the server.
            onFinished = { startStageOneMission() }
        }
        root.addView(stageOneGuideOverlay, FrameLayout.LayoutParams(-1, -1))

        convergenceOverlay = MidgardConvergenceOverlay(this).apply {
            onDismissed = { restoreAmbientForCurrentLayer() }
        }
        root.addView(convergenceOverlay, FrameLayout.LayoutParams(-1, -1))

        guideOverlay = MidgardGuideOverlay(this).apply {
            setOnDismissed {
                // Dismissal records version 3, the same number maybeShowGuide checks, so the guide
                // stops opening on its own in later sessions.
                store.guideSeenVersion = 3
                restoreAmbientForCurrentLayer()
            }
            // The convergence overlay opens 200 ms later through root's message queue instead of
            // directly inside the guide's callback.
            setOnOpenConvergence { root.postDelayed({ showConvergence(startAtObservatory = false) }, 200) }
        }
        root.addView(guideOverlay, FrameLayout.LayoutParams(-1, -1))
        return root
    }

    /**
     * Reads status and then the runtime config one after the other in one coroutine. A failing
     * config request turns into null instead of an error, so the status result alone decides
     * between the online route and the offline fallback, with the config able to disable the
     * feature on both sides.
     */
    private fun loadStatus() {
        setBusy(true)
        lifecycleScope.launch {
            val result = repository.status()
            // A fresh GameRuntimeClient is created for each request; any exception it throws ends
            // up as a null config below.
            val configResult = runCatching {
                GameRuntimeClient(this@MidgardPhaseOneActivity).request("config")
            }
            val config = configResult.getOrNull()
            result.fold(
                onSuccess = { response ->
                    val scenario = config?.optJSONObject("scenario")
                    if (config != null && !config.optBoolean("enabled", true)) {
                        showFeatureDisabled()
                    } else if (scenario != null && (
                            scenario.optInt("requires_entry", 1) == 0 || response.entry?.access_granted == true
                        )
                    ) {
                        startActivity(Intent(this@MidgardPhaseOneActivity, ScenarioGameActivity::class.java))
                        finish()
                    } else if (response.enabled == false) {
                        showFeatureDisabled()
                    } else {
                        routeStatus(response)
                    }
                },
                onFailure = {
                    // Server unreachable: fall back to the locally stored progress.
                    if (config == null) {
                        renderConnectionError(it.message)
                        setBusy(false)
                    } else if (!config.optBoolean("enabled", true)) {
                        showFeatureDisabled()
                        setBusy(false)
                    } else if (store.entryIntroAccepted && store.lastSoldierIntroVersion >= 2) {
                        // With no stored faction the prelude comes first; lastResponse may still
                        // be null here on a first load, so the prelude works without a response.
                        if (store.factionCode.isNullOrBlank() && !factionPreludePlayed) {
                            showFactionPrelude(lastResponse)
                            showError("ارتباط با سرور برقرار نشد؛ تالار با داده محلی نمایش داده می‌شود.")
                        } else if (store.factionCode.isNullOrBlank() || store.entryAccessGranted) {
                            currentState = store.state
                            // A player past initialization but without a faction goes to the hall
                            // using the factions from lastResponse, which may be null offline.
                            if (currentState.rank >= MidgardPhase1State.P1_PLAYER_INITIALIZED.rank && store.factionCode.isNullOrBlank()) {
                                showFactionSelection(lastResponse)
                                showError(it.message ?: "ارتباط با سرور میدگارد برقرار نشد؛ تالار با فهرست محلی باز شده است.")
                            } else if (currentState == MidgardPhase1State.P1_GATE_AVAILABLE) {
                                renderConnectionError(it.message)
                            } else {
                                render(currentState, null)
                                showError("ارتباط با سرور برقرار نشد؛ آخرین وضعیت ذخیره‌شده نمایش داده شد.")
                            }
                        } else {
                            // A stored faction without entry access leads to the payment screen;
                            // missing response values come from the store.
                            showRankAndEntryPayment(lastResponse)
                            showError("ارتباط با سرور برقرار نشد؛ برای استعلام و پرداخت دوباره تلاش کن.")
                        }
                    } else {
                        ensureLastSoldierMediaThenIntro()
                    }
                },
            )
            // Runs after every branch, including the hand-off that finished the activity, so busy
            // is always cleared when the coroutine ends.
            setBusy(false)
        }
    }

    /**
     * Picks one screen from the response. The order of the checks is the priority: entry setup,
     * disabled feature, intro, prelude, faction hall, payment, stage-one briefing, then the
     * phase-one world. Example: intro accepted, no faction, prelude not yet played gives the
     * prelude; once played, the next call gives the hall.
     */
    private fun routeStatus(response: MidgardResponse) {
        // lastResponse and currentState are written before any screen is chosen, because the
        // screens read them when given no response.
        lastResponse = response
        currentState = MidgardPhase1State.from(response.phase1?.state)
        // A faction counts when the server returns one or the store holds a non-blank code, so a
        // locally saved faction is enough.
        val hasFaction = response.faction != null || !store.factionCode.isNullOrBlank()
        // The hall is forced when the server asks for it, or when there is no faction and the
        // state rank is at least PLAYER_INITIALIZED; earlier states may stay without a faction.
        val gateRequired = response.faction_gate_required == true ||
            (!hasFaction && currentState.rank >= MidgardPhase1State.P1_PLAYER_INITIALIZED.rank)
        Log.d(
            "KETABESTAN_MIDGARD",
            "R2C route api=${response.api_version} state=${response.phase1?.state} hasFaction=$hasFaction " +
                "serverGate=${response.faction_gate_required} gateRequired=$gateRequired " +
                "introVersion=${store.lastSoldierIntroVersion}/2",
        )
        val entry = response.entry
        // An entry that is not installed or not enabled returns before the overlays are bound and
        // before assets sync; a null entry passes both checks.
        if (entry?.installed == false) {
            showEntrySetupRequired(entry.message)
            return
        }
        if (entry?.enabled == false) {
            showFeatureDisabled()
            return
        }
        // A stored intro version below 2 replays the intro even when the server already recorded
        // acceptance, so this device plays it at least once.
        if (store.lastSoldierIntroVersion < 2) {
            ensureLastSoldierMediaThenIntro()
        } else if (entry?.intro_accepted != true) {
            ensureLastSoldierMediaThenIntro()
        } else if (!hasFaction && !factionPreludePlayed) {
            showFactionPrelude(response)
        } else if (gateRequired || !hasFaction) {
            showFactionSelection(response)
        } else if (entry?.access_granted != true) {
            showRankAndEntryPayment(response)
        } else if (
            store.lastSoldierStageOneVersion < 1 ||
            currentState.rank < MidgardPhase1State.P1_FIRST_QUEST_ASSIGNED.rank
        ) {
            showStageOneReady(response)
        } else {
            render(currentState, response)
        }
        // Both overlays are rebound on every route that passes the entry checks, whatever screen
        // was chosen, so they always hold the latest response.
        convergenceOverlay.bind(response, store)
        competitionOverlay.bind(response, store)
        // Remote assets sync only after the intro is accepted; the sync runs in its own coroutine
        // and never changes the chosen screen.
        if (entry?.intro_accepted == true) syncRemoteAssets(response)
    }

    /**
     * Shows the server's message, or a fixed text when it sends none, with a button that reloads
     * status.
     */
    private fun showEntrySetupRequired(message: String?) {
        showWorldLayer()
        eyebrow.text = "راه‌اندازی ورودی تازه"
        titleView.text = "زیرساخت این نسخه نصب نشده است"
        bodyView.text = message
            ?: "migration شماره 004 را روی دیتابیس اجرا کن و دوباره وضعیت را بررسی کن."
        primaryButton.text = "بررسی دوباره"
        primaryButton.setOnClickListener { loadStatus() }
        secondaryButton.visibility = View.GONE
    }

    /**
     * Shows the cinematic layer with a spinner, then asks the media coordinator for media already
     * on hand. A non-null result plays the intro at once; a failed check or a null result asks for
     * download consent instead.
     */
    private fun ensureLastSoldierMediaThenIntro() {
        // Return early while any media or narration flow is running, so a repeated route cannot
        // start a second check.
        if (lastSoldierMediaFlowRunning) return
        lastSoldierMediaFlowRunning = true
        showCinematicLayer()
        panel.visibility = View.VISIBLE
        eyebrow.text = "کتاب ممنوعه"
        titleView.text = "آخرین سرباز"
        bodyView.text = "در حال بررسی رسانه\u200cهای روایت…"
        errorView.visibility = View.GONE
        primaryButton.visibility = View.GONE
        secondaryButton.visibility = View.GONE
        loading.visibility = View.VISIBLE
        // readyMedia gives no progress, so the spinner spins without a value during the check.
        loading.isIndeterminate = true
        mediaProgress.visibility = View.GONE
        lifecycleScope.launch {
            val check = runCatching { lastSoldierMedia.readyMedia() }
            check.exceptionOrNull()?.let {
                Log.w("KETABESTAN_MIDGARD", "Last Soldier media check failed: ${it.message}")
                // Fall through to the consent dialog.
            }
            loading.visibility = View.GONE
            val images = check.getOrNull()
            if (images != null) {
                showLastSoldierIntro(images)
            } else {
                // Cleared before the dialog because downloadLastSoldierMedia returns at once while
                // the flag is set, and accepting the dialog calls it.
                lastSoldierMediaFlowRunning = false
                showVoiceModelConsent()
            }
        }
    }

    /** Asks for consent before downloading the voice model media. */
    private fun showVoiceModelConsent() {
        // No dialog is built once the activity is finishing or destroyed, since its window is
        // going away.
        if (isFinishing || isDestroyed) return
        // The dialog cannot be cancelled, so the player must choose: accepting downloads the
        // media, declining finishes the activity.
        MaterialAlertDialogBuilder(this)
            .setMessage("برای فعالسازی و ورود به چالش، برنامه نیاز به دانلود مدل صوتی دارد. آیا موافقت می کنید؟")
            .setCancelable(false)
            .setPositiveButton("موافقم؛ دانلود شود") { _, _ -> downloadLastSoldierMedia() }
            .setNegativeButton("تمایلی ندارم") { _, _ -> finish() }
            .show()
    }

    /** Downloads all media with a progress bar, then plays the intro. */
    private fun downloadLastSoldierMedia() {
        // Downloads every intro asset with a progress bar and then plays the intro. The progress
        // callback is posted to the UI thread because the views must be touched there.
        if (lastSoldierMediaFlowRunning) return
        lastSoldierMediaFlowRunning = true
        showCinematicLayer()
        panel.visibility = View.VISIBLE
        eyebrow.text = "آماده\u200cسازی چالش"
        titleView.text = "هلیل\u200cرود و شش پرده\u0654 روایت"
        bodyView.text = "در حال اتصال به سرور…"
        errorView.visibility = View.GONE
        primaryButton.visibility = View.GONE
        secondaryButton.visibility = View.GONE
        loading.visibility = View.GONE
        mediaProgress.visibility = View.VISIBLE
        mediaProgress.progress = 0
        lifecycleScope.launch {
            val result = runCatching {
                lastSoldierMedia.downloadAll { progress ->
                    runOnUiThread {
                        // Worked example: 3 MiB of 12 MiB gives 0.25 and progress 250 of 1000. A
                        // total of 0 or less shows 0 instead of dividing by zero, and the clamp
                        // keeps overshoot at full.
                        val ratio = if (progress.total <= 0L) 0f
                            else (progress.downloaded.toFloat() / progress.total).coerceIn(0f, 1f)
                        mediaProgress.progress = (ratio * mediaProgress.max).toInt()
                        bodyView.text = "${progress.label}\n${formatBytes(progress.downloaded)} از ${formatBytes(progress.total)}"
                    }
                }
            }
            result.onSuccess { images ->
                mediaProgress.visibility = View.GONE
                // showLastSoldierIntro sets the flow flag again, so the guard stays closed from
                // the download through narration.
                showLastSoldierIntro(images)
            }
            result.onFailure { failure ->
                lastSoldierMediaFlowRunning = false
                showLastSoldierMediaFailure(
                    failure.message ?: "دانلود رسانه\u200cهای روایت کامل نشد."
                )
            }
        }
    }

    /**
     * Plays the intro narration over the downloaded images, then asks for the entry decision. The
     * flag stays set for the whole narration and is cleared either when narration fails or once
     * the decision buttons appear.
     */
    private fun showLastSoldierIntro(remoteImages: Map<String, File>) {
        lastSoldierMediaFlowRunning = true
        showCinematicLayer()
        // The images must be set before narration starts, because each segment callback shows a
        // segment on this view.
        cinematicView.setRemoteImages(remoteImages)
        panel.visibility = View.VISIBLE
        eyebrow.text = "کتاب ممنوعه"
        titleView.text = "آخرین سرباز"
        bodyView.text = "در حال آماده‌سازی صدای راوی…"
        primaryButton.visibility = View.GONE
        secondaryButton.visibility = View.GONE
        loading.visibility = View.VISIBLE
        loading.isIndeterminate = true
        mediaProgress.visibility = View.GONE

        lifecycleScope.launch {
            val result = runCatching {
                narrator.narrate(
                    MidgardStoryBible.lastSoldierIntroSegments,
                    onSegmentStart = { index, segment ->
                        cinematicView.showSegment(index, segment, animated = index > 0)
                        bodyView.text = segment
                    },
                )
            }
            // The spinner is hidden whether narration succeeded or failed.
            loading.visibility = View.GONE
            result.onFailure { error ->
                lastSoldierMediaFlowRunning = false
                showLastSoldierMediaFailure(
                    error.message ?: "خوانش صوتی هلیل‌رود کامل نشد."
                )
                // Leaves the coroutine, so the decision buttons below are shown only after a
                // complete narration.
                return@launch
            }
            lastSoldierMediaFlowRunning = false
            eyebrow.text = "پیمان آغاز"
            titleView.text = "آیا در این راه پرفراز و نشیب مرا یاری می‌کنید؟"
            bodyView.text = "انتخاب تو در دفتر آخرین سرباز ثبت خواهد شد."
            primaryButton.visibility = View.VISIBLE
            primaryButton.isEnabled = true
            primaryButton.text = "ورود به نبرد «آخرین سرباز»"
            // Accepting records the choice on the server; declining only finishes the activity and
            // records nothing.
            primaryButton.setOnClickListener { acceptLastSoldierEntry() }
            secondaryButton.visibility = View.VISIBLE
            secondaryButton.text = "تمایلی ندارم"
            secondaryButton.setOnClickListener { finish() }
        }
    }

    /**
     * Failure screen for the intro media or narration. The retry button calls
     * downloadLastSoldierMedia directly, skipping the ready check and the consent dialog.
     */
    private fun showLastSoldierMediaFailure(message: String) {
        loading.visibility = View.GONE
        mediaProgress.visibility = View.GONE
        eyebrow.text = "آماده‌سازی ناتمام"
        titleView.text = "ورود بدون صدای هلیل‌رود ممکن نیست"
        bodyView.text =
            "اتصال اینترنت و فعال‌بودن مدل هلیل‌رود در پنل سرور را بررسی کنید."
        showError(message)
        primaryButton.visibility = View.VISIBLE
        primaryButton.isEnabled = true
        primaryButton.text = "تلاش دوباره"
        primaryButton.setOnClickListener { downloadLastSoldierMedia() }
        secondaryButton.visibility = View.VISIBLE
        secondaryButton.isEnabled = true
        secondaryButton.text = "خروج"
        secondaryButton.setOnClickListener { finish() }
    }

    /**
     * Picks the largest unit the value reaches, using 1024 steps. Examples: 500 gives "500 B",
     * 1536 gives "2 KB", 5242880 gives "5.0 MB". Locale.US keeps the dot as decimal separator
     * whatever the device locale.
     */
    private fun formatBytes(bytes: Long): String {
        return when {
            bytes >= 1024 * 1024 -> String.format(Locale.US, "%.1f MB", bytes / (1024f * 1024f))
            bytes >= 1024 -> String.format(Locale.US, "%.0f KB", bytes / 1024f)
            else -> "$bytes B"
        }
    }

    /**
     * Records intro acceptance on the server. On success the local intro version becomes 2, the
     * same number routeStatus checks, and the prelude flag resets so a player without a faction
     * hears the prelude next.
     */
    private fun acceptLastSoldierEntry() {
        if (busy) return
        setBusy(true)
        lifecycleScope.launch {
            repository.acceptEntryIntro().onSuccess { response ->
                store.lastSoldierIntroVersion = 2
                lastResponse = response
                factionPreludePlayed = false
                // Routing with the fresh response moves on to the prelude, the hall or a later
                // screen; a failure leaves the decision buttons and shows the error.
                routeStatus(response)
            }.onFailure { error ->
                showError(error.message ?: "پذیرش ورود ثبت نشد.")
            }
            // Runs after both outcomes, so the decision buttons are re-enabled after a failure.
            setBusy(false)
        }
    }

    /**
     * Narrates the prelude line with cacheKey "faction", updating the panel per sentence or with a
     * fallback reason. Its result is not checked; after it ends the panel shows the full text and
     * a button to the hall.
     */
    private fun showFactionPrelude(response: MidgardResponse?) {
        // A null response keeps the previous lastResponse, which the hall button falls back to.
        if (response != null) lastResponse = response
        showCinematicLayer()
        panel.visibility = View.VISIBLE
        eyebrow.text = "گیتی نور و آتش"
        titleView.text = "تو هنوز بی‌تبار هستی"
        bodyView.text = "در حال آماده‌سازی خوانش تالار پیمان‌ها…"
        primaryButton.visibility = View.GONE
        secondaryButton.visibility = View.GONE
        loading.visibility = View.VISIBLE
        loading.isIndeterminate = true
        lifecycleScope.launch {
            runCatching {
                narrator.narrate(
                    listOf(
                        "شما به هیچ تباری تعلق ندارید. برای ورود به گیتی نور و آتش باید عضو یکی از تبارها شوید." +
                            " اگر جناح تبارها را نمی‌شناسید، از همان راهی که آمدید بازگردید."
                    ),
                    cacheKey = "faction",
                    onProgress = { sentence, index ->
                        eyebrow.text = "گروه راوی متنی • پیام ${index + 1}"
                        titleView.text = "تو هنوز بی‌تبار هستی"
                        bodyView.text = sentence
                    },
                    onFallback = { reason, _ ->
                        eyebrow.text = "گروه راوی متنی • خوانش بومی"
                        titleView.text = "تو هنوز بی‌تبار هستی"
                        bodyView.text = reason
                    },
                )
            }.onFailure { showError(it.message ?: "خوانش تالار پیمان‌ها کامل نشد.") }
            // Set after narration whatever its outcome, so the next routeStatus call skips the
            // prelude and opens the hall.
            factionPreludePlayed = true
            loading.visibility = View.GONE
            titleView.text = "ورود به تالار پیمان‌ها"
            bodyView.text = "شما به هیچ تباری تعلق ندارید. برای ورود به گیتی نور و آتش باید عضو یکی از تبارها شوید." +
                " اگر جناح تبارها را نمی‌شناسید، از همان راهی که آمدید بازگردید."
            primaryButton.visibility = View.VISIBLE
            primaryButton.isEnabled = true
            primaryButton.text = "انتخاب تبار"
            primaryButton.setOnClickListener {
                // The hall gets the response passed in, or lastResponse, for its faction list.
                showFactionSelection(response ?: lastResponse)
            }
            secondaryButton.visibility = View.VISIBLE
            secondaryButton.text = "بازگشت از همان راه"
            secondaryButton.setOnClickListener { finish() }
        }
    }

    /**
     * Binds the rank map and offers payment. Each value comes from the given response, then from
     * lastResponse or the store, then a fixed default, so the screen works offline and with a null
     * response.
     */
    private fun showRankAndEntryPayment(response: MidgardResponse?) {
        if (response != null) lastResponse = response
        showRankLayer()
        val entry = response?.entry ?: lastResponse?.entry
        rankMapView.bind(entry?.rank_path)
        val factionTitle = response?.faction?.title ?: store.factionTitle ?: "تبار انتخاب‌شده"
        val rankTitle = entry?.rank_path?.current_title ?: "دانش‌آموز سارگِن"
        // The price comes from the entry, else from the store; formatToman also shows it on the
        // product title passed to checkout.
        val price = entry?.price_toman ?: store.entryPriceToman
        eyebrow.text = "$factionTitle • جایگاه جادویی"
        titleView.text = rankTitle
        bodyView.text = "جایگاه تو روی نقشه زنده\u0654 مراتب مشخص شده است.\n\nبرای ورود به داستان، حساب خود را با یکی از کارت‌های شخصیت آماده کن. بهای ورودی: ${formatToman(price)}"
        primaryButton.visibility = View.VISIBLE
        // Enabled only when not busy. joinSelectedFaction calls this while still busy and
        // re-enables the buttons through setBusy(false) afterwards.
        primaryButton.isEnabled = !busy
        primaryButton.text = "انتخاب کارت شخصیت و پرداخت"
        primaryButton.setOnClickListener { launchEntryCardPayment(price) }
        secondaryButton.visibility = View.VISIBLE
        secondaryButton.text = "مدیریت کارت‌های من"
        secondaryButton.setOnClickListener { startActivity(Intent(this, CardCenterActivity::class.java)) }
    }

    /**
     * Opens character-card checkout with a fixed product type and reference plus a title showing
     * the formatted price; the result returns to entryPaymentLauncher.
     */
    private fun launchEntryCardPayment(price: Long) {
        val intent = Intent(this, CharacterCardCheckoutActivity::class.java)
            .putExtra("card_checkout_product_type", "last_soldier_entry")
            .putExtra("card_checkout_product_reference", "LAST_SOLDIER_S1")
            .putExtra("card_checkout_product_title", "ورودی آخرین سرباز • ${formatToman(price)}")
        entryPaymentLauncher.launch(intent)
    }

    /**
     * Reloads status after a paid checkout result. getOrThrow turns a failed Result into an
     * exception, so catch shows the error, and finally clears busy in both cases.
     */
    private fun refreshAfterEntryPaid() {
        setBusy(true)
        bodyView.text = "ورود تأیید شد؛ خوانش میدگاردِ شخصی باز می‌شود…"
        lifecycleScope.launch {
            try {
                // The status call runs on the IO dispatcher, then the coroutine returns to the
                // main thread before routeStatus touches the views.
                val response = withContext(Dispatchers.IO) { repository.status().getOrThrow() }
                // repository.status() has already saved the response to the store.
                routeStatus(response)
            } catch (error: Exception) {
                showError(error.message ?: "تأیید ورود انجام نشد.")
            } finally {
                setBusy(false)
            }
        }
    }

    /**
     * Shows the stage-one screen, then uses the stage-one media if it is already
     * available or downloads it with progress, and plays the briefing.
     */
    private fun showStageOneReady(response: MidgardResponse?) {
        // The response is recorded before the guard, so even a call that returns early refreshes
        // lastResponse for the retry button.
        response?.let { lastResponse = it }
        if (lastSoldierMediaFlowRunning) return
        lastSoldierMediaFlowRunning = true
        showCinematicLayer()
        panel.visibility = View.VISIBLE
        eyebrow.text = "\u062e\u062f\u0645\u062a \u0647\u0632\u0627\u0631\u0645 \u2022 \u0645\u0631\u062d\u0644\u0647\u0654 \u0646\u062e\u0633\u062a"
        titleView.text = "\u062f\u0631\u0648\u0627\u0632\u0647\u0654 \u0633\u0647 \u0645\u064f\u0647\u0631"
        bodyView.text = "\u062f\u0631 \u062d\u0627\u0644 \u0628\u0631\u0631\u0633\u06cc \u0634\u0634 \u067e\u0631\u062f\u0647\u0654 \u0645\u0623\u0645\u0648\u0631\u06cc\u062a\u2026"
        errorView.visibility = View.GONE
        primaryButton.visibility = View.GONE
        secondaryButton.visibility = View.GONE
        loading.visibility = View.VISIBLE
        loading.isIndeterminate = true
        mediaProgress.visibility = View.GONE
        lifecycleScope.launch {
            // A failing readiness check is only logged; null then leads to the download below.
            val readyFirst = runCatching {
                lastSoldierMedia.readyStageOneMedia()
            }.onFailure { Log.w("KETABESTAN_MIDGARD", "Stage one media check failed: ${it.message}") }
                .getOrNull()
            // Media already on hand goes straight to the briefing, without showing the download
            // bar.
            if (readyFirst != null) {
                playStageOneBriefing(readyFirst)
                return@launch
            }

            loading.visibility = View.GONE
            mediaProgress.visibility = View.VISIBLE
            mediaProgress.progress = 0
            bodyView.text = "\u062f\u0631 \u062d\u0627\u0644 \u062f\u0631\u06cc\u0627\u0641\u062a \u062a\u0635\u0627\u0648\u06cc\u0631 \u06a9\u0645\u200c\u062d\u062c\u0645 \u0645\u0631\u062d\u0644\u0647\u0654 \u0646\u062e\u0633\u062a\u2026"
            val downloadResult = runCatching {
                lastSoldierMedia.downloadStageOneMedia { progress ->
                    runOnUiThread {
                        // Same ratio rule as the intro download: a total of 0 or less shows 0, and
                        // other values scale into 0..1000.
                        val fraction =
                            if (progress.total <= 0L) 0f else progress.downloaded.toFloat() / progress.total
                        mediaProgress.progress =
                            (fraction.coerceIn(0f, 1f) * mediaProgress.max).toInt()
                        bodyView.text =
                            "${progress.label}\n${formatBytes(progress.downloaded)} \u0627\u0632 ${formatBytes(progress.total)}"
                    }
                }
            }
            val downloaded = downloadResult.getOrNull()
            // A failed download clears the flag and shows the stage-one failure screen, whose
            // retry repeats the whole check.
            if (downloaded == null) {
                lastSoldierMediaFlowRunning = false
                val failure = downloadResult.exceptionOrNull()
                    ?.message ?: "\u0631\u0633\u0627\u0646\u0647\u200c\u0647\u0627\u06cc \u0645\u0631\u062d\u0644\u0647\u0654 \u0646\u062e\u0633\u062a \u062f\u0631\u06cc\u0627\u0641\u062a \u0646\u0634\u062f\u0646\u062f."
                showStageOneMediaFailure(failure)
            } else {
                mediaProgress.visibility = View.GONE
                playStageOneBriefing(downloaded)
            }
        }
    }

    /**
     * Suspends in the caller's coroutine until narration ends, so the mission buttons appear only
     * afterwards. Images are limited to STAGE_ONE_IMAGE_KEYS, and preparation progress turns the
     * spinner into a determinate bar.
     */
    private suspend fun playStageOneBriefing(images: Map<String, File>) {
        showCinematicLayer()
        cinematicView.setRemoteImages(images, LastSoldierMediaCoordinator.STAGE_ONE_IMAGE_KEYS)
        panel.visibility = View.VISIBLE
        eyebrow.text = "خدمت هزارم • مرحلهٔ نخست"
        titleView.text = "دروازهٔ سه مُهر"
        bodyView.text = "در حال آماده‌سازی صدای هلیل‌رود…"
        primaryButton.visibility = View.GONE
        secondaryButton.visibility = View.GONE
        loading.visibility = View.VISIBLE
        loading.isIndeterminate = true
        mediaProgress.visibility = View.GONE

        val result = runCatching {
            narrator.narrate(
                MidgardStoryBible.lastSoldierStageOneSegments,
                stageId = "stage1",
                onSegmentStarted = { index, segment ->
                    cinematicView.showSegment(index, segment, animated = index > 0)
                    bodyView.text = "پردهٔ ${index + 1} از ${MidgardStoryBible.lastSoldierStageOneSegments.size}"
                },
                onPreparationProgress = { current, total ->
                    loading.visibility = View.VISIBLE
                    loading.isIndeterminate = false
                    loading.max = total
                    loading.progress = current
                }
            )
        }
        loading.visibility = View.GONE
        // Cleared once narration ends in either outcome, so a later showStageOneReady call is no
        // longer blocked.
        lastSoldierMediaFlowRunning = false
        result.onFailure {
            showStageOneMediaFailure(it.message ?: "خوانش مرحلهٔ نخست کامل نشد.")
            // Returns from the whole method, so a failed briefing never shows the mission buttons.
            return
        }
        eyebrow.text = "فرمان مأموریت"
        titleView.text = "مُهر حافظه، شاهد زنده می‌خواهد"
        bodyView.text = "راهنمای شش‌بخشی، مسیر کتاب حامل، ثبت نشان، بررسی مُهر دوم و سهم تبار را توضیح می‌دهد."
        primaryButton.visibility = View.VISIBLE
        primaryButton.isEnabled = true
        primaryButton.text = "دیدن راهنمای مأموریت"
        // The guide overlay's onFinished callback, set in buildContent, then starts the stage-one
        // mission.
        primaryButton.setOnClickListener { showStageOneGuide() }
        secondaryButton.visibility = View.VISIBLE
        secondaryButton.isEnabled = true
        secondaryButton.text = "خروج از مأموریت"
        secondaryButton.setOnClickListener { finish() }
    }

    /**
     * Stage-one failure screen; the retry reruns showStageOneReady with lastResponse, so media
     * already present is used before any new download.
     */
    private fun showStageOneMediaFailure(message: String) {
        loading.visibility = View.GONE
        mediaProgress.visibility = View.GONE
        eyebrow.text = "پردهٔ نخست ناتمام است"
        titleView.text = "رسانهٔ مأموریت آماده نشد"
        bodyView.text = "اتصال اینترنت و شش Asset مرحلهٔ نخست را روی سرور بررسی کنید."
        showError(message)
        primaryButton.visibility = View.VISIBLE
        primaryButton.isEnabled = true
        primaryButton.text = "تلاش دوباره"
        primaryButton.setOnClickListener { showStageOneReady(lastResponse) }
        secondaryButton.visibility = View.VISIBLE
        secondaryButton.text = "خروج"
        secondaryButton.setOnClickListener { finish() }
    }

    /**
     * Asks the server to start stage one. On success the device stores stage-one version 1, which
     * routeStatus needs before it stops showing the briefing screen, and the response is routed.
     */
    private fun startStageOneMission() {
        if (busy) return
        showCinematicLayer()
        panel.visibility = View.VISIBLE
        eyebrow.text = "ثبت فرمان"
        titleView.text = "در حال گشودن کتاب حامل…"
        bodyView.text = "پیشرفت فقط پس از ثبت امن سرور آغاز می‌شود."
        primaryButton.visibility = View.GONE
        secondaryButton.visibility = View.GONE
        // Busy is set after the panel text is written; the early return at the top already blocks
        // repeated taps.
        setBusy(true)
        lifecycleScope.launch {
            repository.startStageOne()
                .onSuccess { response ->
                    lastResponse = response
                    store.lastSoldierStageOneVersion = 1
                    routeStatus(response)
                }
                .onFailure {
                    setBusy(false)
                    lastSoldierMediaFlowRunning = false
                    showStageOneMediaFailure(it.message ?: "آغاز مأموریت ثبت نشد.")
                    // Leaves the coroutine so the final setBusy(false) does not run twice after a
                    // failure.
                    return@launch
                }
            setBusy(false)
        }
    }

    private fun showStageOneGuide() {
        soundscape.setScene(MidgardSoundscape.Scene.GUIDE)
        stageOneGuideOverlay.show()
    }

    /**
     * Hides every other layer and the utility chips, resets the panel style and silences the
     * soundscape, since narration supplies the sound here.
     */
    private fun showCinematicLayer() {
        stopFactionAmbience()
        stopPhaseTwoAmbience()
        worldView.visibility = View.GONE
        factionView.visibility = View.GONE
        phaseTwoView.visibility = View.GONE
        rankMapView.visibility = View.GONE
        cinematicView.visibility = View.VISIBLE
        utilitiesPanel.visibility = View.GONE
        restoreStoryPanelStyle()
        soundscape.setScene(MidgardSoundscape.Scene.SILENT)
    }

    /**
     * Stops any narration, because the rank layer has none, then shows only the rank map and the
     * panel with the faction sound.
     */
    private fun showRankLayer() {
        narrator.stop()
        cinematicView.visibility = View.GONE
        worldView.visibility = View.GONE
        factionView.visibility = View.GONE
        phaseTwoView.visibility = View.GONE
        rankMapView.visibility = View.VISIBLE
        utilitiesPanel.visibility = View.GONE
        restoreStoryPanelStyle()
        panel.visibility = View.VISIBLE
        soundscape.setScene(MidgardSoundscape.Scene.FACTION)
    }

    /**
     * Formats with the Persian locale's integer format and appends the currency word; negative
     * values are shown as 0.
     */
    private fun formatToman(value: Long): String =
        NumberFormat.getIntegerInstance(Locale("fa", "IR")).format(value.coerceAtLeast(0L)) + " تومان"

    @SuppressLint("SetTextI18n")
    private fun render(state: MidgardPhase1State, response: MidgardResponse?) {
        response?.let { lastResponse = it }
        errorView.visibility = View.GONE
        secondaryButton.visibility = View.GONE
        primaryButton.setOnClickListener(null)
        secondaryButton.setOnClickListener(null)
        showWorldLayer()
        // The when covers every state of the enum, so a new state will not compile until it gets a
        // screen.
        when (state) {
            MidgardPhase1State.P1_GATE_AVAILABLE -> showIntroOpening()
            MidgardPhase1State.P1_INTRO_SEEN -> showNameReveal()
            MidgardPhase1State.P1_PLAYER_INITIALIZED -> showUnmarkedQuestion()
            MidgardPhase1State.P1_FIRST_QUEST_ASSIGNED,
            MidgardPhase1State.P1_FRAGMENT_VISIBLE -> showQuest(response)
            MidgardPhase1State.P1_FRAGMENT_CLAIMED -> showJournal(response)
            MidgardPhase1State.P1_ANOMALY_INSPECTED -> showAnomalyResolved(response)
            MidgardPhase1State.P1_COMPLETE -> showCompleted(response)
        }
        // The world screens are where the utility chips show, so the guide first opens here.
        maybeShowGuide()
    }

    @SuppressLint("SetTextI18n")
    private fun showIntroOpening() {
        worldView.setScene(MidgardPhaseOneView.Scene.INTRO)
        eyebrow.text = "میدگارد • فاز نخست"
        titleView.text = "آنچه نباید می‌دیدی"
        bodyView.text = "چهارده هزار سال است که دو فرزند خورشیدشاه با یکدیگر می‌جنگند.\nهیچ‌کس دیگر به یاد ندارد این جنگ چگونه آغاز شد.\n\nاما چیزی در میان صفحات بیدار شده است.\n\nو تو چیزی را دیده‌ای که نباید می‌دیدی."
        primaryButton.text = "نزدیک شدن به دروازه"
        // Every phase-one button goes through advance, which sends the event and re-routes on the
        // response.
        primaryButton.setOnClickListener { advance("intro_seen") }
    }

    @SuppressLint("SetTextI18n")
    private fun showNameReveal() {
        worldView.setScene(MidgardPhaseOneView.Scene.UNMARKED)
        // resolvedName returns null for a missing or placeholder name, and the title then says no
        // name is recorded.
        val fullName = resolvedName()
        eyebrow.text = "ثبت هویت"
        titleView.text = if (fullName == null) "نامی ثبت نشده" else "نام تو را کتابستان خیال می‌داند: $fullName"
        bodyView.text = "اما در هیچ‌یک از پاره‌هایی که تا امروز شناخته‌ایم، این نام نوشته نشده است.\n\nدروازه برای کسی گشوده شده که پیشگویی او را صدا نزده است."
        primaryButton.text = "دیدن نشان خود"
        primaryButton.setOnClickListener { advance("player_initialized") }
    }

    private fun showUnmarkedQuestion() {
        worldView.setScene(MidgardPhaseOneView.Scene.UNMARKED)
        eyebrow.text = "نام بازی"
        titleView.text = "بی‌نشان"
        bodyView.text = "نه از خاندان پادشاهی.\nنه از فرقه تاریکی.\nو نه نامی در پیشگویی.\n\nپس چرا دروازه برای تو باز شد؟"
        // A faction is known either from the last server response or from the local store
        val hasFaction = lastResponse?.faction != null || !store.factionCode.isNullOrBlank()
        primaryButton.text = if (hasFaction) "دریافت نخستین مأموریت" else "ورود به تالار پیمان‌ها"
        primaryButton.setOnClickListener {
            if (hasFaction) advance("quest_assigned") else showFactionSelection(lastResponse)
        }
    }

    /**
     * Shows the first quest. Each value prefers the response and falls back to the store, then
     * picks one of three bodies: the bound book, the starter book when ready, or a notice that no
     * book is assigned.
     */
    private fun showQuest(response: MidgardResponse?) {
        worldView.setScene(MidgardPhaseOneView.Scene.QUEST)
        eyebrow.text = "مرحلهٔ نخست • فعالیت کتابی"
        titleView.text = "نشانِ حافظه را پیدا کن"
        val bookTitle = response?.phase1?.bound_book_title ?: store.boundBookTitle
        val ready = response?.starter?.ready ?: store.starterReady
        val starterTitle = response?.starter?.book_title ?: store.starterBookTitle
        val factionTitle = response?.faction?.title ?: store.factionTitle
        val objectiveTitle = response?.team_objective?.title ?: store.teamObjectiveTitle
        val objectiveProgress = response?.team_objective?.progress_value ?: store.teamObjectiveProgress
        val objectiveTarget = response?.team_objective?.target_value ?: store.teamObjectiveTarget
        val objectiveUnit = response?.team_objective?.unit_label ?: store.teamObjectiveUnit ?: "شاهد"
        val factionCode = response?.faction?.code ?: store.factionCode
        // The story bible gives local faction texts; the live faction with the same code wins for
        // the artifact name when its value is not blank.
        val factionLens = MidgardStoryBible.faction(factionCode)
        val liveFaction = response?.factions?.find { it.code == factionLens.code }
        val artifactSingular = liveFaction?.artifact_singular?.takeIf { it.isNotBlank() } ?: factionLens.artifactSingular
        // Faction preamble placed before the quest body; empty when no faction is joined
        val lensBlock = buildString {
            if (!factionTitle.isNullOrBlank()) {
                append("پیمان تو با «${factionTitle}» ثبت شده است. ")
                append("نشانِ حافظه را پیدا کن؛ حرم پیمان تو اثر همان کشف را به «${artifactSingular}» تبدیل می‌کند. ")
                append("نشان در دفتر تو می‌ماند و آوردهٔ قبیله فقط با نخستین ثبت یک گام جلو می‌رود.")
                if (!objectiveTitle.isNullOrBlank()) {
                    append("\n\nهدف مشترک: $objectiveTitle")
                    // A target of 0 or less hides the count; progress 3 with target 10 adds the
                    // line "3 / 10" and the unit.
                    if (objectiveTarget > 0) append("\n$objectiveProgress / $objectiveTarget $objectiveUnit")
                }
                append("\n\n")
            }
        }
        // A bound book takes priority over the starter book; both lead to the library, and the
        // secondary button reloads team status.
        if (!bookTitle.isNullOrBlank()) {
            bodyView.text = lensBlock + "ردِ پاره در «$bookTitle» تثبیت شده است.\n\nبه همان کتاب برگرد و به خواندن ادامه بده. محل نشانه برای هر بی‌نشان متفاوت است."
            primaryButton.text = "ورود به کتاب حامل"
            primaryButton.setOnClickListener { openLibrary() }
            secondaryButton.text = "تازه‌سازی وضعیت تیم"
            secondaryButton.visibility = View.VISIBLE
            secondaryButton.setOnClickListener { loadStatus() }
            return
        }
        if (ready && !starterTitle.isNullOrBlank()) {
            bodyView.text = lensBlock + "نخستین رد در «$starterTitle» دیده شده است.\n\nکتاب را باز کن و نشانه را پیدا کن. جای پاره برای همه یکسان نیست و با شماره صفحه ثابت تعیین نمی‌شود."
            primaryButton.text = "ورود به کتاب حامل"
            primaryButton.setOnClickListener { openLibrary() }
            secondaryButton.text = "تازه‌سازی وضعیت تیم"
            secondaryButton.visibility = View.VISIBLE
            secondaryButton.setOnClickListener { loadStatus() }
            return
        }
        // With neither book known, the primary button reloads status and the secondary button is
        // hidden.
        bodyView.text = lensBlock + "متن پاره ثبت شده، اما کتاب حامل پاره نخست هنوز تعیین نشده است.\n\nدر پنل مدیریت میدگارد، برای «کتاب حامل پاره نخست» یک اثر انتخاب و تنظیمات را ذخیره کن."
        primaryButton.text = "بررسی دوباره"
        primaryButton.setOnClickListener { loadStatus() }
        secondaryButton.visibility = View.GONE
    }

    /**
     * Shows the claimed fragment, or a fixed text when it is blank, and offers the second-seal
     * event.
     */
    private fun showJournal(response: MidgardResponse?) {
        worldView.setScene(MidgardPhaseOneView.Scene.JOURNAL)
        val fragmentTitle = response?.fragment?.title ?: store.fragmentTitle ?: "نشان حافظه"
        val fragmentText = response?.fragment?.fragment_text ?: store.fragmentText
        eyebrow.text = "دفتر پیشگویی • ۱ پاره"
        titleView.text = fragmentTitle
        bodyView.text = if (fragmentText.isNullOrBlank()) {
            "واژه‌های نشان در تاریکی محو شده‌اند؛ انگار هنوز زمان خواندنشان نرسیده است.\n\nاما یک چیز روشن است: روی آن، دو مُهر متفاوت دیده می‌شود."
        } else {
            "$fragmentText\n\nروی این نشان، دو مُهر متفاوت دیده می‌شود."
        }
        primaryButton.text = "بررسی مهر دوم"
        primaryButton.setOnClickListener { advance("anomaly_seen") }
    }

    /**
     * Offers the phase completion event; the secondary button opens the journal read-only with the
     * response or lastResponse.
     */
    private fun showAnomalyResolved(response: MidgardResponse?) {
        worldView.setScene(MidgardPhaseOneView.Scene.ANOMALY)
        eyebrow.text = "فعالیت سوم • بررسی نشان"
        titleView.text = "دو مُهر روی یک حافظه"
        bodyView.text =
            "مُهر نخست، فرمان رسمی اینانااست: دروازه باید گشوده شود.\n\nمُهر دوم شکسته و پنهان است؛ همان نشانی که سردار آن را «عصیان» نامید.\n\nشاهد تو مُهر حافظه را بیدار کرد، اما هم‌زمان بخشی از گذشتهٔ سردار را نیز از زیر خاک بیرون کشید."
        primaryButton.text = "ثبت پایان مرحلهٔ نخست"
        primaryButton.setOnClickListener { advance("complete") }
        secondaryButton.text = "بازکردن دفتر پیشگویی"
        secondaryButton.visibility = View.VISIBLE
        secondaryButton.setOnClickListener { showJournalReadOnly(response ?: lastResponse) }
    }

    /**
     * Final phase-one screen. The team progress line appears only when the target is above 0. The
     * button opens phase two only when the response, or lastResponse, says it is available, and
     * otherwise shows a notice.
     */
    private fun showCompleted(response: MidgardResponse?) {
        showWorldLayer()
        worldView.setScene(MidgardPhaseOneView.Scene.COMPLETE)
        val faction = response?.faction?.title ?: store.factionTitle ?: "پیمان ثبت‌شده"
        val teamTitle =
            response?.team_objective?.title
                ?: store.teamObjectiveTitle
                ?: "شکستن سکوت چهارده‌هزارساله"
        val progress =
            response?.team_objective?.progress_value
                ?: store.teamObjectiveProgress
        val target =
            response?.team_objective?.target_value
                ?: store.teamObjectiveTarget
        val unit =
            response?.team_objective?.unit_label
                ?: store.teamObjectiveUnit
                ?: "شاهد"
        eyebrow.text = "مرحلهٔ نخست کامل شد • $faction"
        titleView.text = "دروازهٔ سه مُهر بیدار شد"
        bodyView.text =
            buildString {
                append("نشان حافظه در دفتر تو و آوردهٔ هم‌ارز آن در حرم «$faction» ثبت شد.\n\n")
                append("سردار از شکاف دروازه عبور کرد؛ اما پیش از ناپدیدشدن، حافظه‌ای را دیدی که اینانا اجازهٔ دیدنش را نداده بود: مردی زنده، در میانهٔ میدان جنگ، پیش از آن‌که نامش از تاریخ پاک شود.\n\n")
                append("هدف مشترک: $teamTitle")
                if (target > 0) {
                    append("\n$progress / $target $unit")
                }
                append("\n\nپردهٔ بعد به دوران زندگی سردار بازمی‌گردد؛ جایی که هنوز مجرم، مرده یا بی‌نام نشده بود.")
            }
        primaryButton.text = "مرحلهٔ دوم • پیش از مرگ"
        primaryButton.setOnClickListener {
            if ((response ?: lastResponse)?.phase2_available == true) showPhaseTwo(response ?: lastResponse)
            else showError("مرحلهٔ دوم با روایت گذشتهٔ سردار در بستهٔ بعدی گشوده می‌شود.")
        }
        secondaryButton.text = "بازکردن دفتر پیشگویی"
        secondaryButton.visibility = View.VISIBLE
        secondaryButton.setOnClickListener { showJournalReadOnly(response ?: lastResponse) }
    }

    /**
     * Opens the phase-two dossier on the server and then shows the phase-two screen for the
     * returned state.
     */
    private fun startPhaseTwo() {
        if (busy) return
        setBusy(true)
        lifecycleScope.launch {
            repository.phase2Start().fold(
                onSuccess = {
                    lastResponse = it
                    showPhaseTwo(it)
                },
                onFailure = { showError(it.message ?: "پرونده «دو تاج، یک جنگ» باز نشد.") },
            )
            setBusy(false)
        }
    }

    /**
     * Routes phase two by its state. With no response it uses lastResponse. The disabled check
     * comes first and returns to the world layer, so showPhaseTwoLayer and bind run only when
     * phase two is not switched off.
     */
    fun showPhaseTwo(response: MidgardResponse?) {
        if (response != null) lastResponse = response
        val resp = response ?: lastResponse
        val p2 = resp?.phase2
        // Log which state and flags decided the phase-two route.
        Log.d(
            "KETABESTAN_MIDGARD",
            "R3 P2 route api=${resp?.api_version} state=${p2?.state} witness=${p2?.witness_type} " +
                "faction=${resp?.faction?.code ?: store.factionCode} canNext=${p2?.can_request_next_witness} " +
                "milestone=${p2?.team_matrix?.milestone_reached}",
        )
        // The server reports enabled=false when phase two is switched off; fall back to the world layer.
        if (p2?.enabled == false) {
            showWorldLayer()
            eyebrow.text = "دو تاج، یک جنگ"
            titleView.text = "پرونده موقتاً مهر شده است"
            bodyView.text =
                "فاز دوم از پنل مدیریت غیرفعال است. پیشرفت فرقه و شاهدهای ثبت‌شده محفوظ می‌مانند."
            primaryButton.text = "بررسی دوباره"
            primaryButton.setOnClickListener { loadStatus() }
            secondaryButton.visibility = View.GONE
            return
        }
        showPhaseTwoLayer()
        // The view is bound before the state screen is chosen, so the overview and focus calls
        // below read the new data.
        phaseTwoView.bind(p2)
        val ps2 = MidgardPhase2State.from(p2?.state)
        // Dossier and witness states share the assignment screen, claimed and waiting share the
        // waiting screen, and the two milestone states each have their own.
        when (ps2) {
            MidgardPhase2State.P2_AVAILABLE -> {
                phaseTwoView.showOverview()
                eyebrow.text = "دوران اول • پرونده جنگ"
                titleView.text = "دو تاج، یک جنگ"
                bodyView.text =
                    "چهارده هزار سال جنگ، بدون یک پایان قطعی. برای شکستن سکوت، فرقه‌ها سه نوع شاهد را هم‌زمان جمع می‌کنند."
                primaryButton.visibility = View.VISIBLE
                primaryButton.text = "باز کردن پرونده سه شاهد"
                primaryButton.setOnClickListener { startPhaseTwo() }
                secondaryButton.visibility = View.GONE
            }
            MidgardPhase2State.P2_DOSSIER_OPENED,
            MidgardPhase2State.P2_WITNESS_ASSIGNED,
            MidgardPhase2State.P2_WITNESS_VISIBLE,
            -> showPhaseTwoAssignment(resp)
            MidgardPhase2State.P2_WITNESS_CLAIMED,
            MidgardPhase2State.P2_WAITING_TEAM,
            -> showPhaseTwoWaiting(resp)
            MidgardPhase2State.P2_MILESTONE_UNLOCKED -> showPhaseTwoMilestone(resp)
            MidgardPhase2State.P2_MILESTONE_SEEN -> showPhaseTwoNextLead(resp)
        }
    }

    /**
     * Does nothing without phase-two data; otherwise shows the team matrix and the player's
     * assigned witness, with a button that focuses it in the scene.
     */
    private fun showPhaseTwoAssignment(response: MidgardResponse?) {
        val p2 = response?.phase2 ?: return
        phaseTwoView.showOverview()
        setFactionPanelStyle(compact = true)
        val faction = response.faction?.title ?: store.factionTitle ?: "فرقه تو"
        val witness = p2.witness?.title ?: store.phase2WitnessTitle ?: "شاهد"
        eyebrow.text = "$faction • پرونده مشترک"
        titleView.text = "سه شاهد برای یک جنگ"
        bodyView.text = buildPhaseTwoMatrixText(p2) +
            "\n\nسهم این نوبت تو: «$witness». نشان روشن را لمس کن."
        primaryButton.visibility = View.VISIBLE
        primaryButton.text = "رفتن به شاهد من"
        primaryButton.setOnClickListener { phaseTwoView.focusAssigned() }
        secondaryButton.visibility = View.VISIBLE
        secondaryButton.text = "تازه‌سازی پیشرفت فرقه"
        secondaryButton.setOnClickListener { loadStatus() }
    }

    /**
     * Runs when a witness is tapped in the scene. It reads lastResponse at tap time: other
     * members' witnesses show progress only, a book witness offers the library, and any other kind
     * tells the player to hold the seal in the scene.
     */
    private fun onPhaseTwoWitnessSelected(witness: MidgardPhaseTwoView.WitnessVisual) {
        soundscape.setScene(MidgardSoundscape.Scene.PHASE_TWO)
        val response = lastResponse
        val phase2 = response?.phase2
        setFactionPanelStyle(compact = false)

        eyebrow.text = if (witness.assigned) "ماموریت تو" else "سهم دیگر اعضای فرقه"
        titleView.text = witness.title

        if (!witness.assigned) {
            bodyView.text = "این شاخه در پرونده جمعی فرقه فعال است، اما شاهد این نوبت به عضو دیگری سپرده شده. پیشرفت آن: ${witness.count}/${witness.target}."
            primaryButton.visibility = View.GONE
        } else {
            val mission = phase2?.witness?.mission_body ?: store.phase2MissionBody
            bodyView.text = mission ?: "این شاهد را ثبت کن تا سهم تو به هدف مشترک فرقه افزوده شود."

            if (witness.sourceKind == "book") {
                val book = phase2?.bound_book_title
                    ?: phase2?.royal_book?.book_title
                    ?: store.phase2RoyalBookTitle

                primaryButton.visibility = View.VISIBLE
                primaryButton.text = if (!book.isNullOrBlank()) "ورود به کتاب حامل" else "کتاب حامل تعیین نشده"
                // The button is enabled only with a known book and no running request, and the
                // listener checks the book again.
                primaryButton.isEnabled = !book.isNullOrBlank() && !busy
                primaryButton.setOnClickListener { if (!book.isNullOrBlank()) openLibrary() }
            } else {
                primaryButton.visibility = View.GONE
                bodyView.text = bodyView.text.toString() +
                    "\n\nمهر نورانی وسط صحنه را نگه دار تا شاهد تثبیت شود. رهاکردن زودتر، ثبت را متوقف می‌کند."
            }
        }

        secondaryButton.visibility = View.VISIBLE
        secondaryButton.text = "بازگشت به پرونده سه شاهد"
        // Returning rebuilds the assignment panel from the response captured at tap time, not from
        // a later one.
        secondaryButton.setOnClickListener {
            phaseTwoView.showOverview()
            showPhaseTwoAssignment(response)
        }
    }

    /**
     * Claims an in-world witness with the token from lastResponse, or from the store. Busy is set
     * here; runCompletePhaseTwoWorldWitness receives the token inside the coroutine.
     */
    private fun completePhaseTwoWorldWitness() {
        if (busy) return
        val claimToken = lastResponse?.phase2?.claim_token ?: store.phase2ClaimToken
        setBusy(true)
        lifecycleScope.launch {
            runCompletePhaseTwoWorldWitness(claimToken)
        }
    }

    /**
     * Shows the team matrix after a claim. A reached milestone wins over a next-witness request:
     * canAskNext is false whenever milestone is true, and both the milestone and the fallback case
     * reload status.
     */
    private fun showPhaseTwoWaiting(response: MidgardResponse?) {
        val phase2 = response?.phase2 ?: return
        phaseTwoView.showOverview()
        setFactionPanelStyle(compact = true)
        eyebrow.text = "گزارش تو ثبت شد"
        titleView.text = "حالا نوبت فرقه است"
        bodyView.text = buildString {
            append("شاهد تو به پرونده جمعی اضافه شد. برای بازشدن لایه بعد، هر سه شاخه باید به آستانه برسند.\n\n")
            append(buildPhaseTwoMatrixText(phase2))
            if (phase2.team_matrix?.milestone_reached == true) {
                append("\n\nسه شاخه کامل شده‌اند؛ چیزی در پرونده تغییر کرده است.")
            }
        }

        val milestone = phase2.team_matrix?.milestone_reached == true
        val canAskNext = phase2.can_request_next_witness == true && !milestone
        primaryButton.visibility = View.VISIBLE
        primaryButton.text = when {
            milestone -> "باز کردن لایه تازه"
            canAskNext -> "دریافت سهم بعدی از پرونده"
            else -> "تازه‌سازی وضعیت تیم"
        }
        primaryButton.setOnClickListener {
            when {
                milestone -> loadStatus()
                canAskNext -> requestNextPhaseTwoWitness()
                else -> loadStatus()
            }
        }

        secondaryButton.visibility = View.VISIBLE
        secondaryButton.text = "دیدن صحنه سه شاهد"
        secondaryButton.setOnClickListener { phaseTwoView.showOverview() }
    }

    /**
     * Asks the server for the next witness of this turn and, on success, redraws phase two for the
     * new state; busy blocks repeated taps.
     */
    private fun requestNextPhaseTwoWitness() {
        if (busy) return
        Log.d(
            "KETABESTAN_MIDGARD",
            "R3 P2 requesting next witness; completed=${lastResponse?.phase2?.completed_witness_types}"
        )
        setBusy(true)
        lifecycleScope.launch {
            repository.phase2NextWitness()
                .onSuccess { next ->
                    lastResponse = next
                    showPhaseTwo(next)
                }
                .onFailure { showError(it.message ?: "شاهد بعدی برای این نوبت دریافت نشد.") }
            setBusy(false)
        }
    }

    /**
     * Milestone screen. Its secondary button swaps the body for the matrix text of the phase-two
     * data captured when the screen was drawn.
     */
    private fun showPhaseTwoMilestone(response: MidgardResponse?) {
        val phase2 = response?.phase2 ?: return

        phaseTwoView.showOverview()
        setFactionPanelStyle(compact = false)

        eyebrow.text = "پرونده سه شاهد • گشایش تیمی"
        titleView.text = "سه روایت کنار هم قرار گرفتند"
        bodyView.text = buildString {
            append("هیچ‌یک از شاهدها به‌تنهایی حقیقت نهایی نیست. ")
            append("اما وقتی سه دسته کنار هم قرار می‌گیرند، ثبت‌ها با یکدیگر کاملاً سازگار نیستند.")
            append("\n\n")
            append("این تناقض، نخستین شکاف جدی در روایت ساده‌ی «دو تاج، یک جنگ» است.")
        }

        primaryButton.visibility = View.VISIBLE
        primaryButton.text = "ثبت گشایش و ادامه تحقیق"
        primaryButton.setOnClickListener { markPhaseTwoMilestoneSeen() }

        secondaryButton.visibility = View.VISIBLE
        secondaryButton.text = "دیدن سهم فرقه"
        secondaryButton.setOnClickListener {
            bodyView.text = buildPhaseTwoMatrixText(phase2)
        }
    }

    /**
     * Records on the server that the milestone was seen; the response normally moves phase two to
     * its next state, which showPhaseTwo then draws.
     */
    private fun markPhaseTwoMilestoneSeen() {
        if (busy) return

        setBusy(true)

        lifecycleScope.launch {
            val result = repository.phase2MilestoneSeen()

            result.onSuccess { response ->
                lastResponse = response
                showPhaseTwo(response)
            }

            result.onFailure { error ->
                showError(error.message ?: "گشایش پرونده ثبت نشد.")
            }

            setBusy(false)
        }
    }

    /**
     * Both buttons open the competition overlay; one starts at the mission and the other at the
     * season path.
     */
    private fun showPhaseTwoNextLead(response: MidgardResponse?) {
        val phase2 = response?.phase2

        phaseTwoView.showOverview()
        setFactionPanelStyle(compact = false)
        eyebrow.text = "فاز سوم • خزانهٔ بی‌نام"
        titleView.text = "سه شاهد، دروازه بعد را گشودند"
        bodyView.text = buildString {
            append("سه شاهد فقط یک چیز را قطعی کرده‌اند: در روایت رسمی جنگ، فاصله‌ای عمدی وجود دارد. ")
            append("آورده‌های قبایل اکنون راه خزانهٔ بی‌نام را باز کرده‌اند.")
            append("\n\n")
            append("در فاز بعد، مسیر هر فرقه متفاوت است؛ اما گشایش پرده‌های جهان تنها با سهم واقعی همه قبایل ممکن می‌شود.")
        }

        primaryButton.visibility = View.VISIBLE
        primaryButton.text = "ورود به مسابقهٔ آخرین سرباز"
        primaryButton.setOnClickListener {
            showCompetition(startAtMission = true)
        }

        secondaryButton.visibility = View.VISIBLE
        secondaryButton.text = "دیدن مسیر فصل"
        secondaryButton.setOnClickListener {
            showCompetition(startAtMission = false)
        }
    }

    /**
     * Worked example: items (done, "A", 5, 5) and (not done, no title, 2, 5) give "✓ A: 5/5" and
     * "◌ " plus the default title and ": 2/5" on two lines. A missing count or target shows as 0,
     * and an empty list gives a placeholder sentence.
     */
    private fun buildPhaseTwoMatrixText(phase2: MidgardPhase2Dto): String {
        val items = phase2.team_matrix?.items.orEmpty()

        if (items.isEmpty()) {
            return "پرونده تیمی هنوز داده‌ای برای نمایش ندارد."
        }

        // One line per witness: completion mark, title and progress count/target
        return items.joinToString("\n") { item ->
            val mark = if (item.complete == true) "✓" else "◌"
            "$mark ${item.title ?: "شاهد"}: ${item.count ?: 0}/${item.target ?: 0}"
        }
    }

    /**
     * Switches the sound to phase two and shows the phase-two view on top of the panel; the
     * primary button is shown and enabled only when no request is running.
     */
    private fun showPhaseTwoLayer() {
        stopFactionAmbience()
        startPhaseTwoAmbience()
        restoreStoryPanelStyle()

        worldView.visibility = View.GONE
        factionView.visibility = View.GONE

        phaseTwoView.visibility = View.VISIBLE
        phaseTwoView.alpha = 1f

        primaryButton.visibility = View.VISIBLE
        primaryButton.isEnabled = !busy
        errorView.visibility = View.GONE
    }

    /**
     * Opens the faction hall with a cross-fade. Running animations are cancelled first, which also
     * skips their end actions, then the world fades out over 360 ms while the hall fades and
     * shrinks from 1.035 to 1 over 820 ms after a 120 ms delay.
     */
    private fun showFactionSelection(response: MidgardResponse?) {
        // The faction list comes from the given response, or lastResponse; offline it may be null,
        // and setFactions gets that null.
        val factions = response?.factions ?: lastResponse?.factions
        Log.d("KETABESTAN_MIDGARD", "R2D SHOW_FACTION_SELECTION state=${response?.phase1?.state ?: currentState.name} factions=${response?.factions?.size ?: lastResponse?.factions?.size ?: 0}")
        selectedFaction = null
        response?.let { lastResponse = it }

        worldView.animate().cancel()
        factionView.animate().cancel()

        factionView.clearSelection()
        factionView.setFactions(factions)

        startFactionAmbience()
        narrator.stop()
        cinematicView.visibility = View.GONE
        rankMapView.visibility = View.GONE
        phaseTwoView.visibility = View.GONE
        panel.visibility = View.VISIBLE

        factionView.alpha = 0f
        factionView.scaleX = 1.035f
        factionView.scaleY = 1.035f
        factionView.visibility = View.VISIBLE

        worldView.animate()
            .alpha(0f)
            .setDuration(360L)
            .withEndAction { worldView.visibility = View.GONE }
            .start()

        factionView.animate()
            .alpha(1f)
            .scaleX(1f)
            .scaleY(1f)
            .setStartDelay(120L)
            .setDuration(820L)
            .start()

        setFactionPanelStyle(compact = true)
        eyebrow.text = "تالار پیمان‌ها"
        titleView.text = "پیمان خود را انتخاب کن"
        bodyView.text = "یکی از کتیبه‌ها، صخره‌ها یا آب‌نشان ثارها را لمس کن."
        primaryButton.visibility = View.GONE
        secondaryButton.visibility = View.GONE
        errorView.visibility = View.GONE
    }

    /**
     * Shows one faction's details. Non-joinable factions and the DARKNESS code get a request
     * button that only shows a refusal; other factions get a join button.
     */
    private fun onFactionStoneSelected(faction: FactionVisual) {
        selectedFaction = faction
        val mission = MidgardStoryBible.faction(faction.code)
        val dto = (lastResponse?.factions ?: emptyList()).firstOrNull { it.code == faction.code }
        // Server-provided texts win unless blank; the story bible fills the gaps
        val artifactPlural = dto?.artifact_plural?.takeIf { it.isNotBlank() } ?: mission.artifactPlural
        val personalTask = dto?.personal_task?.takeIf { it.isNotBlank() } ?: mission.personalTask
        val assemblyDescription = dto?.assembly_description?.takeIf { it.isNotBlank() } ?: mission.internalAssembly
        val convergenceRole = dto?.convergence_role?.takeIf { it.isNotBlank() } ?: mission.convergenceRole

        errorView.visibility = View.GONE
        setFactionDetailSound(faction.code)
        setFactionPanelStyle(compact = false)
        // Two codes get their own eyebrow; any other code uses the faction title.
        eyebrow.text = when (faction.code) {
            "SAAR" -> "پژواک آب"
            "DARKNESS" -> "سنگ بسته"
            else -> "پیمان ${faction.title}"
        }
        titleView.text = faction.title

        secondaryButton.visibility = View.VISIBLE
        secondaryButton.text = "بازگشت به تالار"
        // Going back clears the choice, returns the hall to its overview and switches to the
        // general hall sound.
        secondaryButton.setOnClickListener {
            selectedFaction = null
            factionView.returnToOverview()
            setFactionDetailSound(null)
            showFactionOverviewPanel()
        }

        if (!faction.joinable || faction.code == "DARKNESS") {
            bodyView.text = buildString {
                appendLine(assemblyDescription)
                appendLine()
                appendLine(convergenceRole)
                appendLine()
                append("سنگ سیاه هنوز واکنش خود را پنهان کرده است. اگر خواهان این پیمان هستی، درخواستت را بر زنجیر ثبت کن.")
            }
            primaryButton.visibility = View.VISIBLE
            primaryButton.text = "درخواست عضویت در فرقه تاریکی"
            primaryButton.isEnabled = true
            primaryButton.setOnClickListener {
                showError("فرقه تاریکی عضو نمی‌پذیرد.\n\nبرای عضویت باید شایستگی لازم را به‌دست آورید.")
            }
            return
        }

        bodyView.text = buildString {
            appendLine("آوردهٔ این پیمان: $artifactPlural")
            appendLine(personalTask)
            appendLine()
            appendLine(assemblyDescription)
            append(convergenceRole)
            faction.goalTitle?.takeIf { it.isNotBlank() }?.let { goal ->
                append("\n\nهدف مشترک: $goal")
                // A goal target of 0 or less hides the count; otherwise progress and target follow
                // the goal title.
                if (faction.goalTarget > 0) append(" • ${faction.goalProgress}/${faction.goalTarget}")
            }
        }

        primaryButton.visibility = View.VISIBLE
        primaryButton.text = "پیوستن به ${faction.title}"
        primaryButton.isEnabled = !busy
        primaryButton.setOnClickListener { joinSelectedFaction() }
    }

    /**
     * Resets the panel to the hall prompt and hides both buttons and the error.
     */
    private fun showFactionOverviewPanel() {
        setFactionPanelStyle(compact = true)
        eyebrow.text = "تالار پیمان‌ها"
        titleView.text = "پیمان خود را انتخاب کن"
        bodyView.text = "یکی از نشان‌های جهان را لمس کن."
        primaryButton.visibility = View.GONE
        secondaryButton.visibility = View.GONE
        errorView.visibility = View.GONE
    }

    /**
     * Two panel sizes for the hall and phase two: compact keeps the panel small over the scene,
     * while the full size leaves room for detail text.
     */
    private fun setFactionPanelStyle(compact: Boolean) {
        panel.setPadding(
            dp(18),
            dp(if (compact) 10 else 14),
            dp(18),
            dp(if (compact) 10 else 14)
        )
        panel.background = rounded(
            if (compact) 0xA60C111B.toInt() else 0xD10C111B.toInt(),
            if (compact) 22f else 26f,
            if (compact) 0x405B6E83 else 0x686B5832
        )

        eyebrow.textSize = if (compact) 11f else 12f
        titleView.textSize = if (compact) 21f else 24f
        titleView.setPadding(0, dp(3), 0, dp(if (compact) 3 else 6))
        bodyView.textSize = if (compact) 13f else 14.5f
        bodyView.setLineSpacing(dp(2).toFloat(), 1f)
    }

    /**
     * Restores the panel style set in buildContent. It also shows the primary button, so callers
     * that want it hidden must hide it after calling this.
     */
    private fun restoreStoryPanelStyle() {
        panel.setPadding(dp(22), dp(20), dp(22), dp(18))
        panel.background = rounded(0xE2121522.toInt(), 28f, 0x706B5832)
        eyebrow.textSize = 12f
        titleView.textSize = 26f
        titleView.setPadding(0, dp(5), 0, dp(9))
        bodyView.textSize = 16f
        bodyView.setLineSpacing(dp(3).toFloat(), 1f)
        primaryButton.visibility = View.VISIBLE
    }

    private fun startFactionAmbience() {
        soundscape.setScene(MidgardSoundscape.Scene.FACTION)
    }

    /**
     * Maps a faction code to its sound scene; null or any other code uses the general faction
     * scene.
     */
    private fun setFactionDetailSound(code: String?) {
        soundscape.setScene(
            when (code) {
                "SAAR" -> MidgardSoundscape.Scene.SAAR
                "DARKNESS" -> MidgardSoundscape.Scene.DARKNESS
                else -> MidgardSoundscape.Scene.FACTION
            }
        )
    }

    /**
     * Both stop methods set the same silent scene, so calling them in a row leaves the sound
     * silent.
     */
    private fun stopFactionAmbience() {
        soundscape.setScene(MidgardSoundscape.Scene.SILENT)
    }

    /**
     * Joins the chosen faction. The DARKNESS refusal comes before the busy check, so it shows even
     * during a request. On success the response leads to the rank and payment screen.
     */
    private fun joinSelectedFaction() {
        val faction = selectedFaction ?: return

        if (faction.code == "DARKNESS") {
            showError(
                "فرقه تاریکی عضو نمی‌پذیرد.\n\n" +
                    "برای عضویت باید شایستگی لازم را به‌دست آورید."
            )
            return
        }

        if (!faction.joinable || busy) return

        setBusy(true)
        lifecycleScope.launch {
            repository.joinFaction(faction.code)
                .onSuccess { response ->
                    lastResponse = response
                    currentState = MidgardPhase1State.from(response.phase1?.state)
                    showRankAndEntryPayment(response)
                }
                .onFailure {
                    showError(it.message ?: "پیمان ثبت نشد.")
                    // Re-enables the join button after a failure; setBusy(false) right after does
                    // the same.
                    primaryButton.isEnabled = true
                }
            setBusy(false)
        }
    }

    private fun startPhaseTwoAmbience() {
        soundscape.setScene(MidgardSoundscape.Scene.PHASE_TWO)
    }

    private fun stopPhaseTwoAmbience() {
        soundscape.setScene(MidgardSoundscape.Scene.SILENT)
    }

    /**
     * Resets the screen to the phase-one world. Cancelling the animations stops a fade from
     * showFactionSelection from hiding the world view again after it is shown, and the faction
     * view's alpha and scale are reset for later.
     */
    private fun showWorldLayer() {
        factionView.animate().cancel()
        worldView.animate().cancel()

        stopFactionAmbience()

        stopPhaseTwoAmbience()

        restoreStoryPanelStyle()

        factionView.visibility = View.GONE
        phaseTwoView.visibility = View.GONE
        cinematicView.visibility = View.GONE
        rankMapView.visibility = View.GONE
        panel.visibility = View.VISIBLE

        factionView.alpha = 1f
        factionView.scaleX = 1f
        factionView.scaleY = 1f

        worldView.visibility = View.VISIBLE
        worldView.alpha = 1f

        utilitiesPanel.visibility = View.VISIBLE
        primaryButton.visibility = View.VISIBLE
        primaryButton.isEnabled = !busy

        // Set last, so the two silence calls above leave the gate sound playing.
        soundscape.setScene(MidgardSoundscape.Scene.GATE)
    }

    /**
     * Read-only journal. The fragment count shows at least 1 even when the stored count is 0. The
     * back button leads to the phase end when a faction is known, otherwise it redraws the
     * second-seal screen.
     */
    private fun showJournalReadOnly(response: MidgardResponse?) {
        worldView.setScene(MidgardPhaseOneView.Scene.JOURNAL)
        val fragment = response?.fragment
        val title = fragment?.title ?: store.fragmentTitle ?: "پاره نخست"
        val text = fragment?.fragment_text ?: store.fragmentText
        val lore = response?.fragment_lore_status ?: store.fragmentLoreStatus
        eyebrow.text = "دفتر پیشگویی • ${max(1, response?.player?.prophecy_fragment_count ?: store.fragmentCount)} پاره"
        titleView.text = title
        val body = StringBuilder()
        if (text.isNullOrBlank()) {
            body.append(
                "واژه‌های این پاره هنوز برای انتشار Canon تأیید نشده‌اند.\n\n" +
                    "آنچه قطعی است، وجود دو اثر متفاوت روی همین پاره است."
            )
        } else {
            body.append(text)
            body.append("\n\nدو اثر متفاوت زیر این پاره ثبت شده‌اند.")
        }
        // Only this lore status adds the game-lore tag; any other or missing value adds nothing.
        if (lore == "GAME_LORE_ONLY") {
            body.append("\n\n[روایت بازی]")
        }
        bodyView.text = body.toString()
        // Once a faction is known, the journal leads back to the end of the phase.
        val phaseEnds = response?.faction != null || !store.factionCode.isNullOrBlank()
        primaryButton.text = if (phaseEnds) "بازگشت به پایان فاز" else "بازگشت به مهر دوم"
        primaryButton.setOnClickListener {
            if (phaseEnds) {
                showCompleted(response ?: lastResponse)
            } else {
                render(MidgardPhase1State.P1_ANOMALY_INSPECTED, response ?: lastResponse)
            }
        }
        secondaryButton.visibility = View.GONE
    }

    private fun showPlayerProfile(response: MidgardResponse?) {
        worldView.setScene(MidgardPhaseOneView.Scene.UNMARKED)
        val player = response?.player
        val codename = player?.codename ?: store.playerCodename ?: "بی‌نشان"
        val displayName = resolvedName() ?: "نام ثبت‌نشده"
        val fragments = player?.prophecy_fragment_count ?: store.fragmentCount
        val factionTitle = response?.faction?.title ?: store.factionTitle

        eyebrow.text = "پروفایل میدگارد"
        titleView.text = codename
        val body = buildString {
            appendLine("نام حساب: $displayName")
            appendLine("دوران: ۱ • آنچه نباید می‌دیدی")
            appendLine("پاره‌های ثبت‌شده: $fragments")
            append("نشان داستانی: شاهد نخست")
            if (!factionTitle.isNullOrBlank()) appendLine().append("پیمان: ").append(factionTitle)
            appendLine()
            appendLine()
            append("نام تو در پیشگویی ثبت نشده است؛ اما دروازه تو را شناخته است.")
        }
        bodyView.text = body
        primaryButton.text = "بازگشت به پایان فاز"
        primaryButton.setOnClickListener { showCompleted(response ?: lastResponse) }
        secondaryButton.visibility = View.GONE
    }

    private fun maybeShowGuide() {
        // Auto-show the guide once per activity until guide version 3 has been seen.
        if (guideAutoShown || store.guideSeenVersion >= 3) return
        guideAutoShown = true
        // Posted to root, so the guide opens after the current screen setup finishes instead of
        // during render.
        root.post { showGuide(fromStart = true) }
    }

    /**
     * Closes the other overlays first, so only the guide is visible and the sound priority in
     * restoreAmbientForCurrentLayer stays correct.
     */
    private fun showGuide(fromStart: Boolean) {
        if (competitionOverlay.isVisible) competitionOverlay.dismiss()
        if (convergenceOverlay.isVisible) convergenceOverlay.dismiss()
        soundscape.setScene(MidgardSoundscape.Scene.GUIDE)
        guideOverlay.show(fromStart)
    }

    private fun showConvergence(startAtObservatory: Boolean) {
        if (competitionOverlay.isVisible) competitionOverlay.dismiss()
        // The overlay is rebound with lastResponse before it is shown, so it never shows data
        // older than the last response.
        convergenceOverlay.bind(lastResponse, store)
        soundscape.setScene(MidgardSoundscape.Scene.CONVERGENCE)
        convergenceOverlay.show(startAtObservatory)
    }

    /**
     * Shows the competition overlay over everything else and fetches competition data when
     * lastResponse has none.
     */
    private fun showCompetition(startAtMission: Boolean) {
        if (guideOverlay.isVisible) guideOverlay.dismiss()
        if (convergenceOverlay.isVisible) convergenceOverlay.dismiss()
        competitionOverlay.bind(lastResponse, store)
        soundscape.setScene(MidgardSoundscape.Scene.CONVERGENCE)
        competitionOverlay.show(startAtMission)
        if (lastResponse?.competition == null) refreshCompetition()
    }

    /**
     * Does nothing when the overlay is hidden. It does not go through busy; the overlay shows its
     * own loading state, and a success updates lastResponse and both overlays.
     */
    private fun refreshCompetition() {
        if (!competitionOverlay.isVisible) return
        competitionOverlay.setLoading(true)
        lifecycleScope.launch {
            repository.competitionStatus().onSuccess { response ->
                lastResponse = response
                convergenceOverlay.bind(response, store)
                competitionOverlay.showResponse(response)
            }.onFailure { error ->
                competitionOverlay.showError(error.message ?: "وضعیت مسابقه دریافت نشد.")
            }
        }
    }

    /**
     * Blank stage or choice codes are refused locally without a request; a successful act also
     * plays the seal-break sound.
     */
    private fun actInCompetition(stageCode: String, choiceCode: String) {
        if (stageCode.isBlank() || choiceCode.isBlank()) {
            competitionOverlay.showError("پرده یا جایگاه آیین مشخص نیست.")
            return
        }
        competitionOverlay.setLoading(true)
        lifecycleScope.launch {
            repository.competitionAct(stageCode, choiceCode).onSuccess { response ->
                lastResponse = response
                convergenceOverlay.bind(response, store)
                competitionOverlay.showResponse(response)
                soundscape.playSealBreak()
            }.onFailure { error ->
                competitionOverlay.showError(error.message ?: "ثبت سهم مسابقه کامل نشد.")
            }
        }
    }

    /**
     * Flips the stored flag and the chip label. The scene is reapplied only when sound is turned
     * back on, so it matches the visible layer.
     */
    private fun toggleSound() {
        store.soundEnabled = !store.soundEnabled
        soundButton.text = if (store.soundEnabled) "صدا: روشن" else "صدا: خاموش"
        soundscape.enabled = store.soundEnabled
        if (store.soundEnabled) restoreAmbientForCurrentLayer()
    }

    /**
     * Picks the sound for the top-most visible layer: overlays first, then phase two, the hall,
     * the cinematic layer, and the gate sound otherwise.
     */
    private fun restoreAmbientForCurrentLayer() {
        when {
            guideOverlay.visibility == View.VISIBLE ->
                soundscape.setScene(MidgardSoundscape.Scene.GUIDE)
            competitionOverlay.visibility == View.VISIBLE ->
                soundscape.setScene(MidgardSoundscape.Scene.CONVERGENCE)
            convergenceOverlay.visibility == View.VISIBLE ->
                soundscape.setScene(MidgardSoundscape.Scene.CONVERGENCE)
            phaseTwoView.visibility == View.VISIBLE ->
                soundscape.setScene(MidgardSoundscape.Scene.PHASE_TWO)
            factionView.visibility == View.VISIBLE ->
                setFactionDetailSound(selectedFaction?.code)
            cinematicView.visibility == View.VISIBLE ->
                soundscape.setScene(MidgardSoundscape.Scene.SILENT)
            else ->
                soundscape.setScene(MidgardSoundscape.Scene.GATE)
        }
    }

    /**
     * Downloads remote assets for the player's phase and faction and applies them to the faction
     * hall. Failures are only logged, and the hall keeps the look it had.
     */
    private fun syncRemoteAssets(response: MidgardResponse) {
        val phase = response.player?.current_phase ?: store.playerCurrentPhase
        val factionCode = response.faction?.code ?: store.factionCode
        lifecycleScope.launch {
            repository.assetManifest(phase, factionCode)
                .onSuccess { rawManifest ->
                    // Last-soldier assets are left out of the synchronized manifest.
                    val manifest = rawManifest.copy(
                        assets = rawManifest.assets
                            .orEmpty()
                            .filterNot { it.key?.startsWith("last_soldier_") == true }
                    )
                    // Worked example: phase 1 and faction code "SAAR" give the tags "phase1" and
                    // "faction_saar". Locale.ROOT keeps the lowercasing the same on every device
                    // locale.
                    val tags = buildSet {
                        add("phase$phase")
                        factionCode?.let { add("faction_${it.lowercase(Locale.ROOT)}") }
                    }
                    assetCache.synchronize(manifest, tags)
                        .onSuccess { assets ->
                            factionView.applyRemoteAssets(assets)
                        }
                        .onFailure {
                            Log.w("KETABESTAN_MIDGARD", "R4E asset cache sync failed: ${it.message}")
                        }
                }
                .onFailure {
                    Log.i("KETABESTAN_MIDGARD", "R4E remote assets unavailable; procedural fallback active")
                }
        }
    }

    /**
     * Sends a phase-one event and re-routes on the response. The seal-break sound plays before the
     * request for two events. For the second-seal event with a faction, the completion event is
     * sent at once, so that screen goes straight to the phase end.
     */
    private fun advance(event: String) {
        if (busy) return
        if (event == "intro_seen" || event == "anomaly_seen") soundscape.playSealBreak()
        setBusy(true)
        lifecycleScope.launch {
            repository.advance(event)
                .onSuccess { response ->
                    currentState = MidgardPhase1State.from(response.phase1?.state)
                    if (event == "anomaly_seen") {
                        // Without a faction the completion request is not sent; the hall opens and
                        // completion waits for a later event.
                        if (response.faction == null) {
                            // No faction yet: the player picks one first.
                            showFactionSelection(response)
                            return@onSuccess
                        }
                        repository.advance("complete")
                            .onSuccess { firstSolider ->
                                lastResponse = firstSolider
                                currentState = MidgardPhase1State.from(firstSolider.phase1?.state)
                                showCompleted(firstSolider)
                            }
                            .onFailure { thrown ->
                                routeStatus(response)
                                showError(thrown.message ?: "مهر دوم ثبت شد، اما فاز نخست بسته نشد.")
                            }
                        // These returns leave only the onSuccess lambda, so setBusy(false) below
                        // still runs on every path.
                        return@onSuccess
                    }
                    routeStatus(response)
                }
                .onFailure { thrown ->
                    showError(thrown.message ?: "ادامه داستان ثبت نشد.")
                }
            setBusy(false)
        }
    }

    /**
     * Goes back to the main activity on its bookshelf tab. CLEAR_TOP with SINGLE_TOP reuses a
     * running instance and removes activities above it, and this screen finishes either way.
     */
    private fun openLibrary() {
        startActivity(
            Intent(this, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .putExtra("ketabestan.open_tab", R.id.tab_bookshelf)
        )
        finish()
    }

    /**
     * Shows the update notice. It starts from the world layer, then hides every overlay, the chips
     * and the world view, and sets silence in place of the gate sound that showWorldLayer chose.
     */
    private fun showFeatureDisabled() {
        narrator.stop()
        showWorldLayer()
        guideOverlay.visibility = View.GONE
        stageOneGuideOverlay.visibility = View.GONE
        convergenceOverlay.visibility = View.GONE
        competitionOverlay.visibility = View.GONE
        utilitiesPanel.visibility = View.GONE
        worldView.visibility = View.GONE
        soundscape.setScene(MidgardSoundscape.Scene.SILENT)
        worldView.setScene(MidgardPhaseOneView.Scene.INTRO)
        eyebrow.text = "دروازه پیشگویی"
        titleView.text = "درحال بروز رسانی"
        bodyView.text = "پیشرفت تو محفوظ است؛ پس از پایان به\u200Cروزرسانی دوباره وارد شو."
        primaryButton.text = "بررسی دوباره"
        primaryButton.setOnClickListener { loadStatus() }
        secondaryButton.visibility = View.GONE
    }

    /**
     * Connection error on the world layer; the retry reloads status. The secondary button keeps
     * whatever state the last screen gave it.
     */
    private fun renderConnectionError(message: String?) {
        showWorldLayer()
        worldView.setScene(MidgardPhaseOneView.Scene.INTRO)
        eyebrow.text = "دروازه خاموش است"
        titleView.text = "ارتباط برقرار نشد"
        bodyView.text = message ?: "برای آغاز فاز اول، ارتباط با سرور کتابستان خیال لازم است."
        primaryButton.text = "تلاش دوباره"
        primaryButton.setOnClickListener { loadStatus() }
    }

    /**
     * Stops narration and sound before super.onDestroy(); release comes last because the stop
     * calls still use the soundscape.
     */
    override fun onDestroy() {
        narrator.stop()
        stopFactionAmbience()
        stopPhaseTwoAmbience()
        soundscape.release()
        super.onDestroy()
    }

    /**
     * Ends the config polling and narration and pauses the sound while the screen is in the
     * background; onResume restarts the polling.
     */
    override fun onPause() {
        runtimeGateJob?.cancel()
        runtimeGateJob = null
        narrator.stop()
        soundscape.pause()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        runtimeGateJob?.cancel()
        // Periodically re-checks the runtime config and closes the feature once it is disabled.
        runtimeGateJob = lifecycleScope.launch {
            // The loop ends only through cancellation, which stops it at delay. A failed config
            // request gives null and is ignored until the next pass.
            while (true) {
                delay(RUNTIME_REFRESH_MS)
                val payload = runCatching {
                    GameRuntimeClient(this@MidgardPhaseOneActivity).request("config")
                }.getOrNull()
                if (payload != null && !payload.optBoolean("enabled", true)) showFeatureDisabled()
            }
        }
        // root is unset until the layout is built, so the sound is not resumed before then.
        if (::root.isInitialized) soundscape.resume()
    }

    /**
     * Reads the saved account name, trims it, and treats blank or the three placeholder names as
     * no name.
     */
    private fun resolvedName(): String? {
        val stored = getSharedPreferences("user_session", MODE_PRIVATE)
            .getString("name", null)
            ?.trim()
            .orEmpty()
        return stored.takeIf { it.isNotBlank() && it !in setOf("کاربر", "کاربر مهمان", "کاربر ناشناس") }
    }

    /**
     * The error stays visible until a screen hides errorView, as render and the layer methods do.
     */
    internal fun showError(message: String) {
        errorView.text = message
        errorView.visibility = View.VISIBLE
    }

    /**
     * Also shows or hides the shared spinner, so setBusy(false) hides a spinner another screen
     * turned on. Both buttons follow the flag, and screens that set isEnabled later can override
     * it.
     */
    internal fun setBusy(value: Boolean) {
        busy = value
        loading.visibility = if (value) View.VISIBLE else View.GONE
        primaryButton.isEnabled = !value
        secondaryButton.isEnabled = !value
    }

    private fun matchWrap() = LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT,
    )

    /**
     * The radius goes through dp after truncation to an int, and the stroke is always 1 dp wide.
     */
    private fun rounded(
        color: Int,
        radius: Float,
        stroke: Int,
    ): GradientDrawable = GradientDrawable().apply {
        setColor(color)
        cornerRadius = dp(radius.toInt()).toFloat()
        setStroke(dp(1), stroke)
    }

    private fun utilityChip(label: String): TextView = TextView(this).apply {
        text = label
        setTextColor(0xFFD9C27B.toInt())
        textSize = 12f
        gravity = Gravity.CENTER
        setPadding(dp(12), dp(8), dp(12), dp(8))
        background = rounded(0x67101623, 18f, 0x456B5E3B)
    }

    /**
     * Truncates toward zero: 14 dp at density 2.625 is 36.75 and becomes 36 px.
     */
    private fun dp(value: Int): Int =
        (value * resources.displayMetrics.density).toInt()
}
