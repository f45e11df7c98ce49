/*
 * Lists this book's excerpts saved by the signed-in user, fetched through ReaderExcerptClient with
 * the book reference, the title and the phone number kept in the "user_session" preferences.
 * Opening an excerpt parses its stored locator JSON and sends it as the outline's fragment result.
 * Editing and deleting first ask in a dialog, then call the client. Each reply shows its message
 * as a toast and triggers a full reload, so the list always comes back from the server rather than
 * being changed locally.
 */
package ir.callarex.app.outline

import android.app.AlertDialog
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.Toast
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.setFragmentResult
import androidx.recyclerview.widget.LinearLayoutManager
import ir.callarex.app.R
import ir.callarex.app.databinding.FragmentMyExcerptsBinding
import ir.callarex.app.reader.ReaderExcerptClient
import ir.callarex.app.reader.ReaderViewModel
import ir.callarex.app.utils.viewLifecycle
import org.json.JSONObject
import org.readium.r2.shared.publication.Locator

/** The excerpts the signed-in user saved from this book on the server: open, edit or delete them. */
class MyExcerptsFragment : Fragment() {

    private val model: ReaderViewModel by activityViewModels()
    private var binding: FragmentMyExcerptsBinding by viewLifecycle()
    /**
     * Created in onViewCreated before the first load, whose callback fills it.
     */
    private lateinit var adapter: MyExcerptAdapter

    // The same book reference and identity the reader sends when it saves an excerpt.
    private val bookReference get() = model.publication.metadata.identifier?.trim()?.takeIf { it.isNotBlank() } ?: model.bookId.toString()
    /**
     * Trimmed, and empty when the publication has no title.
     */
    private val bookTitle get() = model.publication.metadata.title.orEmpty().trim()
    /**
     * Read again on each access, so a sign-in made meanwhile is picked up by the next load or
     * retry. It is blank when no phone was stored.
     */
    private val phone get() = requireContext().getSharedPreferences("user_session", Context.MODE_PRIVATE)
        .getString("phone", null).orEmpty().trim()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = FragmentMyExcerptsBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        adapter = MyExcerptAdapter(::open, ::edit, ::delete)
        binding.myExcerptsList.layoutManager = LinearLayoutManager(requireContext())
        binding.myExcerptsList.adapter = adapter
        // Retry just reruns load; the button is shown only after a failed load.
        binding.myExcerptsRetry.setOnClickListener { load() }
        load()
    }

    override fun onDestroyView() {
        // Hands the client this context to cancel when the view goes. Replies that still arrive
        // are dropped by the view == null checks.
        ReaderExcerptClient.cancel(requireContext())
        super.onDestroyView()
    }

    private fun showMessage(message: String?) {
        // Hiding the spinner here ends loading on every outcome, whether an error, an empty list
        // or content.
        binding.myExcerptsProgress.isVisible = false
        binding.myExcerptsMessage.isVisible = message != null
        binding.myExcerptsMessage.text = message
    }

    private fun load() {
        // Without a phone no request is made; the login message shows and the spinner is never
        // turned on.
        if (phone.isBlank()) return showMessage(getString(R.string.reader_excerpt_login_required))
        binding.myExcerptsProgress.isVisible = true
        ReaderExcerptClient.loadMine(requireContext(), bookReference, bookTitle, phone) { result ->
            if (view == null) return@loadMine
            val excerpts = result.value.orEmpty()
            adapter.submitList(excerpts)
            // A failure shows the client's message; success with no excerpts shows the empty text;
            // success with excerpts passes null, which hides the message.
            showMessage(if (!result.success) result.message else getString(R.string.reader_excerpt_empty).takeIf { excerpts.isEmpty() })
            binding.myExcerptsRetry.isVisible = !result.success
        }
    }

    private fun open(excerpt: ReaderExcerptClient.ReaderExcerpt) {
        // Any parse exception, or a null locator, ends in the toast, and nothing is opened.
        val locator = runCatching { Locator.fromJSON(JSONObject(excerpt.locatorJson)) }.getOrNull()
            ?: return Toast.makeText(requireContext(), R.string.reader_excerpt_location_missing, Toast.LENGTH_SHORT).show()
        setFragmentResult(OutlineContract.REQUEST_KEY, OutlineContract.createResult(locator))
    }

    private fun edit(excerpt: ReaderExcerptClient.ReaderExcerpt) {
        // The edit field starts with the excerpt's current text.
        val input = EditText(requireContext()).apply { setText(excerpt.text) }
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.reader_excerpt_edit_title)
            .setView(input)
            .setNegativeButton(android.R.string.cancel, null)
            .setPositiveButton(R.string.reader_excerpt_save) { _, _ ->
                ReaderExcerptClient.updateMine(
                    requireContext(), bookReference, bookTitle, phone, excerpt.id, input.text.toString().trim(), excerpt.chapterTitle
                ) { onChanged(it.message) }
            }
            .show()
    }

    private fun delete(excerpt: ReaderExcerptClient.ReaderExcerpt) {
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.reader_excerpt_delete_title)
            .setMessage(R.string.reader_excerpt_delete_message)
            .setNegativeButton(android.R.string.cancel, null)
            .setPositiveButton(R.string.reader_excerpt_delete) { _, _ ->
                ReaderExcerptClient.deleteMine(requireContext(), bookReference, bookTitle, phone, excerpt.id) { onChanged(it.message) }
            }
            .show()
    }

    private fun onChanged(message: String) {
        // A reply after the view is gone is dropped; otherwise the client's message is shown and
        // the list reloads.
        if (view == null) return
        Toast.makeText(requireContext(), message, Toast.LENGTH_SHORT).show()
        load()
    }
}
