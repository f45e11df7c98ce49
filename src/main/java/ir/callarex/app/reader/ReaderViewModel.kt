package ir.callarex.app.reader

import androidx.annotation.ColorInt
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import ir.callarex.app.Application
import ir.callarex.app.R
import ir.callarex.app.data.BookRepository
import ir.callarex.app.data.model.Bookmark
import ir.callarex.app.data.model.Highlight
import ir.callarex.app.reader.preferences.UserPreferencesViewModel
import ir.callarex.app.reader.tts.TtsViewModel
import ir.callarex.app.utils.EventChannel
import ir.callarex.app.utils.UserError
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.launch
import org.readium.r2.navigator.Decoration
import org.readium.r2.navigator.SelectableNavigator
import org.readium.r2.navigator.epub.EpubNavigatorFragment
import org.readium.r2.navigator.image.ImageNavigatorFragment
import org.readium.r2.navigator.pdf.PdfNavigatorFragment
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.publication.Publication
import org.readium.r2.shared.util.AbsoluteUrl
import org.readium.r2.shared.util.Url

/** The state of one open book's reader screen; it listens to the navigators for the screen. */
class ReaderViewModel(
    val bookId: Long,
    val readerInitData: ReaderInitData,
    private val readerRepository: ReaderRepository,
    private val bookRepository: BookRepository,
) : ViewModel(), EpubNavigatorFragment.Listener, ImageNavigatorFragment.Listener, PdfNavigatorFragment.Listener {

    val publication: Publication get() = readerInitData.publication

    val activityChannel: EventChannel<ActivityCommand> = EventChannel(Channel(Channel.UNLIMITED), viewModelScope)

    val visualFragmentChannel: EventChannel<VisualFragmentCommand> = EventChannel(Channel(Channel.UNLIMITED), viewModelScope)

    val tts: TtsViewModel? = TtsViewModel(viewModelScope, readerInitData)

    val settings: UserPreferencesViewModel<*, *>? = UserPreferencesViewModel(viewModelScope, readerInitData)

    /** The navigator whose selection a new highlight is made from; set while a reader view exists. */
    internal var selectionNavigator: SelectableNavigator? = null

    /** Reading context the EPUB page reports: the document's direction and whether it is paginated. */
    var textDirection: String = "ltr"
        private set
    var isPaged: Boolean = true
        private set

    fun setTextDirection(dir: String) {
        textDirection = dir
    }

    fun setIsPaged(paged: Boolean) {
        isPaged = paged
    }

    override fun onCleared() {
        tts?.stop()
        // An audiobook plays on after its screen (mini player); other books close with it, so
        // the next opening starts from the saved position.
        if (readerInitData !is MediaReaderInitData) readerRepository.close(bookId)
    }

    fun saveProgression(locator: Locator) = viewModelScope.launch {
        bookRepository.saveProgression(locator, bookId)
    }

    // Bookmarks

    val bookmarks: Flow<List<Bookmark>> = bookRepository.bookmarksForBook(bookId)

    fun insertBookmark(locator: Locator) = viewModelScope.launch {
        // The table ignores a second bookmark at the same place and then gives -1.
        val id = bookRepository.insertBookmark(bookId, locator)
        val message = if (id == -1L) R.string.bookmark_exists else R.string.bookmark_added
        activityChannel.send(ActivityCommand.ToastError(UserError(message)))
    }

    fun deleteBookmark(id: Long) = viewModelScope.launch {
        bookRepository.deleteBookmark(id)
    }

    // Highlights

    val highlights: Flow<List<Highlight>> = bookRepository.highlightsForBook(bookId)

    /** The highlight whose popup is open; it is drawn as active. */
    val activeHighlightId = MutableStateFlow<Long?>(null)

    val highlightDecorations: Flow<List<Decoration>> =
        combine(highlights, activeHighlightId) { highlights, activeId ->
            highlights.flatMap { it.toDecorations(isActive = it.id == activeId) }
        }

    // This build has no search screen, so search draws nothing.
    val searchDecorations: Flow<List<Decoration>> = flowOf(emptyList())

    suspend fun highlightById(id: Long): Highlight? = bookRepository.highlightById(id)

    /** Restyles the highlight [id], or highlights the current selection when [id] is null. */
    suspend fun addOrUpdateTint(id: Long?, style: Highlight.Style, @ColorInt tint: Int) {
        if (id != null) {
            bookRepository.updateHighlightStyle(id, style, tint)
            return
        }
        val navigator = selectionNavigator ?: return
        val selection = navigator.currentSelection() ?: return
        bookRepository.addHighlight(bookId, style, tint, selection.locator, "")
        navigator.clearSelection()
    }

    fun addHighlight(locator: Locator, style: Highlight.Style, @ColorInt tint: Int, annotation: String) =
        viewModelScope.launch { bookRepository.addHighlight(bookId, style, tint, locator, annotation) }

    fun updateHighlightAnnotation(id: Long, annotation: String) = viewModelScope.launch {
        bookRepository.updateHighlightAnnotation(id, annotation)
    }

    fun deleteHighlight(id: Long) = viewModelScope.launch {
        bookRepository.deleteHighlight(id)
    }

    private fun Highlight.toDecorations(isActive: Boolean): List<Decoration> {
        // The id extra lets a tap on either decoration find its highlight.
        fun decoration(suffix: String, style: Decoration.Style) =
            Decoration(id = "$id-$suffix", locator = locator, style = style, extras = mapOf("id" to id))

        return listOfNotNull(
            decoration(
                "highlight",
                when (style) {
                    Highlight.Style.HIGHLIGHT -> Decoration.Style.Highlight(tint, isActive)
                    Highlight.Style.UNDERLINE -> Decoration.Style.Underline(tint, isActive)
                }
            ),
            // A note shows as a mark in the margin.
            annotation.takeIf { it.isNotEmpty() }?.let { decoration("annotation", DecorationStyleAnnotationMark(tint)) }
        )
    }

    // Navigator listeners

    override fun onExternalLinkActivated(url: AbsoluteUrl) {
        activityChannel.send(ActivityCommand.OpenExternalLink(url))
    }

    sealed class ActivityCommand {
        class ToastError(val error: UserError) : ActivityCommand()
        object OpenOutlineRequested : ActivityCommand()
        object OpenDrmManagementRequested : ActivityCommand()
        class OpenExternalLink(val url: Url) : ActivityCommand()
    }

    sealed class VisualFragmentCommand {
        class ShowPopup(val text: CharSequence) : VisualFragmentCommand()
    }

    companion object {
        fun createFactory(application: Application, arguments: ReaderActivityContract.Arguments) =
            object : ViewModelProvider.Factory {
                @Suppress("UNCHECKED_CAST")
                override fun <T : ViewModel> create(modelClass: Class<T>): T {
                    // A book the repository lost (the process was restarted) reaches the screen as dummy data.
                    val readerInitData = application.readerRepository[arguments.bookId]
                        ?: DummyReaderInitData(arguments.bookId)
                    return ReaderViewModel(arguments.bookId, readerInitData, application.readerRepository, application.bookRepository) as T
                }
            }
    }
}
