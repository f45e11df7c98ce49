/*
 * Binds the book's highlights to list rows, diffing updates by highlight id. The caller supplies
 * the publication, used only for its title as a fallback, plus the two callbacks. A tap on a row
 * and a tap on its overflow button hand that row's highlight to onSelect and onDelete.
 */
package ir.callarex.app.outline

import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import ir.callarex.app.data.model.Highlight
import ir.callarex.app.databinding.ItemRecycleHighlightBinding
import org.readium.r2.shared.publication.Publication

/** Rows of the book's highlights: the chapter, the text (or the note) and when it was made. */
class HighlightAdapter(
    private val publication: Publication,
    private val onDelete: (Highlight) -> Unit,
    private val onSelect: (Highlight) -> Unit,
) : ListAdapter<Highlight, HighlightAdapter.ViewHolder>(Diff) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(ItemRecycleHighlightBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) = holder.bind(getItem(position))

    inner class ViewHolder(private val binding: ItemRecycleHighlightBinding) : RecyclerView.ViewHolder(binding.root) {
        fun bind(highlight: Highlight) {
            binding.highlightChapter.text = highlight.locator.title ?: publication.metadata.title
            // A non-empty note replaces the highlighted text; with no note the locator's
            // highlighted text shows, or nothing if it has none.
            binding.highlightText.text = highlight.annotation.ifEmpty { highlight.locator.text.highlight.orEmpty() }
            // The AND keeps the tint's colour bits and masks its alpha bits, e.g. an opaque red
            // 0xFFFF0000 gives 0x40FF0000, a faint red behind the text.
            binding.highlightText.setBackgroundColor(highlight.tint and 0x40FFFFFF)
            binding.highlightTimeStamp.text = DateUtils.getRelativeTimeSpanString(highlight.creation)
            binding.root.setOnClickListener { onSelect(highlight) }
            // The overflow hands the highlight straight to onDelete; this adapter shows no menu or
            // confirmation.
            binding.highlightOverflow.setOnClickListener { onDelete(highlight) }
        }
    }

    private object Diff : DiffUtil.ItemCallback<Highlight>() {
        /**
         * Same id means same row; areContentsTheSame then decides whether it is rebound.
         */
        override fun areItemsTheSame(oldItem: Highlight, newItem: Highlight) = oldItem.id == newItem.id
        override fun areContentsTheSame(oldItem: Highlight, newItem: Highlight) = oldItem == newItem
    }
}
