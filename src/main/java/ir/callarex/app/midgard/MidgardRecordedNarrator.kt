/*
 * Fetches a narration manifest for a group of text segments from the game runtime service, then
 * walks the segments in order. Each segment's clip is downloaded and hash-checked on the IO
 * dispatcher while the one before it plays on the main thread through a MediaPlayer. The shared
 * stopped flag, player and finishPlayback tie narrate, fetch, play and stop together, so stop ends
 * the current clip and makes an in-flight download give up. Downloaded files live under one cache
 * folder, which narrate clears before starting and after finishing.
 */
package ir.callarex.app.midgard

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import ir.callarex.app.network.KetabestanDns
import ir.callarex.app.network.TrafficStatsSocketFactory
import java.io.File
import java.net.URI
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

// Plays recorded narration clip by clip, downloading the next clip while the current one plays.
class MidgardRecordedNarrator(context: Context) {
    private val app = context.applicationContext
    private val root = File(app.cacheDir, "midgard_recorded_voice")
    private val client = GameRuntimeClient(app)
    private var player: MediaPlayer? = null
    private var finishPlayback: (() -> Unit)? = null
    @Volatile private var stopped = false

    /**
     * Returns the service's narration_mode, defaulting to recorded; throws when the config sets
     * enabled to false, while a missing enabled key counts as enabled.
     */
    suspend fun mode(): String {
        val config = client.request("config")
        if (!config.optBoolean("enabled", true)) throw IllegalStateException("درحال بروز رسانی")
        return config.optString("narration_mode", "recorded")
    }

    suspend fun narrate(
        group: String,
        segments: List<String>,
        onSegment: suspend (Int, String) -> Unit,
        onProgress: suspend (Int, Int) -> Unit,
    ) = coroutineScope {
        // Reset on each call so a stop from an earlier run doesn't end this one at once.
        stopped = false
        // Clearing the folder drops files left by an earlier run before any new clip is written.
        withContext(Dispatchers.IO) { root.deleteRecursively(); root.mkdirs() }
        // A failed manifest request falls back to an empty manifest, so every segment is shown without audio
        val manifest = runCatching {
            client.request("legacy_manifest", mapOf("group" to group, "texts" to JSONArray(segments).toString()))
        }.getOrElse { if (it is CancellationException) throw it; JSONObject() }
        val items = manifest.optJSONArray("items") ?: JSONArray()
        val preparations = mutableListOf<Deferred<File?>>()
        // Each started download is recorded so the final cleanup can wait for it before deleting
        // the folder; an index with no manifest item yields null.
        fun prepare(index: Int) = async(Dispatchers.IO) { fetch(items.optJSONObject(index)) }.also { preparations += it }
        try {
            var pending = prepare(0)
            segments.forEachIndexed { index, text ->
                if (stopped) return@forEachIndexed
                // The next download starts only after this clip is ready, so at most one download
                // runs alongside playback.
                val clip = pending.await()
                val next = if (index + 1 < segments.size) prepare(index + 1) else null
                withContext(Dispatchers.Main) { onSegment(index, text); onProgress(index, segments.size) }
                // Without a clip the text stays up for 65 ms per character, clamped to 6 to 35
                // seconds; 40 characters give 2,600 ms, raised to 6,000. The played file is
                // deleted even if playback is cancelled.
                if (clip != null) { try { withContext(Dispatchers.Main) { play(clip) } } finally { withContext(Dispatchers.IO) { clip.delete() } } } else delay((text.length * 65L).coerceIn(6_000, 35_000))
                if (!stopped) withContext(Dispatchers.Main) { onProgress(index + 1, segments.size) }
                if (next != null) pending = next
            }
        } finally { withContext(Dispatchers.Main + NonCancellable) { stop() }; withContext(Dispatchers.IO + NonCancellable) { preparations.forEach { runCatching { it.await() } }; root.deleteRecursively() } }
    }

    private fun fetch(item: JSONObject?): File? {
        // Any failure returns null instead of throwing, after deleting a partial file, so the
        // caller treats it like a missing item.
        if (stopped || item == null) return null
        var file: File? = null
        return try {
            val url = item.getString("url")
            val uri = URI(url)
            // Only an https URL on the one expected host and path passes; anything else fails the
            // require and yields null.
            require(uri.scheme == "https" && uri.host == "audio.example" && uri.path == "/api/game_runtime.php")
            val size = item.getLong("size"); val hash = item.getString("sha256")
            // The declared size must lie between 16 bytes and 32 MiB, and the hash must be 64
            // lowercase hex digits.
            require(size in 16..32L * 1024 * 1024 && hash.matches(Regex("[a-f0-9]{64}")))
            root.mkdirs(); file = File(root, "${UUID.randomUUID()}.audio")
            val digest = MessageDigest.getInstance("SHA-256")
            http.newCall(Request.Builder().url(url).build()).execute().use { response ->
                check(response.isSuccessful)
                response.body!!.byteStream().use { input ->
                    file!!.outputStream().use { output ->
                        val buffer = ByteArray(16 * 1024); var total = 0L
                        // The stopped check lets stop abandon a download mid-stream, and the
                        // running total rejects a body longer than the declared size before more
                        // is written.
                        while (true) { if (stopped) throw IllegalStateException("stopped"); val read = input.read(buffer); if (read < 0) break; total += read; check(total <= size); digest.update(buffer, 0, read); output.write(buffer, 0, read) }
                        check(total == size)
                    }
                }
                // The hex SHA-256 of all bytes read must equal the manifest hash, or the catch
                // deletes the file.
                check(digest.digest().joinToString("") { "%02x".format(it) } == hash)
            }
            file
        } catch (_: Exception) { file?.delete(); null }
    }

    private suspend fun play(file: File) = suspendCancellableCoroutine<Unit> { continuation ->
        if (stopped) { continuation.resume(Unit); return@suspendCancellableCoroutine }
        // Keeps the player and a closure that finishes it, so stop can release it and resume this
        // suspended call.
        val media = MediaPlayer().also { value -> player = value; finishPlayback = { finish(value, continuation) } }
        media.setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
        media.setOnPreparedListener { value -> if (stopped) finish(media, continuation) else value.start() }; media.setOnCompletionListener { finish(media, continuation) }; media.setOnErrorListener { _, _, _ -> finish(media, continuation); true }
        // The fields are cleared only if this player is still the current one.
        continuation.invokeOnCancellation { runCatching { media.release() }; if (player === media) { player = null; finishPlayback = null } }
        try {
            media.setDataSource(file.absolutePath)
            media.prepareAsync()
        } catch (_: Exception) { finish(media, continuation) }
    }

    /**
     * The isActive check lets the continuation resume only once, even if several listeners or stop
     * all reach here.
     */
    private fun finish(media: MediaPlayer, continuation: CancellableContinuation<Unit>) { if (player === media) { player = null; finishPlayback = null }; runCatching { media.release() }; if (continuation.isActive) continuation.resume(Unit) }

    /**
     * When a finish closure is set, it releases the player and resumes play; otherwise any player
     * is just released.
     */
    fun stop() { stopped = true; finishPlayback?.invoke() ?: player?.runCatching { release() }; finishPlayback = null; player = null }

    /**
     * Redirects are off, so a redirect response fails the success check instead of being followed;
     * connect, read and whole-call limits are 10, 30 and 60 seconds.
     */
    companion object { private val http: OkHttpClient by lazy { OkHttpClient.Builder().dns(KetabestanDns).socketFactory(TrafficStatsSocketFactory()).followRedirects(false).connectTimeout(10, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS).callTimeout(60, TimeUnit.SECONDS).build() } }
}
