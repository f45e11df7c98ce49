/*
 * Checks BookRepository on the Room database from AppDatabase.getDatabase: inserting, reading,
 * saving progression and deleting a book, and that inserting with an existing id replaces the row.
 * The assertions on whole lists, such as listOf(id) from allBooksOnce, require the database to
 * start empty for each test.
 */
package ir.callarex.app.data

import ir.callarex.app.AppTestRunner
import ir.callarex.app.bookshelf.BookReadingState
import ir.callarex.app.data.db.AppDatabase
import ir.callarex.app.data.model.Book
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.readium.r2.shared.publication.Locator
import org.robolectric.RuntimeEnvironment

@RunWith(AppTestRunner::class)
class BookRepositoryTest {
    /**
     * Built at construction, so each test gets a repository for its own Robolectric application.
     */
    private val repository = BookRepository(AppDatabase.getDatabase(RuntimeEnvironment.getApplication()).booksDao())

    private val book = Book(
        href = "file:///books/1.epub",
        title = "شازده کوچولو",
        author = "آنتوان دو سنت‌اگزوپری",
        identifier = "urn:isbn:9789643691234",
        type = "application/epub+zip",
        cover = "/covers/1.png"
    )

    @Test
    fun storesReadsAndDeletesABookWithItsProgression() = runBlocking {
        val id = repository.insertBook(book)
        assertEquals(listOf(id), repository.allBooksOnce().map { it.id })
        // A book just inserted has no progression, so its reading state is 0 percent.
        assertEquals(0, BookReadingState.from(repository.get(id)!!).percent)

        // progression 0.2 is within the chapter and totalProgression 0.4 is across the book; the
        // 40 below shows the percent comes from totalProgression, 0.4 × 100.
        val locator = Locator.fromJSON(
            JSONObject("""{"href":"ch1.xhtml","type":"application/xhtml+xml","locations":{"progression":0.2,"totalProgression":0.4}}""")
        )!!
        repository.saveProgression(locator, id)
        // books() is a flow; first() takes its current list, which must hold just this book.
        assertEquals(40, BookReadingState.from(repository.books().first().single()).percent)

        repository.deleteBook(id)
        assertNull(repository.get(id))
        assertTrue(repository.books().first().isEmpty())
    }

    @Test
    fun aReplacingDownloadKeepsTheLocalId() = runBlocking {
        val id = repository.insertBook(book)
        // Inserting a copy with the same id returns that id and replaces the row, so only the new
        // href is listed.
        assertEquals(id, repository.insertBook(book.copy(id = id, href = "file:///books/1-new.epub")))
        assertEquals(listOf("file:///books/1-new.epub"), repository.allBooksOnce().map { it.href })
    }
}
