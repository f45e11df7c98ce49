/*
 * Moves the audio reader to another downloaded chapter. It pauses playback, opens the chapter in
 * the reader repository, starts a new reader activity and finishes the current one. On failure it
 * clears the fragment's leaving and advancing flags, drops the chapter from the store if its book
 * is gone, logs the error and shows a toast.
 */
package ir.callarex.app.reader

import android.widget.Toast
import ir.callarex.app.Application
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.readium.r2.shared.util.Try
import timber.log.Timber

suspend fun switchToChapter(app: Application, localBookId: Long, fragment: AudioReaderFragment) {
    try {
        runCatching { fragment.navigator.pause() }
        val result = app.readerRepository.open(localBookId)
        // A failed open becomes an exception, so the catch block below handles it.
        if (result is Try.Failure) throw IllegalStateException(result.value.toString())
        // Starting and finishing are skipped once the fragment is detached, because requireContext
        // would throw.
        if (fragment.isAdded) {
            fragment.startActivity(ReaderActivityContract()
                .createIntent(fragment.requireContext(), ReaderActivityContract.Arguments(localBookId)))
            fragment.requireActivity().finish()
        }
    } catch (e: Exception) {
        // Resetting both flags lets the fragment leave or advance again after the failure.
        fragment.isLeavingReader = false
        fragment.advancingToChapter = null
        // Drop the chapter from the store when its book no longer exists locally.
        val chapter = withContext(Dispatchers.IO) { loadBook(app, localBookId) }
        if (chapter == null) fragment.chapterStore.unregister(localBookId)
        Timber.e(e, "Opening downloaded audio chapter failed localBookId=%d", localBookId)
        if (fragment.isAdded) {
            Toast.makeText(
                fragment.requireContext(),
                "باز کردن فصل دانلودشده ناموفق بود: ${e.message}",
                Toast.LENGTH_LONG,
            ).show()
        }
    }
}
