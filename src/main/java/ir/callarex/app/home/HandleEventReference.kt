/*
 * Adapts the home fragment's event handler into a suspend function, passing each bookshelf event
 * straight through.
 */
package ir.callarex.app.home

import ir.callarex.app.bookshelf.BookshelfViewModel

private class HandleEventReference(
  private val receiver: HomeFragment,
) : suspend (BookshelfViewModel.Event) -> Unit {

  override suspend fun invoke(p1: BookshelfViewModel.Event) {
    receiver.handleEvent(p1)
  }
}
