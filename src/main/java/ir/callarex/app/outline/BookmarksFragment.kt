/*
 * Shows the open book's bookmarks in a list fed by the shared reader view model's bookmarks flow.
 * Each emission goes to a ListAdapter, which diffs it against the shown list by bookmark id. A tap
 * on a row sends that bookmark's locator as a fragment result under OutlineContract's request key.
 * Deleting goes through the view model, and the shorter list then comes back through the same
 * flow.
 */
package ir.callarex.app.outline

import android.os.Bundle
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.PopupMenu
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.setFragmentResult
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import ir.callarex.app.R
import ir.callarex.app.data.model.Bookmark
import ir.callarex.app.databinding.FragmentListviewBinding
import ir.callarex.app.databinding.ItemRecycleBookmarkBinding
import ir.callarex.app.reader.ReaderViewModel
import ir.callarex.app.utils.viewLifecycle
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

/** The book's bookmarks; a tap opens one, its menu deletes it. */
class BookmarksFragment : Fragment() {

    /**
     * Scoped to the activity, so this is the same ReaderViewModel the reader screen uses, with the
     * same book.
     */
    private val model: ReaderViewModel by activityViewModels()
    /**
     * Assigned in onCreateView; onViewCreated and the adapter read it only after that.
     */
    private var binding: FragmentListviewBinding by viewLifecycle()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = FragmentListviewBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val adapter = BookmarkAdapter()
        binding.listView.layoutManager = LinearLayoutManager(requireContext())
        binding.listView.adapter = adapter
        // Collected in the view lifecycle's scope, so collection ends with the view. A recreated
        // view starts a new collection with a new adapter.
        model.bookmarks.onEach { adapter.submitList(it) }.launchIn(viewLifecycleOwner.lifecycleScope)
    }

    private inner class BookmarkAdapter : ListAdapter<Bookmark, RecyclerView.ViewHolder>(Diff) {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val item = ItemRecycleBookmarkBinding.inflate(LayoutInflater.from(parent.context), parent, false)
            // The holder is an anonymous class with no fields, so the row's binding is kept in
            // itemView.tag. onBindViewHolder reads it back with a cast, so nothing else may
            // overwrite that tag.
            return object : RecyclerView.ViewHolder(item.root) {}.also { it.itemView.tag = item }
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val bookmark = getItem(position)
            val item = holder.itemView.tag as ItemRecycleBookmarkBinding
            // Bookmarks whose locator has no title show the book's title instead.
            item.bookmarkChapter.text = bookmark.locator.title ?: model.publication.metadata.title
            // totalProgression is a fraction of the whole book, e.g. 0.437 becomes 43.7, truncates
            // to 43 and shows "43%". When it is null the text is empty.
            item.bookmarkProgression.text = bookmark.locator.locations.totalProgression
                ?.let { "${(it * 100).toInt()}%" }.orEmpty()
            // creation is a time in milliseconds, shown relative to now, such as "5 minutes ago".
            item.bookmarkTimestamp.text = DateUtils.getRelativeTimeSpanString(bookmark.creation)
            item.bookmarkItem.setOnClickListener {
                setFragmentResult(OutlineContract.REQUEST_KEY, OutlineContract.createResult(bookmark.locator))
            }
            item.overflow.setOnClickListener { anchor ->
                PopupMenu(anchor.context, anchor).apply {
                    menuInflater.inflate(R.menu.menu_bookmark, menu)
                    // The listener ignores which item was picked, so every entry in menu_bookmark
                    // deletes the bookmark.
                    setOnMenuItemClickListener {
                        model.deleteBookmark(bookmark.id)
                        true
                    }
                }.show()
            }
        }
    }

    private object Diff : DiffUtil.ItemCallback<Bookmark>() {
        /**
         * Rows are matched by id, so a bookmark whose fields change keeps its row.
         */
        override fun areItemsTheSame(oldItem: Bookmark, newItem: Bookmark) = oldItem.id == newItem.id
        /**
         * Content is compared with Bookmark's equals; a difference rebinds the row.
         */
        override fun areContentsTheSame(oldItem: Bookmark, newItem: Bookmark) = oldItem == newItem
    }
}
