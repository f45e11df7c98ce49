/*
 * Backs the bookshelf screen by merging locally imported books with the account's purchased
 * library fetched from a server. `books` recombines the repository's local rows, the `remote` pair
 * of phone and owned rows, and the `aliasRevision` counter whenever any of them changes.
 * `refreshOwnedLibrary` fills `remote`, and `openOwnedOrLocal` downloads a cloud-only entry,
 * records its local id, bumps the counter and opens it. Results reach the UI as `syncStatus` text
 * and one-shot events on `channel`, and both network paths re-check the session's phone and token
 * afterwards so that results for an account that has since changed are dropped.
 */
package ir.callarex.app.bookshelf

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import ir.callarex.app.data.model.Book
import ir.callarex.app.network.KetabestanDns
import ir.callarex.app.profile.DeviceManagerActivity
import ir.callarex.app.reader.OpeningError
import ir.callarex.app.reader.ReaderActivityContract
import ir.callarex.app.security.AudioChapterStore
import ir.callarex.app.security.SecureDownloadState
import ir.callarex.app.utils.EventChannel
import ir.callarex.app.utils.SessionManager
import java.io.File
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import org.readium.r2.shared.util.AbsoluteUrl
import org.readium.r2.shared.util.toUrl

class BookshelfViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * One-shot results for the screen: a failure to open, a request to launch the reader, or a
     * text message.
     */
    sealed class Event {
        class OpenPublicationError(val error: OpeningError) : Event()
        class LaunchReader(val arguments: ReaderActivityContract.Arguments) : Event()
        class Message(val text: String) : Event()
    }

    /**
     * With a buffered channel, sends suspend only once the default buffer is full.
     */
    val channel: EventChannel<Event> =
        EventChannel(Channel(Channel.BUFFERED), viewModelScope)

    private val app get() = getApplication<ir.callarex.app.Application>()

    internal val audioChapterStore by lazy { AudioChapterStore(application) }

    private val ownedStore = OwnedLibraryStore(application)
    /**
     * Holds the phone these rows belong to, so `books` can filter by account. It starts empty, so
     * only local rows show until a refresh.
     */
    private val remote = MutableStateFlow(Pair("", emptyList<OwnedLibraryBook>()))
    /**
     * The value itself is unused. Incrementing it makes `combine` run again, so alias changes in
     * `ownedStore`, which is not a flow, reach the list.
     */
    private val aliasRevision = MutableStateFlow(0)

    // We expose books as a Flow to enable reactivity.
    // When the books in the database change, the UI will get the new list.
    val books: Flow<List<Book>> = combine(app.bookRepository.books(), remote, aliasRevision) { localRows, (phone, cloudRows), _ ->
        val hiddenBookIds = audioChapterStore.hiddenBookIds()
        // Local rows are dropped when hidden in `audioChapterStore`, when they belong to another
        // account for this phone, or when their file is gone. Rows with a null id pass the first
        // filter.
        val visibleLocal = localRows
            .filter { book -> book.id?.let { it !in hiddenBookIds && !ownedStore.belongsToAnotherAccount(phone, it) } ?: true }
            .filter { it.localFileExists() }
            .toMutableList()
        // Each owned book with no local copy becomes a placeholder row.
        cloudRows.forEach { owned ->
            val localId = ownedStore.localId(phone, owned.aliases)
            // A local row counts as this purchase if its id is the remembered local id, its
            // identifier is one of the aliases, or its audio chapter reference is one of the
            // aliases.
            val alreadyDownloaded = visibleLocal.any { local ->
                local.id == localId ||
                    local.identifier in owned.aliases ||
                    local.id?.let { audioChapterStore.bookReferenceFor(it) } in owned.aliases
            }
            if (!alreadyDownloaded) {
                // Negating the server id lets `openOwnedOrLocal` find the purchase again: owned id
                // 12 gives book id -12, and `-it.id == book.id` matches it. The custom href scheme
                // marks the row as not downloaded.
                visibleLocal += Book(
                    id = -owned.id,
                    href = "ketabestan-owned://${owned.id}",
                    title = owned.title,
                    author = owned.author,
                    identifier = owned.reference,
                    type = if (owned.format == "audio") "application/audiobook+json" else "application/epub+zip",
                    cover = owned.cover
                )
            }
        }
        visibleLocal
    }

    private var syncJob: Job? = null
    private var downloadJob: Job? = null
    private val _syncStatus = MutableStateFlow("")
    val syncStatus: StateFlow<String> = _syncStatus.asStateFlow()

    /**
     * On an account switch, the new phone's cached list (or an empty one) is shown before the
     * network call, so the previous account's rows do not linger.
     */
    fun refreshOwnedLibrary() {
        val phone = SessionManager.currentPhone ?: ""
        val token = SessionManager.currentToken ?: ""
        if (phone != remote.value.first) {
            remote.value = phone to if (phone.isBlank()) emptyList() else ownedStore.cached(phone)
        }
        // A newer refresh cancels the older one, so only the latest sync can write `remote`.
        syncJob?.cancel()
        // Without credentials, the owned list is cleared and a sign-in prompt is shown instead.
        if (phone.isBlank() || token.isBlank()) {
            remote.value = phone to emptyList()
            _syncStatus.value = "برای دیدن خریدها با شماره حساب آواخوان وارد شوید."
            return
        }
        syncJob = viewModelScope.launch {
            _syncStatus.value = "در حال همگام‌سازی خریدهای حساب…"
            try {
                // A body that is not JSON makes `JSONObject` throw, and the generic catch below
                // handles it.
                val payload = withContext(Dispatchers.IO) {
                    val form = FormBody.Builder()
                        .add("phone", phone).add("session_token", token)
                        .add("device_id", DeviceManagerActivity.deviceId(app)).build()
                    val request = Request.Builder()
                        .url("https://bookstore.example/api/owned_library.php")
                        .post(form)
                        .build()
                    libraryHttp.newCall(request).execute().use { response ->
                        val text = response.body?.string().orEmpty()
                        val json = JSONObject(text)
                        // The server's `message` is used when present, otherwise a fixed fallback
                        // text.
                        if (!response.isSuccessful || !json.optBoolean("success")) {
                            throw IllegalStateException(json.optString("message", "فهرست خریدها دریافت نشد."))
                        }
                        json.getJSONArray("books")
                    }
                }
                // If the user signed out or switched accounts during the request, the result is
                // discarded silently.
                if (SessionManager.currentPhone != phone || SessionManager.currentToken != token) return@launch
                // The raw payload becomes the cache that `cached(phone)` returns on the next
                // account switch.
                ownedStore.save(phone, payload)
                remote.value = phone to OwnedLibraryStore.parse(payload)
                // This keeps the sync message from overwriting download progress text.
                if (downloadJob?.isActive != true) {
                    _syncStatus.value = "خریدها به‌روز هستند؛ برای دریافت یا مطالعه، جلد را لمس کنید."
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // The error is hidden if the account changed or a download is showing progress.
                // The message is cut to 160 characters.
                if (SessionManager.currentPhone != phone || downloadJob?.isActive == true) return@launch
                _syncStatus.value = "همگام‌سازی انجام نشد؛ دوباره تلاش کنید. ${e.message.orEmpty().take(160)}"
            }
        }
    }

    fun openOwnedOrLocal(book: Book) {
        // Local rows open directly by id. Only placeholder rows go on to download.
        if (!book.href.startsWith("ketabestan-owned://")) { book.id?.let(::openPublication); return }
        // Only one download runs at a time.
        if (downloadJob?.isActive == true) {
            _syncStatus.value = "یک کتاب در حال دریافت است؛ کمی صبر کنید."
            return
        }
        // This returns silently if the placeholder is no longer in the current owned list.
        val cloud = remote.value.second.firstOrNull { -it.id == book.id } ?: return
        if (!cloud.available) {
            _syncStatus.value = "خرید شما محفوظ است؛ دریافت این اثر فعلاً در دسترس نیست. با پشتیبانی تماس بگیرید."
            return
        }
        // The session is captured so it can be compared once the download finishes.
        val ownerPhone = SessionManager.currentPhone
        val ownerToken = SessionManager.currentToken
        downloadJob = viewModelScope.launch {
            try {
                // The progress callback maps each download state to status text, with percentages
                // where the state carries them.
                val imported = app.securePublicationClient.downloadAndImportGift(
                    cloud.reference,
                    cloud.cover.takeIf(String::isNotBlank),
                    cloud.format == "audio"
                ) { state ->
                    _syncStatus.value = when (state) {
                        is SecureDownloadState.Preparing -> state.message + (state.percent?.let { " $it٪" } ?: "")
                        SecureDownloadState.RequestingLicense -> "در حال دریافت مجوز امن…"
                        is SecureDownloadState.Downloading -> "دریافت امن کتاب: ${state.percent}٪"
                        SecureDownloadState.Verifying -> "در حال بررسی صحت فایل…"
                        SecureDownloadState.AddingToLibrary -> "در حال افزودن کتاب…"
                        SecureDownloadState.Complete -> "کتاب دریافت شد؛ در حال بازکردن…"
                        is SecureDownloadState.Failed -> state.message
                        SecureDownloadState.Idle -> ""
                    }
                }
                // A download that finishes after an account change is not linked or opened.
                if (SessionManager.currentPhone != ownerPhone || SessionManager.currentToken != ownerToken) return@launch
                // Storing the new local id under the purchase aliases and bumping `aliasRevision`
                // makes `books` show the downloaded row in place of the placeholder.
                ownedStore.remember(ownerPhone.orEmpty(), cloud.aliases, imported)
                aliasRevision.value++
                openPublication(imported)
                _syncStatus.value = "کتاب آماده مطالعه است."
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _syncStatus.value = "دریافت انجام نشد؛ با لمس جلد دوباره تلاش کنید. ${e.message.orEmpty().take(160)}"
                // The failure is also sent as a message event, so the screen can surface it beyond
                // the status line.
                channel.send(Event.Message(_syncStatus.value))
            }
        }
    }

    fun deletePublication(book: Book) = viewModelScope.launch {
        // Null or non-positive ids, which include every placeholder, are skipped, so cloud rows
        // are never deleted here.
        if ((book.id ?: 0L) <= 0L) return@launch
        book.id?.let { id ->
            // One-step replacement cleanup: the reader is explicitly closed and
            // confirmed before files are deleted or the registry row disappears.
            app.readerRepository.closeAndWait(id)
            audioChapterStore.unregister(id)
        }
        app.bookshelf.deleteBook(book)
    }
    /**
     * Used only by the owned-library request, with the app's DNS resolver, a 20-second connect
     * timeout and a 40-second read timeout.
     */
    private val libraryHttp = OkHttpClient.Builder()
        .dns(KetabestanDns).connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(40, TimeUnit.SECONDS).build()


    fun importPublicationFromStorage(uri: Uri) {
        app.bookshelf.importPublicationFromStorage(uri)
    }

    fun addPublicationFromStorage(uri: Uri) {
        app.bookshelf.addPublicationFromStorage(uri.toUrl()!! as AbsoluteUrl)
    }

    fun addPublicationFromWeb(url: AbsoluteUrl) {
        app.bookshelf.addPublicationFromWeb(url)
    }

    /**
     * Opens an existing book.
     *
     * You must subscribe to [channel] to be notified of the result.
     */
    fun openPublication(bookId: Long) {
        // Success or failure is delivered only through `channel` events, not as a return value.
        viewModelScope.launch {
            app.readerRepository.open(bookId)
                .onFailure {
                    channel.send(
                        Event.OpenPublicationError(it)
                    )
                }
                .onSuccess {
                    channel.send(
                        Event.LaunchReader(
                            ReaderActivityContract.Arguments(
                                bookId = bookId
                            )
                        )
                    )
                }
        }
    }
    /**
     * A `file` href needs the file to exist, and a placeholder href is never local. Hrefs with no
     * scheme or any other scheme count as present, and a parse error counts as missing.
     */
    private fun Book.localFileExists(): Boolean = runCatching {
        val u = Uri.parse(href)
        when (u.scheme) {
            null -> true
            "file" -> File(u.path.orEmpty()).isFile
            "ketabestan-owned" -> false
            else -> true
        }
    }.getOrDefault(false)

}
