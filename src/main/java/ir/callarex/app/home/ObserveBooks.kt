/*
 * Stores and renders each emitted book list; a newer emission cancels unfinished rendering.
 */
package ir.callarex.app.home

import kotlinx.coroutines.flow.collectLatest

private suspend fun HomeFragment.observeBooks() {
  bookshelfViewModel.books.collectLatest { books ->
    currentBooks = books
    renderLibraryState(books)
  }
}
