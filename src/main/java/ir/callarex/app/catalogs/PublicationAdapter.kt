/*
 * Shows catalog publications in a RecyclerView list, each row with title, first author, format and
 * access labels, a rating line and a cover thumbnail. DiffUtil matches items by metadata
 * identifier and rebinds them when their manifests differ. Each bind fills the plain fields at
 * once, then asks BookCommunitySummaryRepository for the rating and Picasso for the cover, both
 * asynchronously. Because holders are reused, an identifier tag on the rating view and Picasso
 * cancellations on bind and recycle keep late results off the wrong row.
 */
package ir.callarex.app.catalogs

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.squareup.picasso.Picasso
import ir.callarex.app.R
import ir.callarex.app.catalogs.community.BookCommunitySummaryRepository
import ir.callarex.app.databinding.ItemRecycleCatalogBinding
import java.text.NumberFormat
import java.util.Locale
import org.readium.r2.shared.publication.Publication
import org.readium.r2.shared.publication.opds.images

class PublicationAdapter(private val onPublicationClick: (Publication) -> Unit) : ListAdapter<Publication, PublicationAdapter.ViewHolder>(PublicationListDiff()) {

    inner class ViewHolder(private val binding: ItemRecycleCatalogBinding) : RecyclerView.ViewHolder(binding.root) {
        /**
         * Cancels the cover load and clears both tags, so a repository callback arriving after
         * recycling fails the tag check and changes nothing.
         */
        fun recycle() {
            Picasso.get().cancelRequest(binding.catalogListCoverImage)
            binding.catalogListRatingText.tag = null
            binding.comingSoonBadge.tag = null
        }

        fun bind(publication: Publication) {
            PrelaunchRuntime.bindBadge(binding.comingSoonBadge, publication.metadata.identifier.orEmpty())
            binding.catalogListTitleText.text = publication.metadata.title
            // The labels below all come from this one taxonomy; an empty author list falls back to
            // the unknown-author string.
            val taxonomy = CatalogTaxonomy.from(publication)
            binding.catalogListAuthorText.text = taxonomy.authors.firstOrNull() ?: binding.root.context.getString(R.string.catalog_unknown_author)
            binding.catalogListFormatText.text = when (taxonomy.format) {
                CatalogTaxonomy.ContentFormat.TEXT -> binding.root.context.getString(R.string.catalog_format_text)
                CatalogTaxonomy.ContentFormat.AUDIO -> binding.root.context.getString(R.string.catalog_format_audio)
                CatalogTaxonomy.ContentFormat.PODCAST -> "پادکست"
                CatalogTaxonomy.ContentFormat.COMIC -> binding.root.context.getString(R.string.catalog_format_comic)
            }
            binding.catalogListAccessText.text = when (taxonomy.accessMode) {
                CatalogTaxonomy.AccessMode.FREE -> binding.root.context.getString(R.string.catalog_access_free)
                CatalogTaxonomy.AccessMode.PAID -> binding.root.context.getString(R.string.catalog_access_paid)
                CatalogTaxonomy.AccessMode.SUBSCRIPTION -> binding.root.context.getString(R.string.catalog_access_subscription)
            }
            binding.catalogListGenreText.text = taxonomy.genres.firstOrNull()
            binding.catalogListGenreText.visibility = View.GONE

            // This identifier is stored as the rating view's tag for the callback's check; a
            // missing one becomes blank, which skips the lookup and keeps the no-rating text.
            val identifier = publication.metadata.identifier.orEmpty()
            binding.catalogListRatingText.tag = identifier
            // Reset first so a rating left by the previous occupant of this holder is not shown
            // while loading.
            binding.catalogListRatingText.text = binding.root.context.getString(R.string.community_catalog_no_rating)
            binding.catalogListExcerptText.visibility = View.GONE
            if (identifier.isNotBlank()) {
                BookCommunitySummaryRepository.load(binding.root.context, identifier) { summary ->
                    // The holder may have been rebound to another publication in the meantime
                    if (binding.catalogListRatingText.tag != identifier || summary == null || !summary.enabled) return@load
                    // With ratings, the average is formatted with the fa-IR number format into the
                    // stars string; a zero count keeps the no-rating text.
                    binding.catalogListRatingText.text = if (summary.ratingCount > 0) {
                        binding.root.context.getString(R.string.community_showcase_stars, NumberFormat.getNumberInstance(Locale("fa", "IR")).format(summary.averageRating))
                    } else {
                        binding.root.context.getString(R.string.community_catalog_no_rating)
                    }
                    binding.catalogListExcerptText.visibility = View.GONE
                    if (summary.excerptCount > 0) {
                        binding.catalogListExcerptText.text = "${NumberFormat.getIntegerInstance(Locale("fa", "IR")).format(summary.excerptCount)} برید"
                    }
                }
            }

            // A reused holder may still have a load for its previous cover in flight; cancelling
            // before the placeholder stops it overwriting this row.
            Picasso.get().cancelRequest(binding.catalogListCoverImage)
            binding.catalogListCoverImage.setImageResource(R.drawable.ic_image_placeholder)

            // A thumbnail link or any OPDS image gives the same 138 by 202 dp target in pixels,
            // e.g. 276 by 404 at density 2.0; with neither, bounds stay null and only the
            // placeholder shows.
            val imageBounds = publication.linkWithRel("http://opds-spec.org/image/thumbnail")?.let {
                val density = binding.root.resources.displayMetrics.density
                (138 * density).toInt() to (202 * density).toInt()
            } ?: if (publication.images.isNotEmpty()) {
                val density = binding.root.resources.displayMetrics.density
                (138 * density).toInt() to (202 * density).toInt()
            } else {
                null
            }

            if (imageBounds != null) {
                // first() cannot fail here, since bounds are non-null only when a thumbnail link
                // exists or images is non-empty; the thumbnail is preferred.
                val url = publication.linkWithRel("http://opds-spec.org/image/thumbnail")?.href ?: publication.images.first().href
                Picasso.get().load(url.toString())
                    .centerInside()
                    .placeholder(R.drawable.ic_image_placeholder)
                    .error(R.drawable.ic_image_error)
                    .resize(imageBounds.first, imageBounds.second)
                    .into(binding.catalogListCoverImage)
            }
            // Set on every bind so the click reports the publication now in this row, not an
            // earlier one.
            binding.root.setOnClickListener { onPublicationClick(publication) }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(
            ItemRecycleCatalogBinding.inflate(
                LayoutInflater.from(parent.context),
                parent,
                false
            )
        )

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        viewHolder.bind(getItem(position))
    }

    override fun onViewRecycled(holder: ViewHolder) {
        holder.recycle()
        super.onViewRecycled(holder)
    }

    private class PublicationListDiff : DiffUtil.ItemCallback<Publication>() {
        /**
         * Identity is the metadata identifier, so two items both lacking one count as the same
         * item.
         */
        override fun areItemsTheSame(oldItem: Publication, newItem: Publication): Boolean =
            oldItem.metadata.identifier == newItem.metadata.identifier

        /**
         * Any manifest difference makes DiffUtil rebind that row.
         */
        override fun areContentsTheSame(oldItem: Publication, newItem: Publication): Boolean =
            oldItem.manifest == newItem.manifest
    }
}
