/*
 * Returns every local book from the repository as a single list.
 */
package ir.callarex.app.reader

import ir.callarex.app.Application
import ir.callarex.app.data.model.Book

suspend fun loadLocalBooks(app: Application): List<Book> = app.bookRepository.allBooksOnce()
