package ir.callarex.app.reader

import ir.callarex.app.reader.preferences.PreferencesManager
import org.readium.adapter.exoplayer.audio.ExoPlayerNavigator
import org.readium.adapter.exoplayer.audio.ExoPlayerNavigatorFactory
import org.readium.adapter.exoplayer.audio.ExoPlayerPreferences
import org.readium.r2.shared.publication.Manifest
import org.readium.r2.shared.publication.Metadata
import org.readium.r2.shared.publication.Publication

sealed class ReaderInitData {
    abstract val bookId: Long
    abstract val publication: Publication
}

/** An audiobook with its player, which keeps playing while the book stays open. */
class MediaReaderInitData(
    override val bookId: Long,
    override val publication: Publication,
    val mediaNavigator: ExoPlayerNavigator,
    val preferencesManager: PreferencesManager<ExoPlayerPreferences>,
    val navigatorFactory: ExoPlayerNavigatorFactory,
) : ReaderInitData()

/** A book the repository no longer holds (e.g. after the process was restarted); the reader closes. */
class DummyReaderInitData(
    override val bookId: Long,
    override val publication: Publication = Publication(Manifest(metadata = Metadata(identifier = "dummy"))),
) : ReaderInitData()
