/*
 * Watches the reader's position and runs two quest stages on top of a book reader. It binds the
 * open publication to a quest, notices when reading passes a target progression, and lays a
 * full-screen discovery overlay over the window from which a reward can be claimed. start launches
 * two coroutines in the activity's lifecycle scope. One is a gate loop that polls a remote config
 * and tears the overlays down when the feature is off; the other loads status once and then feeds
 * every locator through onLocator. Quest state is read from MidgardLocalStore on each locator
 * rather than cached here, and stop cancels both jobs and detaches the overlays.
 */
package ir.callarex.app.midgard

import android.content.Intent
import android.util.Log
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import ir.callarex.app.reader.BaseReaderFragment
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.collectLatest
import org.readium.r2.shared.publication.Locator
import kotlin.ranges.coerceIn

/**
 * Holds one reader session; the shown flags and overlay references last only as long as this
 * instance.
 */
class MidgardReaderCoordinator(
    private val activity: AppCompatActivity,
    private val readerFragment: BaseReaderFragment,
    private val publicationIdentifier: String,
    private val publicationTitle: String
) {
    /**
     * Every locator reaches bonus first, before the Midgard feature flag is checked, and its start
     * and stop follow this coordinator's.
     */
    private val bonus = BonusReaderCoordinator(activity, publicationIdentifier)
    private val repository = MidgardRepository(activity)
    private val store = MidgardLocalStore(activity)

    /**
     * Both job references are kept so that a repeated start, or stop, cancels the earlier
     * coroutines instead of leaving duplicates running.
     */
    private var gateJob: Job? = null
    private var observerJob: Job? = null
    /**
     * Shared by both phases: while a bind request is pending, later locators skip binding rather
     * than sending another one.
     */
    private var bindingBook = false
    /**
     * Latest position clamped to 0..1; the claim calls send the value held when the user taps, not
     * the one that raised the overlay.
     */
    private var currentProgression = 0.0
    /**
     * Set once a discovery has been triggered and never reset, so each overlay is attempted at
     * most once per coordinator, even after stop removes it.
     */
    private var phase1Shown = false
    private var phase2Shown = false
    /**
     * Non-null only while attached; claim results are reported through these, so after removal
     * they are dropped.
     */
    private var phase1Overlay: MidgardReaderDiscoveryOverlay? = null
    private var phase2Overlay: MidgardPhaseTwoReaderOverlay? = null

    /**
     * Does nothing, not even start bonus, when the identifier is blank. A second call cancels the
     * jobs from the earlier call before launching new ones.
     */
    fun start() {
        Log.i("KETABESTAN_MIDGARD", "R3C coordinator.start id=$publicationIdentifier title=$publicationTitle")
        if (publicationIdentifier.isBlank()) {
            Log.w("KETABESTAN_MIDGARD", "R3C coordinator stopped: publication identifier is blank")
            return
        }
        bonus.start()
        gateJob?.cancel()
        gateJob = activity.lifecycleScope.launch {
            while (isActive) {
                // The first config check comes only after 15 seconds, so until then the feature
                // follows the status call and the stored flag.
                delay(15_000)
                // Cancellation is rethrown so the loop ends with its job; any other failure yields
                // null and is handled like a disabled config below.
                val config = runCatching { GameRuntimeClient(activity).request("config") }
                    .onFailure { if (it is CancellationException) throw it }.getOrNull()
                if (config?.optBoolean("enabled", false) == true) {
                    if (config.optBoolean("enabled", false) && !store.featureEnabled) {
                        // The gate is open but the local flag is still off: refresh the Midgard state.
                        repository.status()
                    }
                } else {
                    // A disabled or unreachable config detaches both overlays and clears the local
                    // flag, which makes onLocator return early on later positions.
                    phase1Overlay?.let { (it.parent as? android.view.ViewGroup)?.removeView(it) }
                    phase1Overlay = null; phase2Overlay?.let { (it.parent as? android.view.ViewGroup)?.removeView(it) }
                    phase2Overlay = null
                    store.featureEnabled = false
                }
            }
        }
        observerJob?.cancel()
        observerJob = activity.lifecycleScope.launch {
            // Status is fetched once per start, before locator collection begins, so the first
            // locator already sees what it stored.
            val statusResult = repository.status()
            statusResult.onSuccess {
                Log.i(
                    "KETABESTAN_MIDGARD",
                    "R3C status ok state=${store.state} phase=${store.playerCurrentPhase} faction=${store.factionCode} " +
                        "starterReady=${store.starterReady} bound=${store.boundPublicationIdentifier} " +
                        "target=${store.targetProgression} p2=${store.phase2State}/${store.phase2WitnessType}"
                )
            }.onFailure {
                // Without a confirmed status the feature stays switched off.
                store.featureEnabled = false
                Log.e("KETABESTAN_MIDGARD", "R3C status failed: ${it.message}", it)
            }
            // Collection runs only while the activity is at least STARTED and restarts on return
            // to the foreground; this call suspends until the lifecycle is destroyed.
            activity.repeatOnLifecycle(Lifecycle.State.STARTED) {
                Log.i("KETABESTAN_MIDGARD", "R3C locator collector STARTED")
                // collectLatest cancels an onLocator still suspended in a network call when a
                // newer locator arrives, so a slow bind or advance can be abandoned midway.
                readerFragment.currentLocatorFlow.collectLatest { locator ->
                    Log.v(
                        "KETABESTAN_MIDGARD",
                        "R3C locator href=${locator.href} total=${locator.locations.totalProgression} local=${locator.locations.progression}"
                    )
                    onLocator(locator)
                }
            }
        }
    }

    /**
     * The shown flags survive stop, so a later start on the same instance will not raise the
     * overlays again.
     */
    fun stop() {
        bonus.stop()
        gateJob?.cancel(); gateJob = null
        observerJob?.cancel()
        observerJob = null
        phase1Overlay?.let { (it.parent as? android.view.ViewGroup)?.removeView(it) }
        phase2Overlay?.let { (it.parent as? android.view.ViewGroup)?.removeView(it) }
        phase1Overlay = null; phase2Overlay = null
    }

    private suspend fun onLocator(locator: Locator) {
        bonus.onLocator(locator)
        if (!store.featureEnabled) return
        // totalProgression is preferred over the in-resource progression, and 0.0 is used when
        // both are absent.
        currentProgression = (locator.locations.totalProgression ?: locator.locations.progression ?: 0.0).coerceIn(0.0, 1.0)
        // Phase two takes over only when all three conditions hold; a phase-two player with
        // another witness type still goes through handlePhase1.
        if (store.playerCurrentPhase >= 2 && store.phase2Enabled && store.phase2WitnessType == "ROYAL_RECORD") {
            handlePhase2RoyalWitness()
            return
        }
        handlePhase1()
    }

    private suspend fun handlePhase1() {
        val state = store.state
        // Acts only in states from FIRST_QUEST_ASSIGNED up to, but not including,
        // FRAGMENT_CLAIMED, compared by rank.
        if (state.rank < MidgardPhase1State.P1_FIRST_QUEST_ASSIGNED.rank ||
            state.rank >= MidgardPhase1State.P1_FRAGMENT_CLAIMED.rank) return

        val boundId = store.boundPublicationIdentifier
        // Once a book is bound, only that book can trigger the discovery; any other book logs a
        // mismatch and stops.
        if (!boundId.isNullOrBlank()) {
            if (!identifiersMatch(boundId, publicationIdentifier)) {
                Log.d(
                    "KETABESTAN_MIDGARD",
                    "R3D P1 bound mismatch bound=$boundId reader=$publicationIdentifier"
                )
                return
            }

            val target = store.targetProgression ?: return
            // The 0.004 slack lets the target count as reached slightly early: with target 0.5,
            // progression 0.496 passes (0.496 + 0.004 = 0.5), while 0.495 does not.
            if (currentProgression + 0.004 < target || phase1Shown) return
            if (store.state.rank < MidgardPhase1State.P1_FRAGMENT_VISIBLE.rank) {
                repository.advance("fragment_visible")
            } else {
                // Fragment already visible: refresh the status so the claim token is current.
                repository.status()
            }
            // Marked before the overlay is built, so a failed attach (finishing activity, decor
            // not a ViewGroup) is not retried on later locators.
            phase1Shown = true
            showPhase1Discovery()
            return
        }

        // With no bound book, a bind is tried only when the starter is ready and an expected
        // identifier is stored.
        if (!store.starterReady) return
        val expected = store.starterPublicationIdentifier ?: return
        val expectedTitle = store.starterBookTitle
        val idMatches = identifiersMatch(expected, publicationIdentifier)
        val titleMatches = titlesMatch(expectedTitle, publicationTitle)
        Log.d(
            "KETABESTAN_MIDGARD",
            "R3D P1 candidate readerId=$publicationIdentifier expectedId=$expected " +
                "readerTitle=$publicationTitle expectedTitle=$expectedTitle idMatch=$idMatches " +
                "titleMatch=$titleMatches"
        )
        if (bindingBook) return

        // The bind is sent whatever the local id/title comparison says; the backend decides.
        bindingBook = true
        // finally clears the flag even when collectLatest cancels this call; otherwise binding
        // would stay blocked for the rest of the session.
        try {
            repository.bindBook(publicationIdentifier, publicationTitle, currentProgression)
                .onSuccess { response ->
                    Log.i(
                        "KETABESTAN_MIDGARD",
                        "R3D P1 bind ACCEPTED readerId=$publicationIdentifier bound=${store.boundPublicationIdentifier} " +
                            "target=${store.targetProgression} state=${store.state} message=${response.message}"
                    )
                }.onFailure {
                    // A rejection is only logged; while no book is bound, the next locator tries
                    // the bind again.
                    Log.w(
                        "KETABESTAN_MIDGARD",
                        "R3D P1 bind REJECTED readerId=$publicationIdentifier readerTitle=$publicationTitle " +
                            "expectedId=$expected expectedTitle=$expectedTitle error=${it.message}"
                    )
                }
        } finally {
            bindingBook = false
        }
    }

    /**
     * Mirrors handlePhase1 with the phase-two fields, acting only between WITNESS_ASSIGNED and
     * WITNESS_CLAIMED. Unlike phase one, it needs no ready starter and always reports visibility
     * through phase2WitnessVisible.
     */
    private suspend fun handlePhase2RoyalWitness() {
        val phase2State = store.phase2State
        if (phase2State.rank < MidgardPhase2State.P2_WITNESS_ASSIGNED.rank ||
            phase2State.rank >= MidgardPhase2State.P2_WITNESS_CLAIMED.rank) return

        val boundId = store.phase2BoundPublicationIdentifier
        if (!boundId.isNullOrBlank()) {
            if (!identifiersMatch(boundId, publicationIdentifier)) {
                Log.d("KETABESTAN_MIDGARD", "R3D P2 bound mismatch bound=$boundId reader=$publicationIdentifier")
                return
            }

            val target = store.phase2TargetProgression ?: return
            // Same 0.004 slack as phase one, checked against the phase-two target.
            if (currentProgression + 0.004 < target || phase2Shown) return
            repository.phase2WitnessVisible()
            phase2Shown = true
            showPhase2Discovery()
            return
        }

        val expected = store.phase2RoyalBookIdentifier ?: return
        val expectedTitle = store.phase2RoyalBookTitle
        val idMatches = identifiersMatch(expected, publicationIdentifier)
        val titleMatches = titlesMatch(expectedTitle, publicationTitle)
        Log.d(
            "KETABESTAN_MIDGARD",
            "R3D P2 candidate readerId=$publicationIdentifier expectedId=$expected " +
                "readerTitle=$publicationTitle expectedTitle=$expectedTitle idMatch=$idMatches " +
                "titleMatch=$titleMatches"
        )
        if (bindingBook) return

        bindingBook = true
        try {
            repository.bindPhase2Book(publicationIdentifier, publicationTitle, currentProgression)
                .onSuccess { response ->
                    Log.i(
                        "KETABESTAN_MIDGARD",
                        "R3D P2 bind ACCEPTED readerId=$publicationIdentifier bound=${store.phase2BoundPublicationIdentifier} " +
                            "target=${store.phase2TargetProgression} state=${store.phase2State} message=${response.message}"
                    )
                }.onFailure {
                    Log.w(
                        "KETABESTAN_MIDGARD",
                        "R3D P2 bind REJECTED readerId=$publicationIdentifier readerTitle=$publicationTitle " +
                            "expectedId=$expected expectedTitle=$expectedTitle error=${it.message}"
                    )
                }
        } finally {
            bindingBook = false
        }
    }

    /**
     * The overlay is added to the window's decor view at full size so it sits above the reader. A
     * second call while one is attached, or on a finishing activity, does nothing.
     */
    private fun showPhase1Discovery() {
        if (phase1Overlay != null || activity.isFinishing) return
        val root = activity.window.decorView as? android.view.ViewGroup ?: return
        val overlay = MidgardReaderDiscoveryOverlay(activity, onClaim = { claimPhase1Fragment() }, onReturnToMidgard = { returnToMidgard() })
        root.addView(overlay, android.widget.FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        phase1Overlay = overlay
    }

    private fun showPhase2Discovery() {
        if (phase2Overlay != null || activity.isFinishing) return
        val root = activity.window.decorView as? android.view.ViewGroup ?: return
        val overlay = MidgardPhaseTwoReaderOverlay(activity, onClaim = { claimPhase2Witness() }, onReturnToMidgard = { returnToMidgard() })
        root.addView(overlay, android.widget.FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        phase2Overlay = overlay
    }

    /**
     * Uses the stored claim token, or the one stored after a status refresh. A blank token shows
     * an error on the overlay without calling claimFragment.
     */
    private fun claimPhase1Fragment() {
        activity.lifecycleScope.launch {
            val token = store.claimToken?.takeUnless { it.isBlank() } ?: run { repository.status(); store.claimToken }
            if (token.isNullOrBlank()) {
                phase1Overlay?.showError("\u062a\u0648\u06a9\u0646 \u06a9\u0634\u0641 \u067e\u0627\u0631\u0647 \u062f\u0631\u06cc\u0627\u0641\u062a \u0646\u0634\u062f.")
                return@launch
            }
            repository.claimFragment(publicationIdentifier, currentProgression, token)
                .onSuccess { phase1Overlay?.showClaimed(it) }
                .onFailure { phase1Overlay?.showError(it.message ?: "\u062b\u0628\u062a \u067e\u0627\u0631\u0647 \u0627\u0646\u062c\u0627\u0645 \u0646\u0634\u062f.") }
        }
    }

    /**
     * Same token fallback as the phase-one claim, using the phase-two token and claim call.
     */
    private fun claimPhase2Witness() {
        activity.lifecycleScope.launch {
            val token = store.phase2ClaimToken?.takeUnless { it.isBlank() } ?: run { repository.status(); store.phase2ClaimToken }
            if (token.isNullOrBlank()) {
                phase2Overlay?.showError("\u0645\u0647\u0631 \u06cc\u06a9\u0628\u0627\u0631\u0645\u0635\u0631\u0641 \u0634\u0627\u0647\u062f \u062f\u0631\u06cc\u0627\u0641\u062a \u0646\u0634\u062f.")
                return@launch
            }
            repository.claimPhase2Witness(publicationIdentifier, currentProgression, token)
                .onSuccess { phase2Overlay?.showClaimed(it) }
                .onFailure { phase2Overlay?.showError(it.message ?: "\u062b\u0628\u062a \u0634\u0627\u0647\u062f \u0627\u0646\u062c\u0627\u0645 \u0646\u0634\u062f.") }
        }
    }

    /**
     * Finishing the reader activity ends its lifecycle scope, and with it this coordinator's jobs,
     * even without a call to stop.
     */
    private fun returnToMidgard() {
        activity.startActivity(Intent(activity, MidgardPhaseOneActivity::class.java))
        activity.finish()
    }

    /**
     * Trims both values, rejects blanks, then compares case-insensitively. Failing that, two
     * numeric strings match when they parse to the same Long, so "007" equals "7"; a number too
     * large for Long never matches this way.
     */
    private fun identifiersMatch(left: String?, right: String?): Boolean {
        val a = left?.trim().orEmpty()
        val b = right?.trim().orEmpty()
        if (a.isBlank() || b.isBlank()) return false
        if (a.equals(b, ignoreCase = true)) return true
        // Purely numeric identifiers are also compared by their numeric value.
        val na = a.toLongOrNull()?.toString()
        val nb = b.toLongOrNull()?.toString()
        return na != null && nb != null && na == nb
    }

    /**
     * Null becomes empty. Two letter code points are folded onto alternative forms, the zero-width
     * non-joiner becomes a space, and whitespace runs collapse to one space, so titles that differ
     * only in those spellings or spacing compare equal.
     */
    private fun normalizeTitle(value: String?): String = (value ?: "")
        .replace('\u064A', '\u06CC')
        .replace('\u0643', '\u06A9')
        .replace('\u200C', ' ')
        .trim()
        .replace(Regex("\\s+"), " ")

    /**
     * Blank titles never match, not even two blanks. Callers only log this result; it does not
     * decide whether a bind is sent.
     */
    private fun titlesMatch(left: String?, right: String?): Boolean {
        val a = normalizeTitle(left)
        val b = normalizeTitle(right)
        return a.isNotBlank() && b.isNotBlank() && a == b
    }
}
