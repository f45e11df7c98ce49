/*
 * Binds books into recycled list rows with title, author, progress bar, status line, action label
 * and cover, and forwards taps and long presses to the two constructor callbacks. Labels come from
 * BookReadingState, except for owned books still to be downloaded, whose href prefix overrides
 * them. When a new list is submitted, BookListDiff decides which rows rebind.
 */
package ir.callarex.app.bookshelf

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.view.isVisible
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.squareup.picasso.Picasso
import ir.callarex.app.R
import ir.callarex.app.data.model.Book
import ir.callarex.app.databinding.ItemRecycleBookBinding
import ir.callarex.app.utils.singleClick
import java.io.File

class BookshelfAdapter(
    private val onBookClick: (Book) -> Unit,
    private val onBookLongClick: (Book) -> Unit,
) : ListAdapter<Book, BookshelfAdapter.ViewHolder>(BookListDiff()) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(ItemRecycleBookBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) = viewHolder.bind(getItem(position))

    inner class ViewHolder(private val binding: ItemRecycleBookBinding) : RecyclerView.ViewHolder(binding.root) {
        fun bind(book: Book) {
            val context = binding.root.context
            val state = BookReadingState.from(book)
            // Purchased books that still have to be downloaded.
            val owned = book.href.startsWith("ketabestan-owned://")
            binding.bookshelfTitleText.text = book.title?.takeIf { it.isNotBlank() }
                ?: context.getString(R.string.publication_untitled)
            binding.bookshelfAuthorText.text = book.author
            binding.bookshelfAuthorText.isVisible = !book.author.isNullOrBlank()
            binding.bookshelfProgressIndicator.progress = state.percent
            // The owned check comes first, so a purchased book shows the download labels even when
            // its progression is set. The action button below uses the same order.
            binding.bookshelfProgressText.text = when {
                owned -> "خریداری\u200cشده؛ آماده دریافت"
                state.isFinished -> context.getString(R.string.bookshelf_finished)
                state.hasStarted -> context.getString(R.string.bookshelf_progress_value, state.percent)
                else -> context.getString(R.string.bookshelf_ready_to_read)
            }
            binding.bookshelfReadingAction.text = when {
                owned -> "دریافت و مطالعه"
                state.isFinished -> context.getString(R.string.bookshelf_read_again)
                state.hasStarted -> context.getString(R.string.bookshelf_continue_short)
                else -> context.getString(R.string.bookshelf_start_reading)
            }
            val request = if (book.cover.startsWith("https://")) Picasso.get().load(book.cover)
            else Picasso.get().load(File(book.cover))
            request
                .placeholder(R.drawable.cover)
                .error(R.drawable.cover)
                .fit()
                .centerCrop()
                .into(binding.bookshelfCoverImage)

            // Listeners are set again on every bind, so a recycled holder never fires callbacks
            // for the book it showed before.
            binding.root.singleClick { onBookClick(book) }
            binding.bookshelfReadingAction.singleClick { onBookClick(book) }
            // Returning true consumes the long press, so a normal click is not delivered as well.
            binding.root.setOnLongClickListener {
                onBookLongClick(book)
                true
            }
        }
    }

    private class BookListDiff : DiffUtil.ItemCallback<Book>() {
        /**
         * Rows are matched across lists by id, so two books that share an id are treated as the
         * same row.
         */
        override fun areItemsTheSame(oldItem: Book, newItem: Book): Boolean = oldItem.id == newItem.id

        /**
         * Only these fields are compared, so a Book that differs only in some other field counts
         * as unchanged and its row is not rebound.
         */
        override fun areContentsTheSame(oldItem: Book, newItem: Book): Boolean =
            oldItem.title == newItem.title &&
                oldItem.href == newItem.href &&
                oldItem.author == newItem.author &&
                oldItem.identifier == newItem.identifier &&
                oldItem.progression == newItem.progression &&
                oldItem.cover == newItem.cover
    }
}
