/*
 * Shows up to three promotional banners, each a title above an image, in a RecyclerView. Item
 * width depends on the item count: a single banner fills the list, while several banners each take
 * 86% of the width with a 12 dp gap, leaving part of the next one visible. onCreateViewHolder
 * guesses that width before layout, and onBindViewHolder corrects it once the RecyclerView has
 * been measured. Picasso requests are cancelled on bind and on recycle, so a reused view does not
 * show a stale image.
 */
package ir.callarex.app.catalogs

import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.squareup.picasso.Picasso
import ir.callarex.app.R

internal class ShowcaseBannerGroupAdapter : RecyclerView.Adapter<ShowcaseBannerGroupAdapter.Holder>() {
    private var items: List<CatalogShowcaseBanner> = emptyList()

    fun submit(value: List<CatalogShowcaseBanner>) {
        // Anything past the third banner is dropped; the whole list is redrawn since no diffing is
        // done.
        items = value.take(3)
        notifyDataSetChanged()
    }

    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val density = parent.resources.displayMetrics.density
        // Before the parent has been measured, the fallback is screen width minus 32 dp, so a 1080
        // px screen at density 3 gives 984 px.
        val parentWidth = parent.measuredWidth.takeIf { it > 0 }
            ?: (parent.resources.displayMetrics.widthPixels - (32 * density).toInt())
        // With several banners, leave part of the next one visible
        val width = if (items.size > 1) (parentWidth * 0.86f).toInt() else parentWidth
        val root = LinearLayout(parent.context).apply {
            orientation = LinearLayout.VERTICAL
            // Width is kept at least 1 px so a zero result never turns into a zero-width item.
            layoutParams = RecyclerView.LayoutParams(width.coerceAtLeast(1), RecyclerView.LayoutParams.WRAP_CONTENT).apply {
                marginEnd = if (items.size > 1) (12 * density).toInt() else 0
            }
        }
        val title = TextView(parent.context).apply {
            textSize = 12f
            setTextColor(ContextCompat.getColor(context, R.color.book_muted))
            setPadding(0, 0, 0, (8 * density).toInt())
        }
        val image = CatalogBannerImageView(parent.context).apply {
            scaleType = ImageView.ScaleType.FIT_CENTER
            adjustViewBounds = true
        }
        root.addView(title, LinearLayout.LayoutParams(-1, -2))
        root.addView(image, LinearLayout.LayoutParams(-1, -2))
        return Holder(root, title, image)
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        // Recomputed here because the width estimated at creation may not match the measured list;
        // at 1000 px and two banners each item becomes 860 px wide.
        val parentWidth = (holder.itemView.parent as? RecyclerView)?.measuredWidth ?: 0
        if (parentWidth > 0) {
            val layoutParams = holder.itemView.layoutParams as RecyclerView.LayoutParams
            val width = if (items.size > 1) (parentWidth * 0.86f).toInt() else parentWidth
            layoutParams.width = width.coerceAtLeast(1)
            layoutParams.marginEnd = if (items.size > 1) (12 * holder.itemView.resources.displayMetrics.density).toInt() else 0
            holder.itemView.layoutParams = layoutParams
        }
        holder.bind(items[position])
    }

    override fun onViewRecycled(holder: Holder) {
        Picasso.get().cancelRequest(holder.image)
        holder.image.setImageDrawable(null)
        super.onViewRecycled(holder)
    }

    class Holder(
        private val root: LinearLayout,
        private val title: TextView,
        val image: CatalogBannerImageView,
    ) : RecyclerView.ViewHolder(root) {
        fun bind(item: CatalogShowcaseBanner) {
            title.text = item.title
            title.visibility = if (item.title.isNotBlank()) View.VISIBLE else View.GONE
            image.contentDescription = item.title.ifBlank { "پیشنهاد نشر نمونه" }
            // Cancels any load still targeting this recycled view and clears the old image before
            // starting the new one.
            Picasso.get().cancelRequest(image)
            image.setImageDrawable(null)
            Picasso.get()
                .load(item.image)
                .resize(1000, 500)
                .centerInside()
                .into(image)
            val uri = Uri.parse(item.url)
            // Only http and https URLs make the banner tappable; a blank or other-scheme URL
            // leaves it with no listener.
            val clickable = item.url.isNotBlank() && uri.scheme in listOf("http", "https")
            root.setOnClickListener(
                if (clickable) {
                    // runCatching absorbs a failed start, such as when no app can handle the link.
                    View.OnClickListener { runCatching { root.context.startActivity(android.content.Intent(android.content.Intent.ACTION_VIEW, uri)) } }
                } else {
                    null
                },
            )
            root.isClickable = clickable
        }
    }
}
