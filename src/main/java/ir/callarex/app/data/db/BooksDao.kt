/*
 * Runs the library's SQL directly on an SQLiteOpenHelper and turns cursor rows into Book, Bookmark
 * and Highlight. Every write goes through write(), which increments the changes counter after the
 * block returns. The Flow-returning queries map that counter, so each collector queries once on
 * start and again after writes made through this object. Locators are kept as JSON text and parsed
 * back with Locator.fromJSON.
 */
package ir.callarex.app.data.db

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import ir.callarex.app.data.model.Book
import ir.callarex.app.data.model.Bookmark
import ir.callarex.app.data.model.Highlight
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.map
import org.json.JSONObject
import org.readium.r2.shared.publication.Locator

/** Blocking queries; BookRepository moves them off the main thread. */
class BooksDao(private val helper: SQLiteOpenHelper) {

    /** Bumped on every write, so the observing flows query again. */
    private val changes = MutableStateFlow(0L)

    /**
     * The counter moves only after block returns, so a write that throws triggers no requery; an
     * ignored duplicate bookmark still does.
     */
    private fun <T> write(block: (SQLiteDatabase) -> T): T =
        block(helper.writableDatabase).also { changes.value++ }

    /**
     * Reads every row in cursor order into a list; use closes the cursor even when row throws.
     */
    private fun <T> query(sql: String, vararg args: String, row: (Cursor) -> T): List<T> =
        helper.readableDatabase.rawQuery(sql, args).use { cursor ->
            generateSequence { if (cursor.moveToNext()) row(cursor) else null }.toList()
        }

    fun insertBook(book: Book): Long = write { db ->
        val values = ContentValues().apply {
            // A given id replaces that row, so an updated download keeps its local id.
            book.id?.let { put("id", it) }
            put("creation", book.creation ?: System.currentTimeMillis())
            put("href", book.href)
            put("title", book.title)
            put("author", book.author)
            put("identifier", book.identifier)
            put("progression", book.progression)
            put("type", book.type)
            put("cover", book.cover)
        }
        // With no id, SQLite assigns the next one; with an id, CONFLICT_REPLACE deletes the old
        // row and inserts this one under the same id. The result is the row id, or -1 on error.
        db.insertWithOnConflict("books", null, values, SQLiteDatabase.CONFLICT_REPLACE)
    }

    /**
     * The book's bookmarks and highlights are deleted before the book itself; the returned count
     * is from the last delete, so it is 1 for an existing book and 0 otherwise.
     */
    fun deleteBook(id: Long) = write { db ->
        val args = arrayOf(id.toString())
        db.delete("bookmarks", "book_id = ?", args)
        db.delete("highlights", "book_id = ?", args)
        db.delete("books", "id = ?", args)
    }

    fun get(id: Long): Book? =
        query("SELECT * FROM books WHERE id = ?", id.toString(), row = ::book).firstOrNull()

    /**
     * Newest first, by creation time.
     */
    fun allBooks(): List<Book> = query("SELECT * FROM books ORDER BY creation DESC", row = ::book)

    fun books(): Flow<List<Book>> = changes.map { allBooks() }

    /**
     * Returns the number of rows updated, 0 when no book has bookId.
     */
    fun saveProgression(bookId: Long, locator: String) = write { db ->
        db.update("books", ContentValues().apply { put("progression", locator) }, "id = ?", arrayOf(bookId.toString()))
    }

    /**
     * When the unique (book_id, locator) rule ignores the row, insert returns -1.
     */
    fun insertBookmark(bookId: Long, locator: String): Long = write { db ->
        db.insert("bookmarks", null, ContentValues().apply {
            put("creation", System.currentTimeMillis())
            put("book_id", bookId)
            put("locator", locator)
        })
    }

    /**
     * Oldest first; bookId comes from the argument rather than the cursor.
     */
    fun bookmarks(bookId: Long): Flow<List<Bookmark>> = changes.map {
        query("SELECT * FROM bookmarks WHERE book_id = ? ORDER BY creation", bookId.toString()) { c ->
            Bookmark(
                id = c.getLong(c.getColumnIndexOrThrow("id")),
                creation = c.getLong(c.getColumnIndexOrThrow("creation")),
                bookId = bookId,
                locator = Locator.fromJSON(JSONObject(c.getString(c.getColumnIndexOrThrow("locator"))))!!
            )
        }
    }

    fun deleteBookmark(id: Long) = write { db ->
        db.delete("bookmarks", "id = ?", arrayOf(id.toString()))
    }

    fun highlights(bookId: Long): Flow<List<Highlight>> = changes.map {
        query("SELECT * FROM highlights WHERE book_id = ? ORDER BY creation", bookId.toString(), row = ::highlight)
    }

    fun highlight(id: Long): Highlight? =
        query("SELECT * FROM highlights WHERE id = ?", id.toString(), row = ::highlight).firstOrNull()

    /**
     * highlight.id and highlight.creation are not written: SQLite assigns the id and creation is
     * the current time.
     */
    fun insertHighlight(highlight: Highlight): Long = write { db ->
        db.insert("highlights", null, ContentValues().apply {
            put("creation", System.currentTimeMillis())
            put("book_id", highlight.bookId)
            put("style", highlight.style.name)
            put("tint", highlight.tint)
            put("locator", highlight.locator.toJSON().toString())
            put("annotation", highlight.annotation)
        })
    }

    /**
     * The caller chooses the columns; an unknown id changes nothing and returns 0.
     */
    fun updateHighlight(id: Long, values: ContentValues) = write { db ->
        db.update("highlights", values, "id = ?", arrayOf(id.toString()))
    }

    fun deleteHighlight(id: Long) = write { db ->
        db.delete("highlights", "id = ?", arrayOf(id.toString()))
    }

    private fun book(c: Cursor) = Book(
        id = c.getLong(c.getColumnIndexOrThrow("id")),
        creation = c.getLong(c.getColumnIndexOrThrow("creation")),
        href = c.getString(c.getColumnIndexOrThrow("href")),
        title = c.getString(c.getColumnIndexOrThrow("title")),
        author = c.getString(c.getColumnIndexOrThrow("author")),
        identifier = c.getString(c.getColumnIndexOrThrow("identifier")),
        progression = c.getString(c.getColumnIndexOrThrow("progression")),
        type = c.getString(c.getColumnIndexOrThrow("type")),
        cover = c.getString(c.getColumnIndexOrThrow("cover"))
    )

    /**
     * style is read back with valueOf, so it must hold the exact name of a Style constant.
     */
    private fun highlight(c: Cursor) = Highlight(
        id = c.getLong(c.getColumnIndexOrThrow("id")),
        bookId = c.getLong(c.getColumnIndexOrThrow("book_id")),
        style = Highlight.Style.valueOf(c.getString(c.getColumnIndexOrThrow("style"))),
        tint = c.getInt(c.getColumnIndexOrThrow("tint")),
        locator = Locator.fromJSON(JSONObject(c.getString(c.getColumnIndexOrThrow("locator"))))!!,
        annotation = c.getString(c.getColumnIndexOrThrow("annotation")),
        creation = c.getLong(c.getColumnIndexOrThrow("creation"))
    )
}
