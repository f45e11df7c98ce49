/*
 * Shows one audio book's chapters and lets the user download, open or delete them, handing the
 * chosen local book id back to the caller as an activity result. onCreate checks the extras,
 * builds the adapter around an AudioChapterStore and subscribes to the app-wide download-state and
 * running-batch flows. loadCatalog then fetches the catalog, matches local books into the store
 * and seeds the adapter. A chapter tap goes through handleChapterAction to openChapter or
 * downloadChapter. A delete either finishes with a result for the caller or removes the book here.
 * Downloads and the summary depend on catalog having loaded first.
 */
package ir.callarex.app.reader

import android.app.Activity
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import ir.callarex.app.Application
import ir.callarex.app.databinding.ActivityAudioChaptersBinding
import ir.callarex.app.security.AudioChapterCatalog
import ir.callarex.app.security.AudioChapterClient
import ir.callarex.app.security.AudioChapterInfo
import ir.callarex.app.security.AudioChapterStore
import ir.callarex.app.utils.applySafeContentInsets
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

class AudioChaptersActivity : AppCompatActivity() {

    private val app get() = application as Application
    private val chapterClient = AudioChapterClient()

    private lateinit var binding: ActivityAudioChaptersBinding
    private lateinit var adapter: AudioChapterAdapter
    private lateinit var chapterStore: AudioChapterStore

    /**
     * Starts as the intent extra and is replaced by the catalog's bookId once loaded, so filters
     * and store lookups that run earlier use the intent value.
     */
    private var bookReference: String = ""
    /**
     * The chapter the caller is showing; deleting it hands control back to the caller instead of
     * deleting here.
     */
    private var currentChapterNumber: Int = 1
    /**
     * Null until loadCatalog succeeds; while null, downloads return silently and the summary reads
     * 0 of 0.
     */
    private var catalog: AudioChapterCatalog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityAudioChaptersBinding.inflate(layoutInflater)
        setContentView(binding.root)
        applySafeContentInsets(
            content = binding.root,
            darkIcons = (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) !=
                Configuration.UI_MODE_NIGHT_YES,
        )

        bookReference = intent.getStringExtra(EXTRA_BOOK_REFERENCE).orEmpty().trim()
        // A missing, zero or negative value becomes 1, e.g. -3 gives 1.
        currentChapterNumber = intent.getIntExtra(EXTRA_CURRENT_CHAPTER, 1).coerceAtLeast(1)
        // The early return leaves adapter and chapterStore uninitialized, which is why onResume
        // checks adapter before using it.
        if (bookReference.isEmpty()) {
            Toast.makeText(this, "شناسه کتاب صوتی برای مدیریت فصل‌ها در دسترس نیست.", Toast.LENGTH_LONG).show()
            finish()
            return
        }

        chapterStore = AudioChapterStore(this)
        adapter = AudioChapterAdapter(
            chapterStore = chapterStore,
            bookReference = bookReference,
            currentChapterNumber = currentChapterNumber,
            onAction = ::handleChapterAction,
            onDelete = ::deleteChapter,
        )
        binding.chapterList.layoutManager = LinearLayoutManager(this)
        binding.chapterList.adapter = adapter
        binding.chapterBackButton.setOnClickListener { finish() }
        binding.downloadAllChaptersButton.setOnClickListener { downloadAllReadyChapters() }

        // Each emission carries every book's states, so it is filtered to this reference. The
        // summary is recomputed even when no key matched.
        app.audioDownloads.states.onEach { states ->
            states.filterKeys { it.reference == bookReference }.forEach { (key, state) ->
                adapter.updateState(key.chapter, state)
            }
            updateSummary()
        }.launchIn(lifecycleScope)
        // Keeps "download all" disabled while a batch for this reference is running, using
        // bookReference as it stands at each emission.
        app.audioDownloads.runningBatches.onEach { batches ->
            binding.downloadAllChaptersButton.isEnabled = bookReference !in batches
        }.launchIn(lifecycleScope)
        loadCatalog()
    }

    private fun loadCatalog() {
        binding.chapterScreenProgress.visibility = View.VISIBLE
        binding.chapterScreenProgress.isIndeterminate = true
        lifecycleScope.launch {
            try {
                val item = chapterClient.get(bookReference)
                catalog = item
                // A blank bookId keeps the reference from the intent.
                bookReference = item.bookId.ifBlank { bookReference }
                val localBooks = withContext(Dispatchers.IO) {
                    app.bookRepository.allBooksOnce()
                }
                // Only books that already have a local id can be matched to chapters.
                chapterStore.reconcileLocalBooks(
                    localBooks.mapNotNull { book -> book.id?.let { it to book.identifier } }.toMap()
                )
                adapter.setBookReference(bookReference)
                binding.chapterScreenTitle.text = item.title.ifBlank { "فصل‌های کتاب صوتی" }
                adapter.submit(item.chapters)
                // Replays the current state snapshot so rows submitted just above show downloads
                // already running or finished, without waiting for the next emission.
                app.audioDownloads.states.value.filterKeys { it.reference == bookReference }.forEach { (key, state) ->
                    adapter.updateState(key.chapter, state)
                }
                val running = app.audioDownloads.runningBatches.value
                binding.downloadAllChaptersButton.isEnabled = bookReference !in running
                updateSummary()
            } catch (t: CancellationException) {
                throw t
            } catch (t: Exception) {
                Toast.makeText(
                    this@AudioChaptersActivity,
                    t.message ?: "دریافت فهرست فصل‌ها ناموفق بود.",
                    Toast.LENGTH_LONG,
                ).show()
            } finally {
                // Runs on success, failure and cancellation alike.
                binding.chapterScreenProgress.visibility = View.GONE
            }
        }
    }

    /**
     * A local copy takes priority. A chapter with no local copy that is not ready does nothing
     * when tapped.
     */
    private fun handleChapterAction(chapter: AudioChapterInfo) {
        val localId = chapterStore.localBookIdFor(bookReference, chapter.number)
        when {
            localId != null -> openChapter(localId)
            chapter.ready -> downloadChapter(chapter, openAfterDownload = true)
        }
    }

    private fun downloadChapter(chapter: AudioChapterInfo, openAfterDownload: Boolean) {
        // Returns silently while the catalog is still loading or failed to load.
        val item = catalog ?: return
        lifecycleScope.launch {
            try {
                val targetBookId = item.bookId.ifBlank { bookReference }
                val localId = app.audioDownloads.download(
                    targetBookId,
                    chapter.number,
                    item.coverUrl,
                )
                adapter.refreshChapter(chapter.number)
                updateSummary()
                // Opens only if the screen is still resumed, so a download that finishes after the
                // user has moved away does not finish the activity behind their back.
                if (openAfterDownload && lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                    openChapter(localId)
                }
            } catch (t: CancellationException) {
                throw t
            } catch (t: Exception) {
                Toast.makeText(
                    this@AudioChaptersActivity,
                    t.message ?: "دانلود ناموفق بود.",
                    Toast.LENGTH_LONG,
                ).show()
            }
        }
    }

    /**
     * Hands the whole catalog to the app-level download manager instead of launching in
     * lifecycleScope, so the batch is not tied to this screen's lifetime.
     */
    private fun downloadAllReadyChapters() {
        val item = catalog ?: return
        app.audioDownloads.downloadAll(item)
        Toast.makeText(
            this,
            "دانلود همهٔ فصل‌های آماده در صف قرار گرفت؛ می‌توانید از این صفحه خارج شوید.",
            Toast.LENGTH_LONG,
        ).show()
    }

    /**
     * Rows and summary are refreshed on return because local copies may have changed elsewhere.
     * This is skipped when onCreate exited early.
     */
    override fun onResume() {
        super.onResume()
        if (::adapter.isInitialized) {
            adapter.notifyDataSetChanged()
            updateSummary()
        }
    }

    private fun deleteChapter(chapter: AudioChapterInfo, localId: Long) {
        // Closing is required if the chapter is the caller's current one or the book the active
        // audio session is playing.
        val readerAudioMustBeClosed = chapter.number == currentChapterNumber ||
            app.readerRepository.audioSession.value?.bookId == localId
        if (readerAudioMustBeClosed) {
            // Picks the first other chapter in catalog order that has a local copy. For example,
            // deleting chapter 2 with local copies of 1 and 3 selects chapter 1; if none is found,
            // 0L is sent.
            val replacementId = catalog?.chapters
                ?.asSequence()
                ?.filter { it.number != chapter.number }
                ?.mapNotNull { candidate ->
                    chapterStore.localBookIdFor(bookReference, candidate.number)
                }
                ?.firstOrNull()
            // The result carries both the replacement id and the id to delete; no deletion happens
            // in this activity on this path.
            setResult(
                Activity.RESULT_OK,
                Intent()
                    .putExtra(EXTRA_SELECTED_LOCAL_BOOK_ID, replacementId ?: 0L)
                    .putExtra(EXTRA_DELETE_LOCAL_BOOK_ID, localId),
            )
            finish()
            return
        }
        lifecycleScope.launch {
            val localBook = withContext(Dispatchers.IO) {
                app.bookRepository.get(localId)
            }
            // If the book record is already gone, only the stale store mapping is removed.
            if (localBook == null) {
                chapterStore.unregister(localId)
                adapter.refreshChapter(chapter.number)
                updateSummary()
                return@launch
            }
            // The store mapping is removed only after a successful delete, so a failure leaves the
            // chapter still marked as local.
            runCatching { app.bookshelf.deleteBook(localBook) }
                .onSuccess {
                    chapterStore.unregister(localId)
                    adapter.refreshChapter(chapter.number)
                    updateSummary()
                    Toast.makeText(
                        this@AudioChaptersActivity,
                        "فصل ${chapter.number} فقط از این دستگاه حذف شد.",
                        Toast.LENGTH_SHORT,
                    ).show()
                }
                .onFailure {
                    Toast.makeText(
                        this@AudioChaptersActivity,
                        "حذف فصل از دستگاه ناموفق بود.",
                        Toast.LENGTH_SHORT,
                    ).show()
                }
        }
    }

    private fun openChapter(localId: Long) {
        setResult(Activity.RESULT_OK, Intent().putExtra(EXTRA_SELECTED_LOCAL_BOOK_ID, localId))
        finish()
    }

    /**
     * The total comes from chapterCount while local is counted over the chapters list. For
     * example, 3 local chapters with chapterCount 10 reads 3 of 10.
     */
    private fun updateSummary() {
        val total = catalog?.chapterCount ?: 0
        val local = catalog?.chapters?.count { chapterStore.localBookIdFor(bookReference, it.number) != null } ?: 0
        binding.chapterDownloadSummary.text = "$local از $total فصل روی این دستگاه"
    }

    /**
     * Intent extra keys shared with the caller for input and result.
     */
    companion object {
        const val EXTRA_BOOK_REFERENCE = "audio_book_reference"
        const val EXTRA_CURRENT_CHAPTER = "audio_current_chapter"
        const val EXTRA_SELECTED_LOCAL_BOOK_ID = "audio_selected_local_book_id"
        const val EXTRA_DELETE_LOCAL_BOOK_ID = "audio_delete_local_book_id"
    }
}
