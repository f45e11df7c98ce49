/*
 * Holds a speed and pitch for AudioTrack playback, each clamped to 0.5–2.0, and applies them to a
 * track. It also sizes the track buffer from the platform minimum and estimates how long the
 * buffered audio takes to drain at the stored speed.
 */
package ir.callarex.app.reader.tts.hybrid;

import android.media.AudioTrack;
import android.media.PlaybackParams;

public final class TtsPlaybackConfig {

    public static final double MIN_RATE = 0.5;
    public static final double MAX_RATE = 2.0;

    public final float speed;
    public final float pitch;

    private TtsPlaybackConfig(double speed, double pitch) {
        this.speed = (float) clamp(speed);
        this.pitch = (float) clamp(pitch);
    }

    public static TtsPlaybackConfig of(double speed, double pitch) {
        return new TtsPlaybackConfig(speed, pitch);
    }

    /**
     * NaN or infinite input falls back to 1.0. Any other value is pinned to the range, so 3.0
     * becomes 2.0 and 0.1 becomes 0.5.
     */
    public static double clamp(double value) {
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            return 1.0;
        }
        return Math.max(MIN_RATE, Math.min(MAX_RATE, value));
    }

    /**
     * AUDIO_FALLBACK_MODE_FAIL makes unsupported speed or pitch values fail instead of being
     * silently degraded.
     */
    public void applyTo(AudioTrack track) {
        track.setPlaybackParams(new PlaybackParams()
                .allowDefaults()
                .setAudioFallbackMode(PlaybackParams.AUDIO_FALLBACK_MODE_FAIL)
                .setSpeed(speed)
                .setPitch(pitch));
    }

    public static int bufferSizeBytes(int minimumBytes) {
        if (minimumBytes <= 0) {
            throw new IllegalArgumentException("Invalid AudioTrack minimum buffer");
        }
        // The size is three times the minimum, with a floor of 8192 bytes, computed in long so it
        // cannot overflow. An odd result gets 1 added: a minimum of 3001 gives 9003, which becomes
        // 9004.
        long requested = Math.max(8_192L, minimumBytes * 3L);
        long aligned = requested + (requested % 2L);
        if (aligned > Integer.MAX_VALUE) {
            throw new IllegalArgumentException("AudioTrack buffer too large");
        }
        return (int) aligned;
    }

    public long drainTimeoutMs(int bufferBytes, int sampleRate) {
        if (bufferBytes <= 0 || sampleRate <= 0) {
            throw new IllegalArgumentException("Invalid PCM format");
        }
        // This assumes 2 bytes per frame. For example, 48000 bytes at 24000 Hz and speed 2.0 give
        // 500 ms, plus a 500 ms margin, for 1000 ms, which is also the floor.
        double bufferedMs = (bufferBytes / 2.0) * 1000.0 / ((double) sampleRate * speed);
        return Math.max(1_000L, (long) Math.ceil(bufferedMs) + 500L);
    }
}
