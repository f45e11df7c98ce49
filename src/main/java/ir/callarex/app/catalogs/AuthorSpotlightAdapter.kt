/*
 * Shows AuthorSpotlight items as clickable rows, each with a name, a portrait loaded by Picasso
 * and a ring whose colour and width mark hasActiveRing. ListAdapter diffs each submitted list
 * through DIFF: an equal id means the same row, and data class equality decides whether that row
 * is bound again.
 */
package ir.callarex.app.catalogs

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.squareup.picasso.Picasso
import ir.callarex.app.R
import ir.callarex.app.databinding.ItemAuthorSpotlightBinding

class AuthorSpotlightAdapter(
    private val onClick: (AuthorSpotlight) -> Unit
) : ListAdapter<AuthorSpotlight, AuthorSpotlightAdapter.ViewHolder>(DIFF) {

    inner class ViewHolder(private val binding: ItemAuthorSpotlightBinding) :
        RecyclerView.ViewHolder(binding.root) {
        fun bind(item: AuthorSpotlight) = with(binding) {
            authorName.text = item.displayName
            // Both the colour and the width come from resources chosen by hasActiveRing, so the
            // two ring states differ in thickness as well as colour.
            authorRing.setStrokeColor(ContextCompat.getColor(
                root.context,
                if (item.hasActiveRing) R.color.author_story_ring else R.color.author_idle_ring
            ))
            authorRing.strokeWidth = root.resources.getDimensionPixelSize(
                if (item.hasActiveRing) R.dimen.author_story_ring_width else R.dimen.author_idle_ring_width
            )
            // Rows are recycled, so any pending load for an earlier item is cancelled and the
            // default icon is set first; otherwise a late image could land on this row, and a
            // blank URL would leave a stale portrait.
            Picasso.get().cancelRequest(authorPortrait)
            authorPortrait.setImageResource(R.drawable.ic_featured_author_28)
            if (item.portraitUrl.isNotBlank()) {
                Picasso.get().load(item.portraitUrl).fit().centerCrop()
                    .placeholder(R.drawable.ic_featured_author_28)
                    .error(R.drawable.ic_featured_author_28)
                    .into(authorPortrait)
            }
            // With an active ring the accessibility label is a formatted string containing the
            // name; otherwise it is just the name.
            root.contentDescription = if (item.hasActiveRing) {
                root.context.getString(R.string.author_has_fresh_post, item.displayName)
            } else item.displayName
            // The listener is replaced on every bind so that it captures the item now shown rather
            // than one from an earlier binding.
            root.setOnClickListener { onClick(item) }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(ItemAuthorSpotlightBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) = holder.bind(getItem(position))

    private companion object {
        val DIFF = object : DiffUtil.ItemCallback<AuthorSpotlight>() {
            override fun areItemsTheSame(oldItem: AuthorSpotlight, newItem: AuthorSpotlight) = oldItem.id == newItem.id
            override fun areContentsTheSame(oldItem: AuthorSpotlight, newItem: AuthorSpotlight) = oldItem == newItem
        }
    }
}
