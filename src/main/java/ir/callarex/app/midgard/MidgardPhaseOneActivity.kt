package ir.callarex.app.midgard

import android.content.Intent
import android.graphics.Color
import android.media.AudioManager
import android.os.Bundle
import android.os.SystemClock
import android.view.KeyEvent
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.button.MaterialButton
import ir.callarex.app.midgard.cards.MidgardCardGalleryActivity
import kotlinx.coroutines.Job

class MidgardPhaseOneActivity : AppCompatActivity() {
    companion object {
        private const val TAG = "KETABESTAN_MIDGARD"
        private const val LAST_SOLDIER_INTRO_VERSION = 2
        private const val LAST_SOLDIER_STAGE_ONE_VERSION = 1
    }

    private var currentState = MidgardPhase1State.P1_GATE_AVAILABLE
    internal var lastResponse: MidgardResponse? = null
    private var busy = false

    /**
     * Lazy creation delays the use of this activity as a context until first access, which comes
     * after attachment.
     */
    internal val repository by lazy { MidgardRepository(this) }
    internal val store by lazy { MidgardLocalStore(this) }
    private val soundscape by lazy { MidgardSoundscape(this) }
    private val assetCache by lazy { MidgardAssetCache(this) }
    private val narrator by lazy { MidgardCinematicNarrator(this) }
    private val lastSoldierMedia by lazy { LastSoldierMediaCoordinator(this, repository, assetCache) }
    private var lastSoldierMediaFlowRunning = false
    private var selectedFaction: MidgardFactionSelectionView.FactionVisual? = null
    private var factionPreludePlayed = false
    private var guideAutoShown = false

    private var root: FrameLayout? = null
    private var worldView: MidgardPhaseOneView? = null
    internal var cinematicView: MidgardCinematicView? = null
    private var factionView: MidgardFactionSelectionView? = null
    private var phaseTwoView: MidgardPhaseTwoView? = null
    private var rankMapView: MidgardRankMapView? = null
    private var eyebrow: TextView? = null
    private var titleView: TextView? = null
    internal var bodyView: TextView? = null
    private var errorView: TextView? = null
    internal var loading: ProgressBar? = null
    private var mediaProgress: ProgressBar? = null
    private var panel: LinearLayout? = null
    private var utilitiesPanel: LinearLayout? = null
    private var primaryButton: MaterialButton? = null
    private var secondaryButton: MaterialButton? = null
    private var soundButton: TextView? = null

    private var guideOverlay: MidgardGuideOverlay? = null
    private var stageOneGuideOverlay: MidgardStageOneGuideOverlay? = null
    private var convergenceOverlay: MidgardConvergenceOverlay? = null
    private var competitionOverlay: MidgardCompetitionOverlay? = null
    private var runtimeGateJob: Job? = null

    private var cardQaVolumePressCount = 0
    private var cardQaLastVolumePressAt = 0L

    /**
     * Registering as a property initializer puts the registration before the activity is started,
     * as the result API requires.
     */
    private val entryPaymentLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { result ->
        if (result.resultCode == RESULT_OK) {
            loadStatus()
        } else {
            // A cancelled or failed payment only clears the busy state and does not reload the
            // status.
            setBusy(false)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        volumeControlStream = AudioManager.STREAM_MUSIC
        window.statusBarColor = Color.BLACK
        window.navigationBarColor = Color.BLACK
        setContentView(buildContent())
        soundscape.setEnabled(store.soundEnabled)
        loadStatus()
    }

    // Three volume-down presses, each within 1.2 s of the last, open the card gallery.
    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            val now = SystemClock.elapsedRealtime()
            // Consecutive volume-down releases at most 1.2 s apart raise the count, and a longer
            // gap restarts it at 1. Releases at 0 s, 1.0 s and 2.1 s reach 3, but 0 s, 1.0 s and
            // 2.3 s only reach 1. The first release always starts at 1 because elapsedRealtime is
            // far past the initial 0.
            cardQaVolumePressCount = if (now - cardQaLastVolumePressAt <= 1_200L) {
                cardQaVolumePressCount + 1
            } else {
                1
            }
            cardQaLastVolumePressAt = now
            if (cardQaVolumePressCount >= 3) {
                // Resetting means a fourth quick release does not open the gallery again, and
                // three more releases are needed.
                cardQaVolumePressCount = 0
                startActivity(Intent(this, MidgardCardGalleryActivity::class.java))
            }
        }
        // The key is never consumed, so these releases still pass to the default handling.
        return super.onKeyUp(keyCode, event)
    }

}
