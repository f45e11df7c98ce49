/*
 * Shows a feed's navigation links as buttons. Each button opens the same catalog destination with
 * a Catalog built from the link's title, its href and the adapter's type. Links are diffed by full
 * equality, so a changed link is replaced rather than updated in place.
 */
package ir.callarex.app.catalogs

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.os.bundleOf
import androidx.navigation.Navigation
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import ir.callarex.app.R
import ir.callarex.app.data.model.Catalog
import ir.callarex.app.databinding.ItemRecycleButtonBinding
import org.readium.r2.shared.publication.Link

class NavigationAdapter(val type: Int) : ListAdapter<Link, NavigationAdapter.ViewHolder>(LinkDiff()) {

    private class LinkDiff : DiffUtil.ItemCallback<Link>() {

        override fun areItemsTheSame(oldItem: Link, newItem: Link): Boolean {
            return oldItem == newItem
        }

        override fun areContentsTheSame(oldItem: Link, newItem: Link): Boolean {
            return oldItem == newItem
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val binding = ItemRecycleButtonBinding.inflate(
            LayoutInflater.from(parent.context),
            parent,
            false
        )

        return ViewHolder(binding)
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        val link = getItem(position)
        viewHolder.bind(link)
    }

    inner class ViewHolder(private val binding: ItemRecycleButtonBinding) :
        RecyclerView.ViewHolder(binding.root) {

        fun bind(link: Link) {
            binding.catalogListButton.text = link.title
            // The arguments are built when the button is clicked, from the link bound at that
            // moment. The "section_grid_r29" flag is true only when the href contains
            // "/showcase_catalog.php?"; for example, an href containing
            // "/showcase_catalog.php?id=4" sets it.
            binding.catalogListButton.setOnClickListener { view ->
                val bundle = bundleOf(
                    "catalogFeed" to Catalog(
                        null,
                        link.title!!,
                        link.href.toString(),
                        this@NavigationAdapter.type
                    ),
                    "section_grid_r29" to link.href.toString().contains("/showcase_catalog.php?")
                )
                // Navigates to the catalog destination itself, so navigation links can be followed
                // to any depth.
                Navigation.findNavController(view)
                    .navigate(R.id.action_navigation_catalog_self, bundle)
            }
        }
    }
}
