/*
 * Fetches one stored book by local id, or null if the repository has none.
 */
package ir.callarex.app.reader

import ir.callarex.app.Application
import ir.callarex.app.data.model.Book

suspend fun loadBook(app: Application, localBookId: Long): Book? =
    app.bookRepository.get(localBookId)
