/*
 * Keeps the id of the last opened book and the time it was opened in private shared preferences.
 * Each getter returns null while nothing has been recorded.
 */
package ir.callarex.app.bookshelf

import android.content.Context

class BookshelfReadingHistory(context: Context) {
    private val preferences = context.getSharedPreferences(
        PREFERENCES_NAME,
        Context.MODE_PRIVATE,
    )

    /**
     * Both values go into one edit, which is applied asynchronously, so they are written together.
     */
    fun markOpened(bookId: Long) {
        preferences.edit()
            .putLong(KEY_LAST_OPENED_BOOK_ID, bookId)
            .putLong(KEY_LAST_OPENED_AT, System.currentTimeMillis())
            .apply()
    }

    fun lastOpenedBookId(): Long? =
        preferences.getLong(KEY_LAST_OPENED_BOOK_ID, NO_BOOK_ID)
            .takeIf { it != NO_BOOK_ID }

    fun lastOpenedAt(): Long? =
        preferences.getLong(KEY_LAST_OPENED_AT, 0L).takeIf { it > 0L }

    companion object {
        private const val PREFERENCES_NAME = "ketabestan_bookshelf"
        private const val KEY_LAST_OPENED_BOOK_ID = "last_opened_book_id"
        private const val KEY_LAST_OPENED_AT = "last_opened_at"
        /**
         * Sentinel for no recorded book, so a real id of -1 would read back as null.
         */
        private const val NO_BOOK_ID = -1L
    }
}
