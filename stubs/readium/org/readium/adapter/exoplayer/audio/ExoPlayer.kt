// Stands in for Readium's ExoPlayer adapter (an audio renderer), for local runs and tests: the
// audio engine on the real Media3 ExoPlayer, reading the publication's resources (decrypted by
// its container when protected) through a DataSource.
package org.readium.adapter.exoplayer.audio

import android.app.Application
import android.net.Uri
import android.os.Looper
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.BaseDataSource
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import java.io.FileNotFoundException
import java.io.IOException
import kotlin.time.Duration
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.runBlocking
import org.readium.navigator.media.audio.AudioEngine
import org.readium.navigator.media.audio.AudioEngineProvider
import org.readium.navigator.media.audio.AudioNavigator
import org.readium.navigator.media.audio.AudioNavigatorFactory
import org.readium.navigator.media.common.DefaultMediaMetadataProvider
import org.readium.r2.navigator.preferences.Configurable
import org.readium.r2.navigator.preferences.DoubleIncrement
import org.readium.r2.navigator.preferences.PreferencesEditor
import org.readium.r2.navigator.preferences.RangePreference
import org.readium.r2.navigator.preferences.SimplePreference
import org.readium.r2.navigator.preferences.withSupportedRange
import org.readium.r2.shared.publication.Publication
import org.readium.r2.shared.util.ThrowableError
import org.readium.r2.shared.util.Try
import org.readium.r2.shared.util.Url
import org.readium.r2.shared.util.data.ReadError
import org.readium.r2.shared.util.resource.Resource

/**
 * Plays a publication's reading order in a Media3 ExoPlayer on the main looper, one media item per
 * reading-order link, prepared at the given index and position. Preferences become settings, with
 * an unset speed or pitch taken as 1.0, and are applied as the player's playback parameters. The
 * player reads each resource through PublicationDataSource, which must be opened before it reads,
 * fetches at most 256 KiB per call by blocking on the resource, and wraps read failures in
 * ReadException. mapError walks the exception's cause chain to tell those read failures apart from
 * the player's own. The provider returns any exception thrown while building the engine as a
 * failure rather than throwing it.
 */
typealias ExoPlayerNavigator = AudioNavigator<ExoPlayerSettings, ExoPlayerPreferences>

typealias ExoPlayerNavigatorFactory = AudioNavigatorFactory<ExoPlayerSettings, ExoPlayerPreferences, ExoPlayerPreferencesEditor>

data class ExoPlayerSettings(val speed: Double = 1.0, val pitch: Double = 1.0) : Configurable.Settings

data class ExoPlayerPreferences(val speed: Double? = null, val pitch: Double? = null) : Configurable.Preferences<ExoPlayerPreferences> {
    override fun plus(other: ExoPlayerPreferences) = ExoPlayerPreferences(other.speed ?: speed, other.pitch ?: pitch)
}

class ExoPlayerPreferencesEditor(initialPreferences: ExoPlayerPreferences) : PreferencesEditor<ExoPlayerPreferences> {
    override var preferences: ExoPlayerPreferences = initialPreferences
        private set

    val speed: RangePreference<Double> = SimplePreference({ preferences.speed }, { preferences = preferences.copy(speed = it) }, { 1.0 })
        .withSupportedRange(0.1..4.0, DoubleIncrement(0.1))

    val pitch: RangePreference<Double> = SimplePreference({ preferences.pitch }, { preferences = preferences.copy(pitch = it) }, { 1.0 })
        .withSupportedRange(0.1..4.0, DoubleIncrement(0.1))

    override fun clear() {
        preferences = ExoPlayerPreferences()
    }
}

class ExoPlayerEngineProvider(private val application: Application) :
    AudioEngineProvider<ExoPlayerSettings, ExoPlayerPreferences, ExoPlayerPreferencesEditor, ExoPlayerEngine.Error> {

    override suspend fun createEngine(
        publication: Publication,
        initialIndex: Int,
        initialPosition: Duration,
        initialPreferences: ExoPlayerPreferences,
    ): Try<AudioEngine<ExoPlayerSettings, ExoPlayerPreferences>, org.readium.r2.shared.util.Error> =
        try {
            Try.success(ExoPlayerEngine(application, publication, initialIndex, initialPosition, initialPreferences))
        } catch (e: Exception) {
            Try.failure(ThrowableError(e))
        }

    override fun createPreferenceEditor(publication: Publication, initialPreferences: ExoPlayerPreferences) =
        ExoPlayerPreferencesEditor(initialPreferences)

    override fun createEmptyPreferences() = ExoPlayerPreferences()
}

@androidx.annotation.OptIn(UnstableApi::class)
class ExoPlayerEngine internal constructor(
    application: Application,
    publication: Publication,
    initialIndex: Int,
    initialPosition: Duration,
    initialPreferences: ExoPlayerPreferences,
) : AudioEngine<ExoPlayerSettings, ExoPlayerPreferences> {

    sealed class Error : AudioEngine.Error {
        /** The player failed. */
        class Engine(val exception: PlaybackException) : Error() {
            override val message: String = exception.message ?: "Playback failed."
            override val cause: org.readium.r2.shared.util.Error = ThrowableError(exception)
        }

        /** A resource could not be read. */
        class Source(override val cause: ReadError) : Error() {
            override val message: String get() = cause.message
        }
    }

    override val player: ExoPlayer = ExoPlayer.Builder(application)
        .setLooper(Looper.getMainLooper())
        .setMediaSourceFactory(DefaultMediaSourceFactory(DataSource.Factory { PublicationDataSource(publication) }))
        .build()
        .apply {
            val metadata = DefaultMediaMetadataProvider()
            setMediaItems(
                publication.readingOrder.mapIndexed { i, link ->
                    MediaItem.Builder().setUri(link.href.toString()).setMediaId(i.toString())
                        .setMediaMetadata(metadata.metadata(publication, i)).build()
                },
                initialIndex,
                initialPosition.inWholeMilliseconds,
            )
            prepare()
        }

    private val _settings = MutableStateFlow(settingsOf(initialPreferences))
    override val settings: StateFlow<ExoPlayerSettings> get() = _settings

    init {
        submitPreferences(initialPreferences)
    }

    private fun settingsOf(p: ExoPlayerPreferences) = ExoPlayerSettings(p.speed ?: 1.0, p.pitch ?: 1.0)

    override fun submitPreferences(preferences: ExoPlayerPreferences) {
        val s = settingsOf(preferences)
        _settings.value = s
        player.playbackParameters = PlaybackParameters(s.speed.toFloat(), s.pitch.toFloat())
    }

    override fun mapError(error: PlaybackException): Error {
        var cause: Throwable? = error
        while (cause != null) {
            if (cause is ReadException) return Error.Source(cause.error)
            cause = cause.cause
        }
        return Error.Engine(error)
    }

    override fun close() = player.release()
}

/** A read failure passed through the player, to be told apart from the player's own. */
internal class ReadException(val error: ReadError) : IOException(error.message)

/** Reads the publication's resources for the player, in chunks of the requested range. */
@androidx.annotation.OptIn(UnstableApi::class)
internal class PublicationDataSource(private val publication: Publication) : BaseDataSource(true) {
    private var resource: Resource? = null
    private var uri: Uri? = null
    private var position = 0L
    private var remaining = 0L

    override fun open(dataSpec: DataSpec): Long {
        transferInitializing(dataSpec)
        val res = Url(dataSpec.uri.toString())?.let { publication.get(it) }
            ?: throw FileNotFoundException("No resource ${dataSpec.uri} in the publication")
        val length = when (val l = runBlocking { res.length() }) {
            is Try.Success -> l.value
            is Try.Failure -> throw ReadException(l.value)
        }
        resource = res
        uri = dataSpec.uri
        position = dataSpec.position
        remaining = if (dataSpec.length != C.LENGTH_UNSET.toLong()) dataSpec.length else length - position
        transferStarted(dataSpec)
        return remaining
    }

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        if (length == 0) return 0
        if (remaining <= 0) return C.RESULT_END_OF_INPUT
        val res = resource ?: throw IOException("Not opened")
        val wanted = minOf(length.toLong(), remaining, CHUNK)
        val bytes = when (val r = runBlocking { res.read(position until position + wanted) }) {
            is Try.Success -> r.value
            is Try.Failure -> throw ReadException(r.value)
        }
        if (bytes.isEmpty()) return C.RESULT_END_OF_INPUT
        bytes.copyInto(buffer, offset)
        position += bytes.size
        remaining -= bytes.size
        bytesTransferred(bytes.size)
        return bytes.size
    }

    override fun getUri(): Uri? = uri

    override fun close() {
        uri = null
        if (resource != null) {
            resource = null
            transferEnded()
        }
    }

    private companion object {
        const val CHUNK = 256 * 1024L
    }
}
