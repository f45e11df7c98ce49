/*
 * Displays OPDS groups, each as a row with a header title, an optional "more" button, a horizontal
 * strip of publications and a vertical list of navigation links. The adapter diffs groups by
 * equality and hands each one to its ViewHolder. On every bind the holder builds a fresh
 * PublicationAdapter and NavigationAdapter, passing on setModelPublication and type. The "more"
 * button reopens the same catalog destination with a Catalog built from the group's first link.
 */
package ir.callarex.app.catalogs

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import androidx.navigation.Navigation
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import ir.callarex.app.R
import ir.callarex.app.data.model.Catalog
import ir.callarex.app.databinding.ItemGroupViewBinding
import org.readium.r2.shared.opds.Group
import org.readium.r2.shared.publication.Publication

class GroupAdapter(
    val type: Int,
    private val setModelPublication: (Publication) -> Unit
) : ListAdapter<Group, GroupAdapter.ViewHolder>(GroupDiff()) {

    /**
     * Both checks use full equality, so any change inside a group is treated as removing the old
     * row and inserting a new one, not as an in-place update.
     */
    private class GroupDiff : DiffUtil.ItemCallback<Group>() {
        override fun areItemsTheSame(oldItem: Group, newItem: Group): Boolean {
            return oldItem == newItem
        }

        override fun areContentsTheSame(oldItem: Group, newItem: Group): Boolean {
            return oldItem == newItem
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val binding = ItemGroupViewBinding.inflate(
            LayoutInflater.from(parent.context),
            parent,
            false
        )

        return ViewHolder(binding)
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        val group = getItem(position)
        viewHolder.bind(group)
    }

    inner class ViewHolder(private val binding: ItemGroupViewBinding) :
        RecyclerView.ViewHolder(binding.root) {

        fun bind(group: Group) {
            binding.groupViewGroupPublications.itemRecycleHeaderTitle.text = group.title

            // Only a group with at least one link shows the more button. The first link's href
            // becomes the feed address of the next screen, tagged with this adapter's type.
            if (group.links.size > 0) {
                binding.groupViewGroupPublications.itemRecycleMoreButton.visibility = View.VISIBLE
                binding.groupViewGroupPublications.itemRecycleMoreButton.setOnClickListener { view ->
                    val bundle = bundleOf(
                        "catalogFeed" to Catalog(
                            null,
                            group.title,
                            group.links.first().href.toString(),
                            this@GroupAdapter.type
                        )
                    )
                    // Navigates to the same catalog destination with the new feed as its argument,
                    // so groups can be drilled into repeatedly.
                    Navigation.findNavController(view)
                        .navigate(R.id.action_navigation_catalog_self, bundle)
                }
            } else {
                // Holders are reused, so the listener must be cleared here; otherwise a hidden
                // button would keep the previous group's click target.
                binding.groupViewGroupPublications.itemRecycleMoreButton.visibility = View.GONE
                binding.groupViewGroupPublications.itemRecycleMoreButton.setOnClickListener(null)
            }

            binding.groupViewGroupPublications.recyclerView.apply {
                // A new layout manager and adapter are created on every bind, so the nested
                // strip's scroll state does not carry over when a holder is rebound.
                layoutManager = LinearLayoutManager(binding.root.context)
                (layoutManager as LinearLayoutManager).orientation = LinearLayoutManager.HORIZONTAL
                adapter = PublicationAdapter(setModelPublication).apply {
                    submitList(group.publications)
                }
            }

            binding.groupViewGroupLinks.apply {
                layoutManager = LinearLayoutManager(binding.root.context)
                // Navigation links open catalogs with the same type as this adapter, so the type
                // propagates down nested screens.
                adapter = NavigationAdapter(this@GroupAdapter.type).apply {
                    submitList(group.navigation)
                }
                // The decoration is added once per recycler view; without this check, each rebind
                // of a recycled holder would stack another 10-unit spacing.
                if (itemDecorationCount == 0) {
                    addItemDecoration(CatalogFeedListFragment.VerticalSpaceItemDecoration(10))
                }
            }
        }
    }
}
