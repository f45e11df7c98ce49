/*
 * Wraps BooksDao so that each blocking database call runs on Dispatchers.IO. Suspend functions go
 * through io(), and the observed lists use flowOn so their queries also leave the collector's
 * thread. Locators become JSON text here before storage, and highlight updates pass only the
 * changed columns.
 */
package ir.callarex.app.data

import androidx.annotation.ColorInt
import android.content.ContentValues
import ir.callarex.app.data.db.BooksDao
import ir.callarex.app.data.model.Book
import ir.callarex.app.data.model.Bookmark
import ir.callarex.app.data.model.Highlight
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.withContext
import org.readium.r2.shared.publication.Locator

class BookRepository(private val booksDao: BooksDao) {

    /** Emits the whole library again after every change. */
    fun books(): Flow<List<Book>> = booksDao.books().flowOn(Dispatchers.IO)

    suspend fun allBooksOnce(): List<Book> = io { booksDao.allBooks() }

    suspend fun get(id: Long): Book? = io { booksDao.get(id) }

    /** Returns the local id, the given one when [book] replaces a row. */
    suspend fun insertBook(book: Book): Long = io { booksDao.insertBook(book) }

    suspend fun deleteBook(id: Long) = io { booksDao.deleteBook(id) }

    /**
     * Stores the locator as JSON in the book's progression column; an unknown bookId updates no
     * row.
     */
    suspend fun saveProgression(locator: Locator, bookId: Long) =
        io { booksDao.saveProgression(bookId, locator.toJSON().toString()) }

    /** The new bookmark's id, or -1 when the book already has one at [locator]. */
    suspend fun insertBookmark(bookId: Long, locator: Locator): Long =
        io { booksDao.insertBookmark(bookId, locator.toJSON().toString()) }

    fun bookmarksForBook(bookId: Long): Flow<List<Bookmark>> =
        booksDao.bookmarks(bookId).flowOn(Dispatchers.IO)

    suspend fun deleteBookmark(id: Long) = io { booksDao.deleteBookmark(id) }

    fun highlightsForBook(bookId: Long): Flow<List<Highlight>> =
        booksDao.highlights(bookId).flowOn(Dispatchers.IO)

    suspend fun highlightById(id: Long): Highlight? = io { booksDao.highlight(id) }

    /**
     * id and creation keep their defaults here; the insert ignores both and stamps the current
     * time.
     */
    suspend fun addHighlight(
        bookId: Long,
        style: Highlight.Style,
        @ColorInt tint: Int,
        locator: Locator,
        annotation: String
    ): Long = io { booksDao.insertHighlight(Highlight(bookId = bookId, style = style, tint = tint, locator = locator, annotation = annotation)) }

    /**
     * Only the annotation column changes; style, tint and locator stay as stored.
     */
    suspend fun updateHighlightAnnotation(id: Long, annotation: String) =
        io { booksDao.updateHighlight(id, ContentValues().apply { put("annotation", annotation) }) }

    /**
     * The style goes in by enum name, the form the dao turns back into a Style with valueOf.
     */
    suspend fun updateHighlightStyle(id: Long, style: Highlight.Style, @ColorInt tint: Int) =
        io { booksDao.updateHighlight(id, ContentValues().apply { put("style", style.name); put("tint", tint) }) }

    suspend fun deleteHighlight(id: Long) = io { booksDao.deleteHighlight(id) }

    /**
     * Runs block on the IO dispatcher and resumes the caller with its result or exception.
     */
    private suspend fun <T> io(block: () -> T): T = withContext(Dispatchers.IO) { block() }
}
