/*
 * Feeds a showcase carousel that can look endless: it reports a huge item count and wraps
 * positions modulo the list size. Nothing shows until setPublications supplies a list and a loop
 * flag. Each holder binds the title, author, a prelaunch badge, a format label and a Picasso
 * cover, then asynchronously fills in a community rating. The star and vote views carry the bound
 * book id in their tags, so rating callbacks that arrive after a holder is rebound are dropped.
 * onViewRecycled cancels the cover request and clears those tags.
 */
package ir.callarex.app.catalogs

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.squareup.picasso.Picasso
import ir.callarex.app.R
import ir.callarex.app.catalogs.community.BookCommunitySummaryRepository
import ir.callarex.app.databinding.ItemShowcasePublicationBinding
import java.text.NumberFormat
import java.util.Locale
import org.readium.r2.shared.publication.Publication
import org.readium.r2.shared.publication.opds.images

internal class InfiniteShowcasePublicationAdapter(
    private val onPublicationClick: (Publication) -> Unit
) : RecyclerView.Adapter<InfiniteShowcasePublicationAdapter.PublicationHolder>() {

    private var publications: List<Publication> = emptyList()
    private var looping = true

    fun setPublications(value: List<Publication>, loop: Boolean) {
        publications = value
        looping = loop
        // No diffing is done, and the count can jump between a finite size and Int.MAX_VALUE, so
        // the whole data set is redrawn.
        notifyDataSetChanged()
    }

    // A looping list reports an effectively endless count; positions wrap in onBindViewHolder.
    override fun getItemCount(): Int {
        return when {
            publications.isEmpty() -> 0
            // A single publication never loops, even when looping is true, so a one-item carousel
            // cannot scroll to copies of itself.
            publications.size == 1 -> 1
            looping -> Int.MAX_VALUE
            else -> publications.size
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PublicationHolder {
        val binding = ItemShowcasePublicationBinding.inflate(
            LayoutInflater.from(parent.context),
            parent,
            false
        )
        return PublicationHolder(binding)
    }

    override fun onBindViewHolder(holder: PublicationHolder, position: Int) {
        if (publications.isEmpty()) return
        // Wraps the position: with 3 publications, position 7 binds publications[1] because 7 % 3
        // = 1.
        holder.bind(publications[position % publications.size])
    }

    override fun onViewRecycled(holder: PublicationHolder) {
        holder.recycle()
        super.onViewRecycled(holder)
    }

    inner class PublicationHolder(private val binding: ItemShowcasePublicationBinding) :
        RecyclerView.ViewHolder(binding.root) {

        /**
         * Clearing the tags makes any pending rating callback for the old book fail its tag check.
         */
        fun recycle() {
            Picasso.get().cancelRequest(binding.showcaseBookCover)
            binding.showcaseBookStars.tag = null
            binding.showcaseBookVotes.tag = null
            binding.comingSoonBadge.tag = null
        }

        private fun formatLabel(publication: Publication): String {
            val taxonomy = CatalogTaxonomy.from(publication)
            // Audio and podcast share the same symbol. Any format other than audio, podcast or
            // comic falls back to the last label.
            return when (taxonomy.format) {
                CatalogTaxonomy.ContentFormat.AUDIO ->
                    "♫ صوتی"
                CatalogTaxonomy.ContentFormat.PODCAST ->
                    "♫ پادکست"
                CatalogTaxonomy.ContentFormat.COMIC ->
                    "▧ مصور"
                else -> "▤ متنی"
            }
        }

        fun bind(publication: Publication) {
            // A missing identifier binds the badge with an empty reference.
            PrelaunchRuntime.bindBadge(
                binding.comingSoonBadge,
                publication.metadata.identifier ?: ""
            )

            binding.showcaseBookTitle.text = publication.metadata.title
            binding.showcaseBookAuthor.text = CatalogTaxonomy.from(publication).authors
                .firstOrNull()
                ?: binding.root.context.getString(R.string.catalog_unknown_author)

            // A blank id skips the rating lookup entirely, leaving the defaults set below.
            val bookId = publication.metadata.identifier.orEmpty()
            binding.showcaseBookStars.tag = bookId
            binding.showcaseBookVotes.tag = bookId

            // The default text is shown immediately, so a reused holder never shows the previous
            // book's rating while the lookup runs.
            binding.showcaseBookStars.text = binding.root.context.getString(
                R.string.community_showcase_no_votes
            )
            binding.showcaseBookVotes.text = formatLabel(publication)

            if (bookId.isNotBlank()) {
                BookCommunitySummaryRepository.load(binding.root.context, bookId) { summary ->
                    // Ignore results that arrive after the holder was rebound to another book.
                    if (
                        binding.showcaseBookStars.tag == bookId &&
                        binding.showcaseBookVotes.tag == bookId &&
                        summary != null &&
                        summary.enabled
                    ) {
                        // When there are votes, the average is formatted with a fa-IR number
                        // format; otherwise the no-votes text is restored. Both branches reapply
                        // the same format label.
                        if (summary.ratingCount > 0) {
                            binding.showcaseBookStars.text = binding.root.context.getString(
                                R.string.community_showcase_stars,
                                NumberFormat.getNumberInstance(Locale("fa", "IR"))
                                    .format(summary.averageRating)
                            )
                            binding.showcaseBookVotes.text = formatLabel(publication)
                        } else {
                            binding.showcaseBookStars.text = binding.root.context.getString(
                                R.string.community_showcase_no_votes
                            )
                            binding.showcaseBookVotes.text = formatLabel(publication)
                        }
                    }
                }
            }

            // Cancelling any earlier request into this image view before resetting the placeholder
            // stops a slow previous cover from overwriting it.
            Picasso.get().cancelRequest(binding.showcaseBookCover)
            binding.showcaseBookCover.setImageResource(R.drawable.ic_image_placeholder)
            // The OPDS thumbnail link is preferred, then the first image. If neither exists, the
            // placeholder stays.
            val coverLink = publication.linkWithRel("http://opds-spec.org/image/thumbnail")
                ?: publication.images.firstOrNull()
            if (coverLink != null) {
                // The target box is given in dp and converted to pixels, so at density 2.0 it is
                // 276×404 px. centerInside keeps the aspect ratio within that box.
                val density = binding.root.resources.displayMetrics.density
                Picasso.get()
                    .load(coverLink.href.toString())
                    .placeholder(R.drawable.ic_image_placeholder)
                        .error(R.drawable.ic_image_error)
                    .resize((138 * density).toInt(), (202 * density).toInt())
                    .centerInside()
                    .into(binding.showcaseBookCover)
            }

            // The listener is set again on every bind, so a click reports the publication
            // currently bound to the holder.
            binding.root.setOnClickListener {
                onPublicationClick(publication)
            }
        }
    }
}
