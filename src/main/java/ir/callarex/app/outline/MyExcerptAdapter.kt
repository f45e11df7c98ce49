/*
 * Binds reader excerpts to RecyclerView rows, each showing the excerpt text, a chapter label and a
 * line of progress and timestamp. A tap on the row calls onOpen, and the overflow button opens a
 * popup whose edit and delete items call onEdit or onDelete. The adapter only reports these
 * actions through the callbacks its owner passes in. ListAdapter with Diff works out row changes
 * when a new list is submitted: rows match by id and are rebound when the excerpts are not equal.
 */
package ir.callarex.app.outline

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.appcompat.widget.PopupMenu
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import ir.callarex.app.R
import ir.callarex.app.databinding.ItemReaderExcerptBinding
import ir.callarex.app.reader.ReaderExcerptClient

internal class MyExcerptAdapter(
    private val onOpen: (ReaderExcerptClient.ReaderExcerpt) -> Unit,
    private val onEdit: (ReaderExcerptClient.ReaderExcerpt) -> Unit,
    private val onDelete: (ReaderExcerptClient.ReaderExcerpt) -> Unit,
) : ListAdapter<ReaderExcerptClient.ReaderExcerpt, MyExcerptAdapter.ViewHolder>(Diff()) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val binding = ItemReaderExcerptBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return ViewHolder(binding)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(getItem(position))
    }

    inner class ViewHolder(private val binding: ItemReaderExcerptBinding) : RecyclerView.ViewHolder(binding.root) {
        fun bind(item: ReaderExcerptClient.ReaderExcerpt) {
            val context = binding.root.context
            binding.readerExcerptText.text = item.text
            // A blank chapter title, including whitespace only, falls back to the localized
            // unknown chapter string.
            binding.readerExcerptChapter.text = item.chapterTitle.takeIf { it.isNotBlank() } ?: context.getString(R.string.reader_excerpt_unknown_chapter)

            // When sourceProgress is 42.9, toInt truncates it to 42 and formats it with the
            // progress string, then adds " · " and the timestamp. A null progress leaves out both
            // the prefix and the separator. A blank updatedAt falls back to createdAt.
            binding.readerExcerptMeta.text = buildString {
                item.sourceProgress?.let { append(context.getString(R.string.reader_excerpt_progress, it.toInt())); append(" · ") }
                append(item.updatedAt.takeIf { it.isNotBlank() } ?: item.createdAt)
            }

            // Listeners are set again on every bind, so a recycled holder always acts on the item
            // it currently shows.
            binding.root.setOnClickListener { onOpen(item) }
            binding.readerExcerptOverflow.setOnClickListener { anchor ->
                PopupMenu(context, anchor).apply {
                    menuInflater.inflate(R.menu.menu_my_excerpt, menu)
                    // Returning true marks the menu click as handled. Any other item id returns
                    // false.
                    setOnMenuItemClickListener {
                        when (it.itemId) {
                            R.id.edit_my_excerpt -> { onEdit(item); true }
                            R.id.delete_my_excerpt -> { onDelete(item); true }
                            else -> false
                        }
                    }
                }.show()
            }
        }
    }

    /**
     * Row identity is the id alone. Content uses ==, so a changed excerpt with the same id is
     * rebound in place instead of being removed and re-inserted.
     */
    private class Diff : DiffUtil.ItemCallback<ReaderExcerptClient.ReaderExcerpt>() {
        override fun areItemsTheSame(oldItem: ReaderExcerptClient.ReaderExcerpt, newItem: ReaderExcerptClient.ReaderExcerpt) = oldItem.id == newItem.id
        override fun areContentsTheSame(oldItem: ReaderExcerptClient.ReaderExcerpt, newItem: ReaderExcerptClient.ReaderExcerpt) = oldItem == newItem
    }
}
