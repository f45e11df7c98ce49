/*
 * Plays two looping ambient tracks and a one-shot crack effect, fading the loops' volumes to a
 * fixed pair of levels for each scene. setScene stores the scene, takes transient audio focus,
 * creates and starts both players at zero volume if needed, then fades toward that scene's levels.
 * Every volume change goes through fadeTo, which cancels the running fade and starts from the last
 * volumes written, so fades pick up where the previous one stopped. Focus state is shared by
 * requestFocus, abandonFocus, pause and the focus listener; pause fades out and drops focus,
 * resume goes back through setScene, and release comes last because a released SoundPool cannot
 * play again.
 */
package ir.callarex.app.midgard

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.SoundPool
import android.os.Build

import ir.callarex.app.R

class MidgardSoundscape(context: Context) {
    /**
     * Only the application context is kept, so this object does not hold on to the Context it was
     * given.
     */
    private val appContext = context.applicationContext
    private val audioManager = appContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    private val attributes = AudioAttributes.Builder()
        .setUsage(AudioAttributes.USAGE_GAME)
        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
        .build()

    /**
     * Any kind of focus loss only fades both loops to silence and leaves the players running. A
     * later gain fades back to whatever scene is current, while sound is enabled.
     */
    private val focusListener = AudioManager.OnAudioFocusChangeListener { change ->
        when (change) {
            AudioManager.AUDIOFOCUS_GAIN -> {
                if (enabled) applyScene(currentScene)
            }

            AudioManager.AUDIOFOCUS_LOSS,
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT,
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> {
                fadeTo(0f, 0f, 180)
            }
        }
    }

    /**
     * From API 26 focus uses this prebuilt request; below that it stays null and the older
     * stream-based calls are used, so the !! in requestFocus and abandonFocus only runs where it
     * is set.
     */
    private val focusRequest = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
            .setAudioAttributes(attributes)
            .setOnAudioFocusChangeListener(focusListener)
            .build()
    } else {
        null
    }

    /**
     * At most two effect streams can sound at once.
     */
    private val soundPool = SoundPool.Builder()
        .setMaxStreams(2)
        .setAudioAttributes(
            AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_GAME)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build()
        )
        .build()

    /**
     * Loading is asynchronous, so playSealBreak does nothing until the load listener in init sets
     * this.
     */
    private var sealReady = false
    private val sealSoundId = soundPool.load(appContext, R.raw.midgard_seal_crack, 1)

    private var whisper: MediaPlayer? = null
    private var waves: MediaPlayer? = null

    private var currentScene = Scene.SILENT
    private var focusGranted = false

    /**
     * These are the last volumes fadeTo wrote, kept even when a player is null. Each new fade
     * starts from them.
     */
    private var whisperVolume = 0f
    private var wavesVolume = 0f
    private var animator: ValueAnimator? = null

    /**
     * Disabling only fades to silence and keeps the players and focus. Enabling replays the stored
     * scene through setScene, which may request focus again.
     */
    var enabled: Boolean = true
        set(value) {
            field = value
            if (value) {
                setScene(currentScene)
            } else {
                fadeTo(0f, 0f, 160)
            }
        }

    init {
        soundPool.setOnLoadCompleteListener { _, sampleId, status ->
            if (sampleId == sealSoundId && status == 0) {
                sealReady = true
            }
        }
    }

    /**
     * For example, setScene(GATE) stores GATE, takes focus, starts the players and fades to 0.08
     * and 0 over 420 ms. If focus is denied the scene is still stored, so resume or re-enabling
     * tries again.
     */
    fun setScene(scene: Scene) {
        currentScene = scene
        if (!enabled || scene == Scene.SILENT) {
            fadeTo(0f, 0f, 220)
            return
        }
        if (!requestFocus()) return
        ensurePlayers()
        applyScene(scene)
    }

    fun playSealBreak() {
        if (!enabled || !sealReady) return
        if (!requestFocus()) return
        // Plays at 0.34 on both channels with priority 1, no loop and normal rate.
        soundPool.play(sealSoundId, 0.34f, 0.34f, 1, 0, 1f)
    }

    fun pause() {
        // Cancelling this fade still runs the callback, because cancel ends the animator. The
        // players therefore pause even if a new fade interrupts this one, unless a scene started
        // again meanwhile has taken focus back.
        fadeTo(0f, 0f, 120) {
            if (focusGranted) return@fadeTo
            runCatching { whisper?.pause() }
            runCatching { waves?.pause() }
        }
        // Focus is dropped right away rather than when the 120 ms fade ends, so focusGranted is
        // false in the callback unless setScene took focus again meanwhile.
        abandonFocus()
    }

    fun resume() {
        // Players paused by pause report isPlaying false, so ensurePlayers restarts them.
        if (currentScene != Scene.SILENT && enabled) {
            setScene(currentScene)
        }
    }

    fun release() {
        // Cancelling first stops update callbacks from setting volume on players that are about to
        // be released.
        animator?.cancel()
        runCatching { whisper?.release() }
        runCatching { waves?.release() }
        soundPool.release()
        whisper = null
        waves = null
        abandonFocus()
    }

    private fun applyScene(scene: Scene) {
        // The first value is the whisper loop's volume and the second the waves loop's; SAAR, for
        // example, is mostly waves at 0.2.
        val (targetWhisper, targetWaves) = when (scene) {
            Scene.SILENT -> 0f to 0f
            Scene.GATE -> 0.08f to 0f
            Scene.GUIDE -> 0.10f to 0.025f
            Scene.FACTION -> 0.15f to 0.030f
            Scene.SAAR -> 0.12f to 0.200f
            Scene.DARKNESS -> 0.22f to 0f
            Scene.PHASE_TWO -> 0.11f to 0.018f
            Scene.CONVERGENCE -> 0.13f to 0.055f
        }
        fadeTo(targetWhisper, targetWaves, 420)
    }

    private fun requestFocus(): Boolean {
        // A request that comes back as anything but granted leaves focusGranted false, so the
        // caller stops there.
        if (focusGranted) return true
        val result = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            audioManager.requestAudioFocus(focusRequest!!)
        } else {
            @Suppress("DEPRECATION")
            audioManager.requestAudioFocus(
                focusListener,
                AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK
            )
        }
        focusGranted = result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
        return focusGranted
    }

    private fun abandonFocus() {
        if (!focusGranted) return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            audioManager.abandonAudioFocusRequest(focusRequest!!)
        } else {
            @Suppress("DEPRECATION")
            audioManager.abandonAudioFocus(focusListener)
        }
        focusGranted = false
    }

    private fun ensurePlayers() {
        if (whisper == null) {
            whisper = createLoop(R.raw.world_travel_whisper)
        }
        if (waves == null) {
            waves = createLoop(R.raw.world_travel_waves)
        }
        // New players are already started by createLoop, so these checks only restart players that
        // pause stopped.
        if (whisper?.isPlaying == false) {
            runCatching { whisper?.start() }
        }
        if (waves?.isPlaying == false) {
            runCatching { waves?.start() }
        }
    }

    private fun createLoop(resId: Int): MediaPlayer? {
        return runCatching {
            // Players start silent, and only a fade raises them. If creation fails this returns
            // null, later safe calls skip that loop, and the next ensurePlayers tries again.
            MediaPlayer.create(appContext, resId)?.apply {
                isLooping = true
                setVolume(0f, 0f)
                start()
            }
        }.getOrNull()
    }

    /**
     * For example, fading whisper from 0.08 to 0.15 over 420 ms gives 0.115 halfway through. The
     * optional after callback runs when the animator ends.
     */
    private fun fadeTo(targetWhisper: Float, targetWaves: Float, durationMs: Long, after: (() -> Unit)? = null) {
        animator?.cancel()
        val startWhisper = whisperVolume
        val startWaves = wavesVolume
        animator = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = durationMs
            addUpdateListener { va ->
                val t = va.animatedValue as Float
                whisperVolume = startWhisper + (targetWhisper - startWhisper) * t
                wavesVolume = startWaves + (targetWaves - startWaves) * t
                runCatching { whisper?.setVolume(whisperVolume, whisperVolume) }
                runCatching { waves?.setVolume(wavesVolume, wavesVolume) }
            }
            after?.let {
                addListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        it.invoke()
                    }
                })
            }
            start()
        }
    }

    /**
     * Volume levels come only from the when in applyScene, so each new constant needs a case
     * there.
     */
    enum class Scene {
        SILENT,
        GATE,
        GUIDE,
        FACTION,
        SAAR,
        DARKNESS,
        PHASE_TWO,
        CONVERGENCE
    }
}
