/*
 * Tests audiobook playback in the reader under Robolectric. Each test puts chapters built by
 * AudiobookKit on the shelf as Book rows, opens them through readerRepository and ReaderActivity,
 * and drives the Media3 player of the repository's audio session. The player runs on the main
 * looper and needs time to pass, so until both sleeps and advances the looper clock. For the same
 * reason await runs suspend calls on the main scope through that loop instead of blocking the
 * thread. The player getter reads the current audio session on every access, so it follows the
 * switch from one chapter's book to the next, and the @After hook stops audio after each test.
 */
package ir.callarex.app.reader.audio

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.view.WindowManagerGlobal
import android.widget.ListView
import android.widget.SeekBar
import android.widget.TextView
import androidx.media3.common.Player
import androidx.recyclerview.widget.RecyclerView
import ir.callarex.app.AppTestRunner
import ir.callarex.app.Application
import ir.callarex.app.R
import ir.callarex.app.Screen
import ir.callarex.app.about.AboutActivity
import ir.callarex.app.data.model.Book
import ir.callarex.app.reader.AudioChaptersActivity
import ir.callarex.app.reader.AudioReaderFragment
import ir.callarex.app.reader.ReaderActivity
import ir.callarex.app.reader.ReaderActivityContract
import ir.callarex.app.security.AudioChapterStore
import java.time.Duration
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(AppTestRunner::class)
class AudiobookTest {
    private val app get() = RuntimeEnvironment.getApplication() as Application
    /**
     * !! throws if no audio session is open, so this is only read after a book has been opened.
     */
    private val player get() = app.readerRepository.audioSession.value!!.mediaSession.player

    /** Runs the main looper with the clock moving, as the player needs, until [check] holds. */
    private fun until(what: String, check: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 30_000
        while (!check()) {
            // check throws IllegalStateException naming the awaited condition once 30 seconds of
            // wall-clock time have passed.
            check(System.currentTimeMillis() < deadline) { "timed out waiting for $what" }
            Thread.sleep(5)
            // Each round sleeps 5 ms of real time and advances the looper clock by 50 ms, so the
            // player's real threads and its posted tasks both progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        }
    }

    private fun <T> await(block: suspend () -> T): T {
        var result: Result<T>? = null
        // runCatching keeps a failure from escaping the main-scope coroutine; getOrThrow rethrows
        // it in the test once until has let the coroutine finish.
        MainScope().launch { result = runCatching { block() } }
        until("coroutine") { result != null }
        return result!!.getOrThrow()
    }

    /** A chapter of the audiobook "sea" on the shelf, as a chapter download stores it. */
    private fun shelve(chapter: Int, reference: String = "sea"): Long {
        // Each chapter is its own book, with an identifier made from the book reference and the
        // chapter number.
        val identifier = "urn:ketabestan:audio:$reference:chapter:$chapter"
        val file = AudiobookKit.make(app.filesDir, identifier)
        return await {
            app.bookRepository.insertBook(
                Book(href = "file://${file.absolutePath}", title = "صدای دریا", author = "سارا راوی",
                    identifier = identifier, type = "application/audiobook+zip", cover = "")
            )
        }
    }

    private fun open(id: Long): ReaderActivity {
        assertTrue(await { app.readerRepository.open(id) }.isSuccess)
        val intent = ReaderActivityContract().createIntent(app, ReaderActivityContract.Arguments(id))
        val reader = Robolectric.buildActivity(ReaderActivity::class.java, intent).setup().get()
        // Waits until the media has loaded so every test starts from a ready player.
        until("player ready") { player.playbackState == Player.STATE_READY }
        return reader
    }

    // Media3 keeps session ids process-wide: each test's session goes with it.
    @After
    fun stopAudio() = await { app.readerRepository.stopAudio() }

    private fun fragment(a: ReaderActivity) = a.supportFragmentManager.findFragmentByTag("reader") as AudioReaderFragment
    private fun click(a: Activity, id: Int) = a.findViewById<View>(id).performClick()

    @Test
    fun opensFromTheShelfAndControlsPlayback() {
        val reader = open(shelve(1))
        assertEquals("صدای دریا", reader.findViewById<TextView>(R.id.publicationTitle).text.toString())

        click(reader, R.id.playPause)
        until("playing") { player.playWhenReady }
        click(reader, R.id.playPause)
        until("paused") { !player.playWhenReady }

        // From 1 s, a skip forward must land near 16 s; the range allows for the clock moving
        // between steps.
        player.seekTo(0, 1_000)
        click(reader, R.id.skipForward)
        until("skipped 15 s") { player.currentPosition in 15_000..17_000 }

        val bar = reader.findViewById<SeekBar>(R.id.timelineBar)
        // Imitates a drag: the bar's progress is in seconds, so 5 must seek to about 5000 ms.
        fragment(reader).onStartTrackingTouch(bar)
        bar.progress = 5
        fragment(reader).onStopTrackingTouch(bar)
        until("seeked to 5 s") { player.currentPosition in 5_000..6_000 }

        // The outline's way to another part of the book: it jumps there and plays.
        fragment(reader).go(fragment(reader).model.publication.let { it.locatorFromLink(it.readingOrder[1])!! }, false)
        until("second part") { player.currentMediaItemIndex == 1 && player.playWhenReady }
        // The title the kit gives the second chapter must show once it is current.
        until("its title") { reader.findViewById<TextView>(R.id.chapterTitle).text.toString() == "بخش 2" }

        click(reader, R.id.audioMoreButton)
        // The overflow is AppCompat's popup: its rows are found among the window's views.
        val windows = WindowManagerGlobal.getInstance()
        // The overflow popup lives in its own window, so every root view known to the window
        // manager is searched.
        fun rows() = windows.viewRootNames.flatMap { Screen.views(windows.getRootView(it)) }
            .filterIsInstance<TextView>().filter { it.text.toString() == "صدای پسرانه" }
        until("overflow menu") { rows().isNotEmpty() }
        var row: View = rows().first()
        // Climbs from the matching text up to the row view that is a direct child of the ListView.
        while (row.parent !is ListView) row = row.parent as View
        (row.parent as ListView).let { it.performItemClick(row, it.getPositionForView(row), 0) }
        // That voice option sets a speed of 1.10 and a pitch of 0.80.
        assertEquals(1.10f, player.playbackParameters.speed)
        assertEquals(0.80f, player.playbackParameters.pitch)
    }

    @Test
    fun theChapterListShowsAndSwitchesChapter() {
        // The server's audiobook 3 has two ready chapters; both are on the shelf.
        val first = shelve(1, "3")
        val second = shelve(2, "3")
        val reader = open(first)
        click(reader, R.id.chaptersButton)
        // The chapters button starts the chapter list for a result, passing the book reference "3"
        // and the current chapter 1.
        val request = shadowOf(reader).nextStartedActivityForResult
        assertEquals("3", request.intent.getStringExtra("audio_book_reference"))
        assertEquals(1, request.intent.getIntExtra("audio_current_chapter", 0))

        // The chapter list is built from the same intent the reader sent.
        val chapters = Robolectric.buildActivity(AudioChaptersActivity::class.java, request.intent).setup().get()
        Screen.waitFor("chapter list") { Screen.has(chapters, "فصل دوم") }
        var row: View = Screen.withText(chapters, "فصل دوم").single()
        while (row.parent !is RecyclerView) row = row.parent as View
        // The play button in the second chapter's row picks it and finishes the list.
        Screen.views(row).filterIsInstance<TextView>().first { it.text.toString() == "پخش" }.performClick()
        assertTrue(chapters.isFinishing)

        // Returns the list's result to the reader, which switches the audio session to the second
        // chapter's book.
        shadowOf(reader).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(chapters).resultIntent)
        until("second chapter playing") { app.readerRepository.audioSession.value?.bookId == second }
        // The reader then starts a reader for that book id and finishes itself.
        assertEquals(second, shadowOf(reader).nextStartedActivity.getLongExtra("bookId", 0))
        assertTrue(reader.isFinishing)
    }

    @Test
    fun deletingTheCurrentChapterContinuesWithTheNext() {
        val first = shelve(1)
        val second = shelve(2)
        val reader = open(first)
        click(reader, R.id.chaptersButton)
        val manager = shadowOf(reader).nextStartedActivityForResult
        // A result that deletes the current chapter's book and selects the next one.
        shadowOf(reader).receiveResult(manager.intent, Activity.RESULT_OK,
            Intent().putExtra("audio_delete_local_book_id", first).putExtra("audio_selected_local_book_id", second))
        until("next chapter open") { app.readerRepository.audioSession.value?.bookId == second && reader.isFinishing }
        // The deleted chapter's book row is gone.
        assertNull(await { app.bookRepository.get(first) })
        assertEquals(second, shadowOf(reader).nextStartedActivity.getLongExtra("bookId", 0))
    }

    @Test
    fun thePositionIsSavedAndRestored() {
        val id = shelve(1)
        open(id)
        // Seeks to 7 s into the second item, ch2.wav.
        player.seekTo(1, 7_000)
        // The saved progression names the current item's href, so ch2.wav in it shows the new
        // position was stored.
        until("position saved") { await { app.bookRepository.get(id) }?.progression?.contains("ch2.wav") == true }
        await { app.readerRepository.stopAudio() }
        // Stopping clears the session, so the next open builds a new player from the saved
        // progression.
        assertNull(app.readerRepository.audioSession.value)

        open(id)
        assertEquals(1, player.currentMediaItemIndex)
        // The restored player is back in the second item at about 7 s.
        assertTrue(player.currentPosition in 7_000..8_000)
    }

    @Test
    fun theMiniPlayerShowsOnOtherScreensAndControlsPlayback() {
        open(shelve(1))
        val other = Robolectric.buildActivity(AboutActivity::class.java).setup().get()
        val title = other.findViewById<TextView>(R.id.miniAudioTitle)
        val subtitle = other.findViewById<TextView>(R.id.miniAudioSubtitle)
        // Waited for with the clock still: a paused player's clock jumping ahead ends its tone on play.
        Screen.waitFor("mini player") { title.isShown && title.text.toString() == "صدای دریا" }
        // A just-opened book is paused on chapter 1.
        assertEquals("فصل 1 • مکث", subtitle.text.toString())
        // Robolectric's audio clock may run a tone out at once; looping keeps it playing.
        player.repeatMode = Player.REPEAT_MODE_ALL
        click(other, R.id.miniAudioPlayPause)
        // idle runs only the tasks already due, without moving the clock, so the tone is not run
        // out.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(player.playWhenReady)
        assertEquals("فصل 1 • در حال پخش", subtitle.text.toString())
        click(other, R.id.miniAudioPlayPause)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("فصل 1 • مکث", subtitle.text.toString())

        // Logging out stops the audio, and the mini player goes.
        app.readerRepository.stopAudioAsync()
        until("mini player hidden") { !title.isShown }
    }

    @Test
    fun playbackMovesOnToTheNextStoredChapterAtTheEnd() {
        val first = shelve(1)
        val second = shelve(2)
        // As a chapter download registers them.
        AudioChapterStore(app).reconcileLocalBooks(mapOf(first to "urn:ketabestan:audio:sea:chapter:1", second to "urn:ketabestan:audio:sea:chapter:2"))
        assertTrue(await { app.readerRepository.open(first) }.isSuccess)
        // Seeks to the last second of the first book's second and last item, so playback reaches
        // its end almost at once.
        player.seekTo(1, 19_000)
        player.play()
        until("next chapter") { app.readerRepository.audioSession.value?.bookId == second }
    }

    @Test
    fun aReaderRestoredAfterTheProcessDiedCloses() {
        val id = shelve(1)
        val intent = open(id).intent
        val saved = Bundle()
        // Saves the state of a second reader built from the same intent while the book is still
        // open.
        Robolectric.buildActivity(ReaderActivity::class.java, intent).setup().saveInstanceState(saved)
        // The new process has not opened the book again.
        await { app.readerRepository.stopAudio() }
        // Recreated from saved state with no open book, the reader finishes at once.
        val restored = Robolectric.buildActivity(ReaderActivity::class.java, intent).create(saved).get()
        assertTrue(restored.isFinishing)
    }
}
