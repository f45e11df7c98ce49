package ir.callarex.app.bookshelf

import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.snackbar.Snackbar
import com.squareup.picasso.Picasso
import ir.callarex.app.R
import ir.callarex.app.data.model.Book
import ir.callarex.app.databinding.FragmentBookshelfBinding
import ir.callarex.app.reader.ReaderActivityContract
import ir.callarex.app.utils.viewLifecycle
import java.io.File
import kotlinx.coroutines.launch
import org.readium.r2.shared.util.AbsoluteUrl

/**
 * The bookshelf tab: local books and purchased-not-downloaded placeholders, the last opened book,
 * the purchase sync line and adding a book. The view model is the activity's, shared with Home.
 */
class BookshelfFragment : Fragment() {

    private val bookshelfViewModel: BookshelfViewModel by activityViewModels()
    private var binding: FragmentBookshelfBinding by viewLifecycle()
    private lateinit var readingHistory: BookshelfReadingHistory
    private lateinit var bookshelfAdapter: BookshelfAdapter

    // A copy of the picked file goes into the app's storage.
    private val appStoragePicker = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri?.let(bookshelfViewModel::importPublicationFromStorage)
    }

    // The book stays in shared storage, so the read grant must outlive this session.
    private val sharedStoragePicker = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri == null) return@registerForActivityResult
        requireContext().contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
        bookshelfViewModel.addPublicationFromStorage(uri)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = FragmentBookshelfBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        readingHistory = BookshelfReadingHistory(requireContext())
        bookshelfAdapter = BookshelfAdapter(onBookClick = ::openBook, onBookLongClick = ::confirmDelete)
        binding.bookshelfBookList.layoutManager = LinearLayoutManager(requireContext())
        binding.bookshelfBookList.adapter = bookshelfAdapter
        binding.bookshelfAddBookFab.setOnClickListener { chooseSource() }
        binding.bookshelfRefreshPurchases.setOnClickListener { bookshelfViewModel.refreshOwnedLibrary() }
        binding.bookshelfExploreButton.setOnClickListener { findNavController().navigate(R.id.tab_search) }
        binding.bookshelfContinueButton.setOnClickListener { (binding.bookshelfContinueCard.tag as? Book)?.let(::openBook) }
        binding.bookshelfContinueCard.setOnClickListener { (binding.bookshelfContinueCard.tag as? Book)?.let(::openBook) }
        bookshelfViewModel.channel.receive(viewLifecycleOwner) { handleEvent(it) }
        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                launch { bookshelfViewModel.books.collect(::render) }
                bookshelfViewModel.syncStatus.collect { status ->
                    binding.bookshelfSyncStatus.text = status
                    binding.bookshelfSyncStatus.isVisible = status.isNotBlank()
                }
            }
        }
    }

    private fun render(books: List<Book>) {
        bookshelfAdapter.submitList(books)
        binding.bookshelfCountText.text = resources.getQuantityString(R.plurals.bookshelf_book_count, books.size, books.size)
        binding.bookshelfEmptyState.isVisible = books.isEmpty()
        binding.bookshelfAllBooksTitle.isVisible = books.isNotEmpty()
        // The card is for the last opened book only, and only while it is still on the shelf.
        val lastId = readingHistory.lastOpenedBookId()
        val book = books.firstOrNull { it.id == lastId && (it.id ?: 0L) > 0L }
        binding.bookshelfContinueCard.isVisible = book != null
        binding.bookshelfContinueCard.tag = book
        if (book == null) return
        val state = BookReadingState.from(book)
        binding.bookshelfContinueTitle.text = book.title?.takeIf { it.isNotBlank() } ?: getString(R.string.publication_untitled)
        binding.bookshelfContinueAuthor.text = book.author?.takeIf { it.isNotBlank() } ?: getString(R.string.bookshelf_unknown_author)
        binding.bookshelfContinueProgress.progress = state.percent
        binding.bookshelfContinueProgressText.text = getString(R.string.bookshelf_progress_value, state.percent)
        binding.bookshelfLastOpenedText.text = readingHistory.lastOpenedAt()?.let {
            getString(R.string.bookshelf_last_opened_value, DateUtils.getRelativeTimeSpanString(it))
        }
        binding.bookshelfContinueButton.text = getString(
            when {
                state.isFinished -> R.string.bookshelf_read_again
                state.hasStarted -> R.string.bookshelf_continue_short
                else -> R.string.bookshelf_start_reading
            }
        )
        val cover = if (book.cover.startsWith("https://")) Picasso.get().load(book.cover) else Picasso.get().load(File(book.cover))
        cover.placeholder(R.drawable.cover).error(R.drawable.cover).fit().centerCrop().into(binding.bookshelfContinueCover)
    }

    private fun openBook(book: Book) {
        // A placeholder is downloaded first and reports on the status line; only a local book
        // shows the spinner, which the view model's event hides.
        if ((book.id ?: 0L) > 0L) {
            readingHistory.markOpened(book.id!!)
            binding.bookshelfProgressBar.isVisible = true
        }
        bookshelfViewModel.openOwnedOrLocal(book)
    }

    private fun confirmDelete(book: Book) {
        // Placeholders have nothing on the device to delete.
        if ((book.id ?: 0L) <= 0L) return
        MaterialAlertDialogBuilder(requireContext())
            .setTitle(R.string.confirm_delete_book_title)
            .setMessage(R.string.confirm_delete_book_text)
            .setNegativeButton(R.string.cancel, null)
            .setPositiveButton(R.string.delete) { _, _ -> bookshelfViewModel.deletePublication(book) }
            .show()
    }

    /** The items of documentSelectorArray: copy from the device, refer to shared storage, or a web URL. */
    private fun chooseSource() {
        MaterialAlertDialogBuilder(requireContext())
            .setTitle(R.string.add_book)
            .setItems(R.array.documentSelectorArray) { _, which ->
                when (which) {
                    0 -> appStoragePicker.launch("*/*")
                    1 -> sharedStoragePicker.launch(arrayOf("*/*"))
                    else -> askForUrl()
                }
            }
            .show()
    }

    private fun askForUrl() {
        val input = EditText(requireContext()).apply {
            hint = getString(R.string.enter_url)
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI
            textDirection = View.TEXT_DIRECTION_LTR
        }
        MaterialAlertDialogBuilder(requireContext())
            .setTitle(R.string.enter_url)
            .setView(input)
            .setNegativeButton(R.string.cancel, null)
            .setPositiveButton(R.string.add_book) { _, _ ->
                val url = AbsoluteUrl(input.text.toString().trim())?.takeIf { it.isHttp }
                if (url == null) Snackbar.make(binding.root, R.string.invalid_url, Snackbar.LENGTH_LONG).show()
                else bookshelfViewModel.addPublicationFromWeb(url)
            }
            .show()
    }

    private fun handleEvent(event: BookshelfViewModel.Event) {
        binding.bookshelfProgressBar.isVisible = false
        when (event) {
            is BookshelfViewModel.Event.OpenPublicationError -> event.error.toUserError().show(requireActivity())
            is BookshelfViewModel.Event.Message -> Toast.makeText(requireContext(), event.text, Toast.LENGTH_LONG).show()
            is BookshelfViewModel.Event.LaunchReader ->
                startActivity(ReaderActivityContract().createIntent(requireContext(), event.arguments))
        }
    }
}
