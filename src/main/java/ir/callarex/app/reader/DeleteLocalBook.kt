/*
 * Removes a book from the bookshelf by local id, or does nothing if none exists.
 */
package ir.callarex.app.reader

import ir.callarex.app.Application

suspend fun deleteLocalBook(app: Application, localBookId: Long) {
    val book = app.bookRepository.get(localBookId) ?: return
    app.bookshelf.deleteBook(book)
}
