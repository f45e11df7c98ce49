/*
 * Shows the book's table of contents as one flat, scrolling list and reports the tapped entry as a
 * reading position. onViewCreated flattens the nested links depth-first into (link, depth) pairs.
 * An inline RecyclerView adapter renders each pair, indented by its depth. A tap turns the link
 * into a locator and posts it with setFragmentResult under OutlineContract's request key, for
 * whichever fragment listens on this fragment's manager.
 */
package ir.callarex.app.outline

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.setFragmentResult
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import ir.callarex.app.R
import ir.callarex.app.databinding.FragmentListviewBinding
import ir.callarex.app.reader.ReaderViewModel
import ir.callarex.app.utils.viewLifecycle
import org.readium.r2.shared.publication.Link

/** The table of contents, nested entries indented; a tap opens the entry in the reader. */
class NavigationFragment : Fragment() {

    private val model: ReaderViewModel by activityViewModels()
    /**
     * Assigned in onCreateView, so it must not be read before that callback has run.
     */
    private var binding: FragmentListviewBinding by viewLifecycle()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = FragmentListviewBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val publication = model.publication
        // Pre-order walk: each link comes just before its children, and each level adds one to the
        // depth. Example: [A(children B, C), D] becomes (A,0), (B,1), (C,1), (D,0).
        fun flatten(links: List<Link>, depth: Int): List<Pair<Link, Int>> =
            links.flatMap { listOf(it to depth) + flatten(it.children, depth + 1) }
        // The reading order is used only when the table of contents is empty, and it also starts
        // at depth 0. If both are empty, the list has no rows.
        val entries = flatten(publication.tableOfContents.ifEmpty { publication.readingOrder }, 0)
        binding.listView.layoutManager = LinearLayoutManager(requireContext())
        binding.listView.adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            override fun getItemCount() = entries.size

            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = object : RecyclerView.ViewHolder(
                LayoutInflater.from(parent.context).inflate(R.layout.item_recycle_navigation, parent, false)
            ) {}

            override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
                val (link, depth) = entries[position]
                holder.itemView.findViewById<TextView>(R.id.navigation_textView).apply {
                    // Links without a title show their href instead.
                    text = link.title ?: link.href.toString()
                    // Only the start edge changes, by 48 raw pixels per level, so right-to-left
                    // layouts indent from the right. Example: depth 2 gives 96 pixels, and depth 0
                    // gives none.
                    setPaddingRelative(depth * 48, paddingTop, paddingEnd, paddingBottom)
                }
                holder.itemView.setOnClickListener {
                    // If the publication cannot make a locator from the link, the tap does nothing
                    // and no result is sent.
                    val locator = publication.locatorFromLink(link) ?: return@setOnClickListener
                    // The result goes to the fragment manager that holds this page. When the page
                    // sits inside OutlineFragment's pager, that is the outline's child manager.
                    setFragmentResult(OutlineContract.REQUEST_KEY, OutlineContract.createResult(locator))
                }
            }
        }
    }
}
