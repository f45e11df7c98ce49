/*
 * Opens the library's SQLite file at schema version 1 and creates the books, bookmarks and
 * highlights tables the first time the file is created. Each helper builds one BooksDao over
 * itself and hands it out through booksDao().
 */
package ir.callarex.app.data.db

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/** The local library: books, with the bookmarks and highlights made while reading them. */
class AppDatabase private constructor(context: Context) :
    SQLiteOpenHelper(context, DATABASE_NAME, null, 1) {

    /**
     * Built once per helper, so every caller of booksDao() shares one change counter.
     */
    private val booksDao = BooksDao(this)

    fun booksDao(): BooksDao = booksDao

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            "CREATE TABLE books (id INTEGER PRIMARY KEY AUTOINCREMENT, creation INTEGER NOT NULL, " +
                "href TEXT NOT NULL, title TEXT, author TEXT, identifier TEXT NOT NULL, " +
                "progression TEXT, type TEXT NOT NULL, cover TEXT NOT NULL)"
        )
        // The unique pair with ON CONFLICT IGNORE makes a second bookmark at the same locator of a
        // book a silent no-op instead of an error.
        db.execSQL(
            "CREATE TABLE bookmarks (id INTEGER PRIMARY KEY AUTOINCREMENT, creation INTEGER NOT NULL, " +
                "book_id INTEGER NOT NULL, locator TEXT NOT NULL, UNIQUE (book_id, locator) ON CONFLICT IGNORE)"
        )
        db.execSQL(
            "CREATE TABLE highlights (id INTEGER PRIMARY KEY AUTOINCREMENT, creation INTEGER NOT NULL, " +
                "book_id INTEGER NOT NULL, style TEXT NOT NULL, tint INTEGER NOT NULL, " +
                "locator TEXT NOT NULL, annotation TEXT NOT NULL)"
        )
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit

    companion object {
        private const val DATABASE_NAME = "ketabestan_books.db"

        // Application.onCreate is the only caller and keeps the instance.
        fun getDatabase(context: Context): AppDatabase = AppDatabase(context.applicationContext)
    }
}
