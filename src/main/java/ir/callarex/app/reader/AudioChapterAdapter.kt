/*
 * Renders a book's audio chapters as rows, each with a title, a meta line, an action button, a
 * delete button and a progress bar. The chapter list comes in through submit. Whether a chapter is
 * on the device is looked up from chapterStore on every bind, using the current bookReference.
 * Download states are held per chapter number and take priority over each chapter's own status.
 * updateState and refreshChapter rebind only the matching row, while submit and setBookReference
 * rebind every row.
 */
package ir.callarex.app.reader

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import ir.callarex.app.databinding.ItemAudioChapterBinding
import ir.callarex.app.security.AudioChapterInfo
import ir.callarex.app.security.AudioChapterStore
import ir.callarex.app.security.SecureDownloadState
import java.util.Locale

/**
 * currentChapterNumber is fixed for the adapter's lifetime. onDelete receives the local book id
 * that chapterStore returned for that row.
 */
internal class AudioChapterAdapter(
    private val chapterStore: AudioChapterStore,
    private var bookReference: String,
    private val currentChapterNumber: Int,
    private val onAction: (AudioChapterInfo) -> Unit,
    private val onDelete: (AudioChapterInfo, Long) -> Unit
) : RecyclerView.Adapter<AudioChapterAdapter.Holder>() {
    /**
     * Replaced wholesale by submit with no diffing, so adapter positions always index this list.
     */
    private var chapters: List<AudioChapterInfo> = emptyList()
    /**
     * Keyed by chapter number rather than position, so entries survive a new submit. An entry
     * stays until refreshChapter removes it. A state for a number not in chapters is stored, but
     * no row is notified.
     */
    private val states = mutableMapOf<Int, SecureDownloadState>()

    /**
     * Blank or unchanged values are ignored. For example, "  abc " while the reference is "abc"
     * trims to an equal value and causes no refresh. A real change rebinds all rows because local
     * book ids depend on the reference.
     */
    fun setBookReference(value: String) {
        val normalized = value.trim()
        if (normalized.isNotEmpty() && normalized != bookReference) {
            bookReference = normalized
            notifyDataSetChanged()
        }
    }

    fun submit(chapters: List<AudioChapterInfo>) {
        this.chapters = chapters
        notifyDataSetChanged()
    }

    /**
     * Only the first row with this number is notified if numbers repeat.
     */
    fun updateState(chapterNumber: Int, state: SecureDownloadState) {
        states[chapterNumber] = state
        val index = chapters.indexOfFirst { it.number == chapterNumber }
        if (index >= 0) notifyItemChanged(index)
    }

    /**
     * Dropping the state makes the row fall back to the chapter's status and the store lookup.
     */
    fun refreshChapter(chapterNumber: Int) {
        states.remove(chapterNumber)
        val index = chapters.indexOfFirst { it.number == chapterNumber }
        if (index >= 0) notifyItemChanged(index)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val binding = ItemAudioChapterBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return Holder(binding)
    }

    override fun getItemCount(): Int = chapters.size

    override fun onBindViewHolder(holder: Holder, position: Int) {
        holder.bind(chapters[position])
    }

    inner class Holder(
        private val binding: ItemAudioChapterBinding
    ) : RecyclerView.ViewHolder(binding.root) {
        fun bind(chapter: AudioChapterInfo) {
            // Null means the chapter is not stored locally, which hides the delete button.
            val localBookId = chapterStore.localBookIdFor(bookReference, chapter.number)
            val state = states[chapter.number]
            val current = chapter.number == currentChapterNumber
            val downloaded = localBookId != null

            binding.chapterRowTitle.text = chapter.title
            binding.chapterRowMeta.text = buildMeta(chapter, state, downloaded, current)
            // Holders are recycled, so the progress bar is reset here and only the in-progress
            // states below show it again.
            binding.chapterRowProgress.isVisible = false
            binding.chapterRowProgress.isIndeterminate = false
            binding.deleteChapterButton.isVisible = downloaded
            binding.deleteChapterButton.contentDescription = if (current) {
                "توقف پخش و حذف فصل جاری"
            } else {
                "حذف فصل از دستگاه"
            }
            // A null id makes the click do nothing, although the button is already hidden in that
            // case.
            binding.deleteChapterButton.setOnClickListener {
                localBookId?.let { id -> onDelete(chapter, id) }
            }

            // A tracked state wins over the current, downloaded and ready checks. A Failed row
            // allows a retry only when the chapter is ready.
            when (state) {
                is SecureDownloadState.Preparing -> {
                    val percent = state.percent
                    // A null percent shows the preparing label with an indeterminate bar.
                    // Otherwise the number is shown and used as the bar's progress.
                    binding.chapterActionButton.text = percent?.let { "$it٪" } ?: "آماده‌سازی"
                    binding.chapterActionButton.isEnabled = false
                    binding.chapterRowProgress.isVisible = true
                    binding.chapterRowProgress.isIndeterminate = percent == null
                    percent?.let { binding.chapterRowProgress.progress = it }
                }
                is SecureDownloadState.Downloading -> {
                    binding.chapterActionButton.text = "${state.percent}%"
                    binding.chapterActionButton.isEnabled = false
                    binding.chapterRowProgress.isVisible = true
                    binding.chapterRowProgress.isIndeterminate = false
                    binding.chapterRowProgress.progress = state.percent
                }
                SecureDownloadState.RequestingLicense,
                SecureDownloadState.Verifying,
                SecureDownloadState.AddingToLibrary -> {
                    binding.chapterActionButton.text = "در حال دریافت"
                    binding.chapterActionButton.isEnabled = false
                    binding.chapterRowProgress.isVisible = true
                    binding.chapterRowProgress.isIndeterminate = true
                }
                is SecureDownloadState.Failed -> {
                    binding.chapterActionButton.text = "تلاش دوباره"
                    binding.chapterActionButton.isEnabled = chapter.ready
                }
                else -> when {
                    current -> {
                        binding.chapterActionButton.text = "در حال پخش"
                        binding.chapterActionButton.isEnabled = false
                    }
                    downloaded -> {
                        binding.chapterActionButton.text = "پخش"
                        binding.chapterActionButton.isEnabled = true
                    }
                    chapter.ready -> {
                        binding.chapterActionButton.text = "دانلود"
                        binding.chapterActionButton.isEnabled = true
                    }
                    chapter.status == "failed" -> {
                        binding.chapterActionButton.text = "آماده نیست"
                        binding.chapterActionButton.isEnabled = false
                    }
                    chapter.status in setOf("queued", "processing") -> {
                        binding.chapterActionButton.text = "در حال آماده‌سازی"
                        binding.chapterActionButton.isEnabled = false
                    }
                    else -> {
                        binding.chapterActionButton.text = "بارگذاری نشده"
                        binding.chapterActionButton.isEnabled = false
                    }
                }
            }
            // Attached on every bind, but disabled buttons do not deliver clicks, so only enabled
            // labels reach onAction.
            binding.chapterActionButton.setOnClickListener { onAction(chapter) }
        }

        private fun buildMeta(
            chapter: AudioChapterInfo,
            state: SecureDownloadState?,
            downloaded: Boolean,
            current: Boolean
        ): String {
            val metaParts = mutableListOf<String>()
            // Integer division gives whole minutes, floored to at least 1. For example, 30_000 ms
            // gives 0, which becomes 1, and 150_000 ms gives 2.
            chapter.durationMs?.takeIf { it > 0 }?.let { metaParts += "${(it / 60_000).coerceAtLeast(1)} دقیقه" }
            chapter.sourceFileSize?.takeIf { it > 0 }?.let {
                // Binary megabytes. For example, 5_242_880 bytes gives 5.0, and Locale.US keeps a
                // dot as the decimal separator.
                val megabytes = it / 1_048_576.0
                metaParts += String.format(Locale.US, "%.1f مگابایت", megabytes)
            }
            // This order differs from bind: current is checked before Failed here. Verifying and
            // AddingToLibrary have no text of their own and fall through to the later checks.
            val status = when {
                state is SecureDownloadState.Preparing -> state.message
                state is SecureDownloadState.Downloading -> "در حال دانلود: ${state.percent}٪"
                state is SecureDownloadState.RequestingLicense -> "در حال بررسی مجوز و آماده‌سازی…"
                current -> "در حال پخش"
                state is SecureDownloadState.Failed -> state.message
                downloaded -> "روی این دستگاه"
                chapter.ready -> "آماده دانلود"
                chapter.status == "processing" -> "در حال پردازش"
                chapter.status == "queued" -> "در صف پردازش"
                chapter.status == "failed" -> "خطای آماده‌سازی"
                else -> "هنوز بارگذاری نشده"
            }
            metaParts += status
            // The status is always appended, so the result is never empty. Size and duration
            // appear only when they are positive.
            return metaParts.joinToString(" • ")
        }
    }
}
