/*
 * Hosts the outline as tabbed pages in a ViewPager2 and passes each chosen position on to its own
 * parent. The pages list pairs a tab title with a page constructor. The pager adapter and
 * TabLayoutMediator both index into it, so one position gives both a tab's label and its page.
 * Results that the pages post to this fragment's child manager are re-posted unchanged under the
 * same key. A reviews button opens the community screen through communityLauncher, which is
 * disposed with the view.
 */
package ir.callarex.app.outline

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.setFragmentResult
import androidx.viewpager2.adapter.FragmentStateAdapter
import com.google.android.material.tabs.TabLayoutMediator
import ir.callarex.app.R
import ir.callarex.app.databinding.FragmentOutlineBinding
import ir.callarex.app.reader.ReaderCommunityLauncher
import ir.callarex.app.reader.ReaderViewModel
import ir.callarex.app.utils.viewLifecycle

/** The book's outline over the reader: contents, bookmarks, highlights and the user's excerpts. */
class OutlineFragment : Fragment() {

    private var binding: FragmentOutlineBinding by viewLifecycle()
    private val model: ReaderViewModel by activityViewModels()
    /**
     * Built with the fragment itself. It is used from the view's click listener and disposed in
     * onDestroyView.
     */
    private val communityLauncher = ReaderCommunityLauncher(this)

    /**
     * Order matters: entry i supplies both tab i's title and page i. The constructor references
     * build a new page on every call.
     */
    private val pages = listOf(
        R.string.contents_tab_label to ::NavigationFragment,
        R.string.bookmarks_tab_label to ::BookmarksFragment,
        R.string.highlights_tab_label to ::HighlightsFragment,
        R.string.my_excerpts_tab_label to ::MyExcerptsFragment,
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The pages answer to this fragment; their pick goes on to the reader.
        childFragmentManager.setFragmentResultListener(OutlineContract.REQUEST_KEY, this) { requestKey, result ->
            setFragmentResult(requestKey, result)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = FragmentOutlineBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // FragmentStateAdapter(this) places the pages in this fragment's childFragmentManager,
        // which is why the listener registered in onCreate hears their results.
        binding.outlinePager.adapter = object : FragmentStateAdapter(this) {
            override fun getItemCount() = pages.size
            override fun createFragment(position: Int): Fragment = pages[position].second()
        }
        // attach() links tabs and pager, so selecting either one moves the other.
        TabLayoutMediator(binding.outlineTabLayout, binding.outlinePager) { tab, position ->
            tab.setText(pages[position].first)
        }.attach()
        // Readers' reviews of the book open in its community screen.
        binding.outlineReviews.setOnClickListener {
            // The callback disables the button and swaps its label while loading is true, and
            // restores both when it is false.
            communityLauncher.open(model.publication) { loading ->
                binding.outlineReviews.isEnabled = !loading
                binding.outlineReviews.setText(if (loading) R.string.reader_reviews_loading else R.string.reader_reviews_action)
            }
        }
    }

    override fun onDestroyView() {
        // Disposed together with the view, whose click listener is the only caller of the
        // launcher.
        communityLauncher.dispose()
        super.onDestroyView()
    }
}
