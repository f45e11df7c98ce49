/*
 * Shows a vertical list of catalog showcase sections, each with a title, up to three banners and a
 * horizontal publication row that scrolls itself frame by frame. The outer adapter keeps the
 * holders that are attached to the window in a set, so setAutoScrollEnabled can reach every
 * visible row. Its attach, detach and recycle callbacks set each holder's attached flag and start
 * or stop that holder's scrolling. Each holder scrolls by reposting a Runnable on its publication
 * list's animation frames and carries fractional pixels from one frame to the next. Touching a row
 * pauses it, and a delayed Runnable resumes it after release.
 */
package ir.callarex.app.catalogs

import android.animation.ValueAnimator
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.squareup.picasso.Picasso
import ir.callarex.app.databinding.ItemShowcaseSectionBinding
import org.readium.r2.shared.publication.Publication

/**
 * Items are diffed by SectionDiff. onSectionClick is wired to each section's direction label, and
 * onPublicationClick is handed to each row's publication adapter.
 */
internal class ShowcaseSectionAdapter(
    private val onSectionClick: (CatalogShowcaseSection) -> Unit,
    private val onPublicationClick: (Publication) -> Unit
) : ListAdapter<CatalogShowcaseSection, ShowcaseSectionAdapter.SectionHolder>(SectionDiff()) {

    /**
     * This switch is checked both when scrolling starts and on every frame, so turning it off also
     * halts a frame chain that is already running.
     */
    private var autoScrollEnabled: Boolean = true

    /**
     * Holds only holders that are currently attached. Because it is a set, adding a holder twice
     * has no effect.
     */
    private val attachedHolders = linkedSetOf<SectionHolder>()

    /**
     * The new setting takes effect at once for attached holders. Detached holders read it the next
     * time they are attached or bound.
     */
    fun setAutoScrollEnabled(enabled: Boolean) {
        autoScrollEnabled = enabled
        attachedHolders.forEach { holder ->
            if (enabled) {
                holder.startAutoScroll()
            } else {
                holder.stopAutoScroll()
            }
        }
    }

    inner class SectionHolder(val binding: ItemShowcaseSectionBinding) : RecyclerView.ViewHolder(binding.root) {
        private val handler = Handler(Looper.getMainLooper())
        private val publicationAdapter = InfiniteShowcasePublicationAdapter(onPublicationClick)
        private val bannerAdapter = ShowcaseBannerGroupAdapter()
        /**
         * This list is built in code and added to the showcaseBanner container in init. With a
         * right-to-left layout, the first banner sits at the right edge.
         */
        private val bannerList = RecyclerView(binding.root.context).apply {
            layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
            adapter = bannerAdapter
            isNestedScrollingEnabled = false
            overScrollMode = View.OVER_SCROLL_NEVER
            clipToPadding = false
            itemAnimator = null
            layoutDirection = View.LAYOUT_DIRECTION_RTL
        }
        private val layoutManager = LinearLayoutManager(
            binding.root.context,
            LinearLayoutManager.HORIZONTAL,
            false
        )
        /**
         * The frame Runnable reads this on every tick, so a rebind changes speed and direction
         * without reposting.
         */
        private var section: CatalogShowcaseSection? = null
        /**
         * Set on touch down and cleared by stopAutoScroll or resumeAfterTouch. While it is true,
         * startAutoScroll returns early.
         */
        private var touchPaused = false
        /**
         * Only the outer adapter's attach, detach and recycle callbacks write this flag.
         */
        var attached = false
        /**
         * Zero means there was no previous frame, so the first tick only records the time and does
         * not scroll.
         */
        private var lastFrameNanos = 0L
        /**
         * Holds the sub-pixel distance left over between frames, so slow speeds still move the
         * row.
         */
        private var remainderPx = 0f

        init {
            binding.showcaseBanner.addView(
                bannerList,
                LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
            )
            val rv = binding.showcasePublications
            rv.layoutManager = layoutManager
            rv.adapter = publicationAdapter
            rv.itemAnimator = null
            rv.setHasFixedSize(true)
            rv.isNestedScrollingEnabled = false
            rv.layoutDirection = View.LAYOUT_DIRECTION_RTL
            // Watches touches without consuming them (it returns false), so dragging and item
            // clicks still work.
            rv.addOnItemTouchListener(object : RecyclerView.SimpleOnItemTouchListener() {
                override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
                    when (e.actionMasked) {
                        MotionEvent.ACTION_DOWN -> {
                            // stopAutoScroll resets touchPaused to false, so the flag must be set
                            // after this call, not before it.
                            stopAutoScroll()
                            touchPaused = true
                        }
                        MotionEvent.ACTION_UP,
                        MotionEvent.ACTION_CANCEL -> {
                            // Removing any pending resume first leaves only one queued, so each
                            // release restarts the full delay instead of stacking.
                            handler.removeCallbacks(resumeAfterTouch)
                            handler.postDelayed(resumeAfterTouch, RESUME_DELAY_MS)
                        }
                    }
                    return false
                }
            })
        }

        /**
         * Called on every onBindViewHolder, including rebinds of the same holder. It resets the
         * banner and publication views, positions the row, then restarts scrolling.
         */
        fun bind(value: CatalogShowcaseSection) {
            section = value
            binding.showcaseSectionTitle.text = value.title
            binding.showcaseSectionDirection.text = "نمایش همه ‹"
            binding.showcaseSectionDirection.setOnClickListener { onSectionClick(value) }

            // Cancels a pending image load so a previous section's image cannot land after the
            // rebind.
            Picasso.get().cancelRequest(binding.showcaseBannerImage)
            binding.showcaseBannerImage.setImageDrawable(null)
            binding.showcaseBannerImage.visibility = View.GONE
            binding.showcaseBannerTitle.visibility = View.GONE
            // Takes at most three banners. If the list is empty, it builds one banner from
            // bannerTitle, bannerImage and bannerUrl, but only when bannerImage is not blank.
            val banners = value.banners.take(3).ifEmpty {
                if (value.bannerImage.isNotBlank()) {
                    listOf(CatalogShowcaseBanner(value.bannerTitle, value.bannerImage, value.bannerUrl))
                } else {
                    emptyList()
                }
            }
            binding.showcaseBanner.visibility = if (banners.isNotEmpty()) View.VISIBLE else View.GONE
            binding.showcaseBanner.setOnClickListener(null)
            binding.showcaseBanner.isClickable = false
            bannerAdapter.submit(banners)
            binding.showcaseEmpty.visibility = if (value.publications.isEmpty()) View.VISIBLE else View.GONE
            binding.showcasePublications.visibility = if (value.publications.isNotEmpty()) View.VISIBLE else View.GONE
            publicationAdapter.setPublications(value.publications, value.speedDpPerSecond > 0)
            if (value.publications.isNotEmpty()) {
                // Start near the middle of the looping list, aligned to its first item.
                val center = 1_073_741_823 - 1_073_741_823 % value.publications.size
                // With 10 publications, 1_073_741_823 % 10 = 3, so the row starts at
                // 1_073_741_820, a multiple of 10. With one publication or a zero speed, it starts
                // at 0 instead.
                layoutManager.scrollToPositionWithOffset(
                    if (value.speedDpPerSecond > 0 && value.publications.size > 1) center else 0,
                    0
                )
            }
            // Clears the carry so a fraction left over from the old section is not applied to the
            // new one.
            remainderPx = 0f
            lastFrameNanos = 0L
            if (autoScrollEnabled) {
                startAutoScroll()
            }
        }

        fun recycleBanner() {
            Picasso.get().cancelRequest(binding.showcaseBannerImage)
            bannerAdapter.submit(emptyList())
        }

        /**
         * Removing the pending frame first ensures at most one frame chain runs per holder.
         */
        fun startAutoScroll() {
            binding.showcasePublications.removeCallbacks(frame)
            if (!attached || !autoScrollEnabled || touchPaused) return
            // Scrolling needs a bound section with a positive speed and at least two publications.
            if ((section?.speedDpPerSecond ?: 0) <= 0 || (section?.publications?.size ?: 0) < 2) return
            // On API 26 and above, scrolling does not start when animators are disabled
            // system-wide.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !ValueAnimator.areAnimatorsEnabled()) return
            // Reset so the first tick after a pause does not count the pause as elapsed time.
            lastFrameNanos = 0L
            binding.showcasePublications.postOnAnimation(frame)
        }

        fun stopAutoScroll() {
            binding.showcasePublications.removeCallbacks(frame)
            handler.removeCallbacks(resumeAfterTouch)
            // Also cancels a pending resume and clears the pause, so the holder restarts from a
            // clean state on its next attach or bind.
            touchPaused = false
            lastFrameNanos = 0L
        }

        /**
         * Posted RESUME_DELAY_MS after a touch is released or cancelled.
         */
        private val resumeAfterTouch = Runnable {
            touchPaused = false
            if (autoScrollEnabled) {
                startAutoScroll()
            }
        }

        /**
         * Reposts itself on each animation frame. When any guard fails, it returns without
         * reposting, which ends the chain.
         */
        private val frame = object : Runnable {
            override fun run() {
                val current = section ?: return
                if (!attached || !autoScrollEnabled || touchPaused || current.speedDpPerSecond <= 0 || current.publications.size < 2) return
                val now = System.nanoTime()
                if (lastFrameNanos != 0L) {
                    // Elapsed time is capped at 0.05 s so a stalled frame does not cause a jump.
                    // For example, a 1 s gap at 60 dp/s and density 2 moves 6 px instead of 120.
                    val seconds = ((now - lastFrameNanos) / 1_000_000_000f).coerceAtMost(0.05f)
                    // Sections marked "ltr" scroll the opposite way.
                    val direction = if (current.direction == "ltr") -1f else 1f
                    // Speed is clamped to 1..120 dp/s, then converted to pixels using the screen
                    // density.
                    remainderPx += current.speedDpPerSecond.coerceIn(1, 120) *
                        binding.root.resources.displayMetrics.density * seconds * direction
                    // toInt truncates toward zero, so negative remainders work for both
                    // directions. For example, at 60 dp/s, density 2 and 16 ms per frame, the
                    // first frame accumulates 1.92 px, scrolls 1 and keeps 0.92. The next reaches
                    // 2.84, scrolls 2 and keeps 0.84.
                    val dx = remainderPx.toInt()
                    if (dx != 0) {
                        binding.showcasePublications.scrollBy(dx, 0)
                        remainderPx -= dx
                    }
                }
                // The time is recorded even when no whole pixel was scrolled.
                lastFrameNanos = now
                binding.showcasePublications.postOnAnimation(this)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SectionHolder {
        val binding = ItemShowcaseSectionBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return SectionHolder(binding)
    }

    override fun onBindViewHolder(holder: SectionHolder, position: Int) {
        holder.bind(getItem(position))
    }

    /**
     * The holder joins the set and is marked attached before starting, because startAutoScroll
     * returns early for detached holders.
     */
    override fun onViewAttachedToWindow(holder: SectionHolder) {
        super.onViewAttachedToWindow(holder)
        attachedHolders += holder
        holder.attached = true
        if (autoScrollEnabled) holder.startAutoScroll()
    }

    override fun onViewDetachedFromWindow(holder: SectionHolder) {
        holder.attached = false
        holder.stopAutoScroll()
        attachedHolders -= holder
        super.onViewDetachedFromWindow(holder)
    }

    /**
     * Besides stopping scrolling, this cancels the banner image load and empties the banner list.
     */
    override fun onViewRecycled(holder: SectionHolder) {
        holder.attached = false
        attachedHolders -= holder
        holder.stopAutoScroll()
        holder.recycleBanner()
        super.onViewRecycled(holder)
    }

    /**
     * Sections match by key. Contents use equals, so any changed field triggers a rebind.
     */
    private class SectionDiff : DiffUtil.ItemCallback<CatalogShowcaseSection>() {
        override fun areItemsTheSame(oldItem: CatalogShowcaseSection, newItem: CatalogShowcaseSection): Boolean =
            oldItem.key == newItem.key

        override fun areContentsTheSame(oldItem: CatalogShowcaseSection, newItem: CatalogShowcaseSection): Boolean =
            oldItem == newItem
    }

    companion object {
        /**
         * Delay in milliseconds between releasing a touch and resuming auto scroll.
         */
        private const val RESUME_DELAY_MS = 1_200L
    }
}
