/*
 * Deletes the audio chapter being played and leaves the reader, either for a fallback chapter or
 * for the bookshelf tab of MainActivity. Steps run in a fixed order: pause playback, close the
 * book, delete it on the IO dispatcher, unregister it from the chapter store, open the next
 * screen, then finish the activity. Any exception resets isLeavingReader, is logged, and shows a
 * long toast.
 */
package ir.callarex.app.reader

import android.content.Intent
import android.widget.Toast
import ir.callarex.app.Application
import ir.callarex.app.MainActivity
import ir.callarex.app.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.readium.r2.shared.util.Try
import timber.log.Timber

suspend fun deleteCurrentChapterAndContinue(
    app: Application,
    deleteLocalBookId: Long,
    fragment: AudioReaderFragment,
    fallbackLocalBookId: Long?,
) {
    try {
        // A failing pause is swallowed so the deletion still goes ahead.
        runCatching { fragment.navigator.pause() }
        // The book is closed before deleteLocalBook removes it.
        app.readerRepository.closeAndWait(deleteLocalBookId)
        withContext(Dispatchers.IO) {
            deleteLocalBook(app, deleteLocalBookId)
        }
        fragment.chapterStore.unregister(deleteLocalBookId)

        if (fallbackLocalBookId == null) {
            if (fragment.isAdded) {
                fragment.startActivity(
                    Intent(fragment.requireContext(), MainActivity::class.java)
                        .putExtra("ketabestan.open_tab", R.id.tab_bookshelf)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP),
                )
            }
        } else {
            val result = app.readerRepository.open(fallbackLocalBookId)
            // A failed open becomes an exception, so the catch block resets state and reports it.
            if (result is Try.Failure) throw IllegalStateException(result.value.toString())
            if (!fragment.isAdded) return
            fragment.startActivity(ReaderActivityContract().createIntent(
                fragment.requireContext(),
                ReaderActivityContract.Arguments(fallbackLocalBookId),
            ))
        }
        // When the fragment is detached, the activity is not finished.
        if (!fragment.isAdded) return
        // The activity finishes only after the next screen has been started.
        fragment.requireActivity().finish()
    } catch (e: Exception) {
        // Clearing the flag lets the user try to leave again.
        fragment.isLeavingReader = false
        Timber.e(e, "Deleting current audio chapter failed localBookId=%d", deleteLocalBookId)
        if (fragment.isAdded) {
            Toast.makeText(
                fragment.requireContext(),
                e.message ?: "حذف فصل جاری ناموفق بود.",
                Toast.LENGTH_LONG,
            ).show()
        }
    }
}
