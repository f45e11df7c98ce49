/*
 * Shows the reader's highlights as a scrolling list and lets the user delete one or jump to it.
 * The publication and the ReaderViewModel come from the activity in onCreate, so both lateinit
 * fields are set before onViewCreated builds the adapter that needs them. The adapter's list is
 * fed from the view model's highlights flow. Delete taps go back to the view model by highlight
 * id, and selections leave the fragment as a fragment result.
 */
package ir.callarex.app.outline

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.setFragmentResult
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import ir.callarex.app.data.model.Highlight
import ir.callarex.app.databinding.FragmentListviewBinding
import ir.callarex.app.reader.ReaderViewModel
import ir.callarex.app.utils.viewLifecycle
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import org.readium.r2.shared.publication.Publication

class HighlightsFragment : Fragment() {

    lateinit var publication: Publication
    lateinit var viewModel: ReaderViewModel

    private lateinit var highlightAdapter: HighlightAdapter
    private var binding: FragmentListviewBinding by viewLifecycle()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Scoping the provider to the activity gives this fragment the same ReaderViewModel
        // instance the activity and its other screens use, so the list and deletions track the
        // open book.
        val vm = ViewModelProvider(requireActivity())[ReaderViewModel::class.java]
        publication = vm.publication
        viewModel = vm
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        binding = FragmentListviewBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        highlightAdapter = HighlightAdapter(
            publication,
            { highlight -> viewModel.deleteHighlight(highlight.id) },
            { highlight -> onHighlightSelected(highlight) }
        )
        binding.listView.apply {
            layoutManager = LinearLayoutManager(requireContext())
            adapter = highlightAdapter
        }

        // Collection runs in the view lifecycle's scope, so it stops when the view is destroyed
        // even if the fragment lives on. Each emission replaces the whole list, and ListAdapter
        // diffs it against the previous one.
        viewModel.highlights
            .onEach { highlightAdapter.submitList(it) }
            .launchIn(viewLifecycleOwner.lifecycleScope)
    }

    /**
     * Only the highlight's locator is sent. Whatever listens on REQUEST_KEY decides how to
     * navigate there.
     */
    private fun onHighlightSelected(highlight: Highlight) {
        setFragmentResult(
            OutlineContract.REQUEST_KEY,
            OutlineContract.createResult(highlight.locator)
        )
    }
}
