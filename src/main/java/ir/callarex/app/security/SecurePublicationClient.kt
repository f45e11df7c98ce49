/*
 * Obtains a license for a protected ebook or audiobook chapter, downloads the matching package
 * with resume support, verifies it, and imports it into the bookshelf. The public entry points
 * clean up their inputs and all pass into downloadAndImportReference. That method runs one import
 * at a time behind a companion-wide mutex, checks the device and the signed-in session, and
 * requests the license. It then either reuses a local copy whose bytes already match the license
 * or downloads and imports a new one. Progress goes out through the onState callback, and the
 * session phone and token are checked again after slow steps so that an account switch aborts the
 * import. Watermark plans, owned-library mappings and chapter registrations are saved under
 * several alias identifiers, and audiobook receipts are sent from a separate scope.
 */
package ir.callarex.app.security

import android.content.Context
import android.net.TrafficStats
import android.net.Uri
import ir.callarex.app.Application
import ir.callarex.app.bookshelf.OwnedLibraryStore
import ir.callarex.app.domain.Bookshelf
import ir.callarex.app.network.KetabestanDns
import ir.callarex.app.profile.DeviceManagerActivity
import ir.callarex.app.utils.SessionManager
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import org.json.JSONArray
import org.json.JSONObject
import org.readium.r2.shared.publication.Publication
import org.readium.r2.shared.publication.opds.images
import org.readium.r2.shared.util.AbsoluteUrl
import org.readium.r2.shared.util.mediatype.MediaType

/**
 * The default httpClient has a long read timeout for large package downloads and is the client
 * executeTagged uses, while status polling uses the separate statusHttp with short timeouts.
 */
class SecurePublicationClient(
    context: Context,
    internal val deviceKeyManager: DeviceKeyManager,
    private val bookshelf: Bookshelf,
    internal val httpClient: OkHttpClient = OkHttpClient.Builder()
        .dns(KetabestanDns)
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(240, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .build()
) {
    /**
     * Parsed license for one delivery: isPlain skips key storage, the unwrap test and the receipt;
     * fileSize and sha256 decide both reuse of an existing copy and acceptance of a download;
     * keyId and sha256 together name the temporary partial file.
     */
    internal data class LicenseResponse(
        val bookId: String,
        val canonicalBookId: Long,
        val keyId: String,
        val wrappedKey: String,
        val keyWrap: String,
        val downloadUrl: String,
        val sha256: String,
        val fileSize: Long,
        val expiresAtEpochSeconds: Long,
        val watermarkLabel: String,
        val forcedWatermarksJson: String,
        val isAudiobook: Boolean,
        val isPlain: Boolean,
        val chapterNumber: Int,
    )

    /**
     * The SupervisorJob keeps one failed receipt from cancelling the others, and the scope is not
     * tied to the caller, so a receipt launched here can outlive the import call that started it.
     */
    private val receiptScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * The application context is kept instead of the given context, and later code casts it to
     * Application to reach the book and reader repositories.
     */
    internal val appContext = context.applicationContext

    /**
     * Temporary download files live here; partial files stay between attempts so that later calls
     * can resume them.
     */
    private val downloadDir = File(appContext.cacheDir, "protected-downloads")
    private val forcedWatermarkPlans = ForcedWatermarkPlanStore(appContext)
    private val chapterStore = AudioChapterStore(appContext)

    /**
     * Built lazily on first poll, and callTimeout caps a whole status request at 12 seconds, in
     * addition to the 10-second connect and read limits.
     */
    internal val statusHttp: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .dns(KetabestanDns)
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .callTimeout(12, TimeUnit.SECONDS)
            .build()
    }

    /**
     * Gift downloads always fetch chapter 1, stay visible on the bookshelf and return the local
     * id; a null cover stays null.
     */
    suspend fun downloadAndImportGift(
        bookReference: String,
        coverUrl: String?,
        isAudiobook: Boolean,
        onState: (SecureDownloadState) -> Unit,
    ): Long {
        return downloadAndImportReference(
            bookReference = bookReference,
            coverUrl = coverUrl?.let { AbsoluteUrl(it) },
            isAudiobook = isAudiobook,
            onState = onState,
            chapterNumber = 1,
            hiddenFromBookshelf = false,
        )
    }

    /**
     * A missing or blank identifier raises IllegalArgumentException before any network work. The
     * item counts as audio if it conforms to the audiobook profile or any link has the audiobook
     * media type. The first image becomes the cover only if it resolves to an absolute URL,
     * otherwise null. The returned local id is discarded.
     */
    suspend fun downloadAndImport(
        publication: Publication,
        onState: (SecureDownloadState) -> Unit
    ) {
        val bookId = publication.metadata.identifier
            ?.takeIf { it.isNotBlank() }
            ?: throw IllegalArgumentException("شناسه کتاب معتبر نیست.")
        val isAudio = publication.conformsTo(Publication.Profile.AUDIOBOOK) ||
            publication.links.any { it.mediaType == MediaType.READIUM_AUDIOBOOK }
        val coverUrl = publication.images.firstOrNull()
            ?.let { publication.url(it) as? AbsoluteUrl }
        downloadAndImportReference(
            bookReference = bookId,
            coverUrl = coverUrl,
            isAudiobook = isAudio,
            onState = onState,
            chapterNumber = 1,
            hiddenFromBookshelf = false,
        )
    }

    suspend fun downloadAndImportSerialPart(
        bookReference: String,
        coverUrl: String?,
        onState: (SecureDownloadState) -> Unit,
    ) {
        val delivery = bookReference.trim()
        require(delivery.isNotBlank()) {
            "شناسه نسخه امن معتبر نیست."
        }
        val validCover = coverUrl?.trim()
            ?.takeIf { it.startsWith("https://", ignoreCase = true) }
            ?.let { AbsoluteUrl(it) }
        downloadAndImportReference(
            bookReference = delivery,
            coverUrl = validCover,
            isAudiobook = false,
            onState = onState,
            chapterNumber = 1,
            hiddenFromBookshelf = false,
        )
    }

    /**
     * Chapters below 1 are rejected. Only chapter 1 stays visible on the bookshelf; for example
     * chapter 3 is registered as hidden. The reference is trimmed but not checked for blankness
     * here.
     */
    suspend fun downloadAndImportAudioChapter(
        bookReference: String,
        chapterNumber: Int,
        coverUrl: String?,
        onState: (SecureDownloadState) -> Unit,
    ): Long {
        require(chapterNumber >= 1) { "شماره فصل معتبر نیست." }
        val validCover = coverUrl?.trim()
            ?.takeIf { it.startsWith("https://", ignoreCase = true) }
            ?.let { AbsoluteUrl(it) }
        return downloadAndImportReference(
            bookReference = bookReference.trim(),
            coverUrl = validCover,
            isAudiobook = true,
            onState = onState,
            chapterNumber = chapterNumber,
            hiddenFromBookshelf = chapterNumber > 1,
        )
    }

    /**
     * Returns the local book id. The steps run in order: device check, session capture, license,
     * key test, reuse attempt, then download and import. Any failure is raised as an exception
     * rather than returned.
     */
    private suspend fun downloadAndImportReference(
        bookReference: String,
        coverUrl: AbsoluteUrl?,
        isAudiobook: Boolean,
        onState: (SecureDownloadState) -> Unit,
        chapterNumber: Int,
        hiddenFromBookshelf: Boolean,
    ): Long {
        // The mutex lives in the companion, so imports from every instance are serialized, and it
        // stays held through the whole download and import.
        importMutex.withLock {
            // tamperCheck runs on the IO dispatcher; a non-null result aborts with a
            // SecurityException that includes that result in its message.
            withContext(Dispatchers.IO) {
                tamperCheck()
            }?.let { throw SecurityException("محیط دستگاه برای دریافت کلید امن نیست: $it") }
            // Phone and token are captured once here and compared again later to detect an account
            // switch during slow steps.
            val phone = SessionManager.currentPhone
                ?: throw SecurityException("برای دانلود کتاب ابتدا وارد حساب شوید.")
            val session = SessionManager.currentToken
                ?: throw SecurityException("برای فعال‌شدن دریافت امن، یک‌بار از حساب خارج و دوباره وارد شوید.")

            onState(SecureDownloadState.RequestingLicense)
            // coroutineScope gives the polling a child scope of this call, so cancelling the
            // import also cancels the license polling.
            var response = coroutineScope { requestLicenseWithPolling(this@SecurePublicationClient, isAudiobook, phone, session, bookReference, chapterNumber, onState) }
            // For protected content the wrapped key is saved under keyId for this phone, then a
            // trial unwrap confirms this device can open it. The unwrapped bytes are zeroed at
            // once, and any unwrap failure becomes an IOException that keeps the cause.
            if (!response.isPlain) {
        deviceKeyManager.saveWrappedLicense(
                response.keyId,
                phone,
            response.wrappedKey,
            response.expiresAtEpochSeconds,
                response.keyWrap,
        )
            // فقط برای آزمودن باز شدن کلید روی این دستگاه؛ کلید بلافاصله صفر می‌شود.
            try {
                deviceKeyManager.unwrapContentKey(response.keyId).fill(0)
            } catch (exception: Exception) {
                throw IOException(
                    "مجوز صادر شد اما کلید کتاب روی این دستگاه باز نشد. " +
                        "فایل‌های سرور و اپ باید هر دو از وصله\u0654 سازگاری R7 استفاده کنند.",
                    exception,
                )
            }
            }

            val ownedStore = OwnedLibraryStore(appContext)
            // Three aliases for the same book: a canonical form built from the numeric id, the
            // caller's reference and the server's bookId. Lookups try them in this order.
            val identities = listOf(
                "ktb:book:${response.canonicalBookId}",
                bookReference,
                response.bookId,
            )
            // Audiobooks are looked up per chapter through chapterStore, taking the first alias
            // that maps; ebooks are looked up in the owned-library store for this phone.
            val requestedLocalId = if (isAudiobook) {
                identities.firstNotNullOfOrNull { alias ->
                    chapterStore.localBookIdFor(alias, chapterNumber)
                }
            } else {
                ownedStore.localId(phone, identities)
            }
            val bookRepository = (appContext as Application).bookRepository
            val existingBook = requestedLocalId?.let { localId -> bookRepository.get(localId) }
            val existingPath = existingBook?.href?.let { href -> Uri.parse(href).path }
            // Reuse requires that the local book exists and is not owned by another account. Its
            // media type must also match the requested kind ("audiobook" in rawMediaType), and for
            // audio the stored chapter must equal the requested one.
            val reusableOwnedBook = requestedLocalId != null && existingBook != null &&
                !ownedStore.belongsToAnotherAccount(phone, requestedLocalId) &&
                isAudiobook == existingBook.rawMediaType.contains("audiobook", ignoreCase = true) &&
                (!isAudiobook || chapterStore.chapterNumberFor(requestedLocalId) == chapterNumber)

            // The shortcut also needs the file at the book's href path to exist on disk; when it
            // does not, reusableOwnedBook can still make the later import replace the same local
            // id.
            if (reusableOwnedBook && requestedLocalId != null && existingBook != null &&
                existingPath != null && File(existingPath).isFile &&
                (isAudiobook == existingBook.rawMediaType.contains("audiobook", ignoreCase = true)) &&
                (!isAudiobook || chapterStore.chapterNumberFor(requestedLocalId) == chapterNumber)
            ) {
                // matchesLicense reads the whole file to hash it, so it runs on the IO dispatcher.
                val existingIsLicensed = withContext(Dispatchers.IO) {
                    matchesLicense(File(existingPath), response)
                }
                // A matching copy skips the download entirely. The account is checked again, the
                // watermark aliases (including local:<id> and the stored identifier) and the owned
                // mapping are refreshed, and the existing id is returned.
                if (existingIsLicensed) {
                    if (SessionManager.currentPhone != phone ||
                        SessionManager.currentToken != session
                    ) {
                        throw SecurityException("حساب تغییر کرده است؛ دوباره تلاش کنید.")
                    }
                    forcedWatermarkPlans.saveAliases(
                        listOf("local:$requestedLocalId", bookReference, response.bookId, existingBook.identifier),
                        response.watermarkLabel,
                        JSONArray(response.forcedWatermarksJson),
                    )
                    ownedStore.remember(phone, identities, requestedLocalId)
                    onState(SecureDownloadState.Complete)
                    return requestedLocalId
                }
            }

            // Reached when there is no reusable copy or its bytes do not match the license.
            val protectedFile = downloadProtectedFile(response, onState)
            try {
                // The download can take minutes, so the session captured earlier must still be
                // current before anything is written to the library.
                if (SessionManager.currentPhone != phone ||
                    SessionManager.currentToken != session
                ) {
                    throw SecurityException("حساب در حین دریافت تغییر کرد؛ دوباره تلاش کنید.")
                }
                onState(SecureDownloadState.AddingToLibrary)
                // A reusable owned book whose file is missing or stale is replaced in place under
                // the same local id; otherwise a new book is imported.
                val reusableLocalId = if (reusableOwnedBook) requestedLocalId else null
                if (reusableLocalId != null) {
                    // The reader is closed before its book is replaced.
                    val readerRepository = (appContext as Application).readerRepository
                    // کتاب باز با همین شناسه پیش از جایگزینی بسته می‌شود.
                    readerRepository.closeAndWait(reusableLocalId)
                }
                // The import reports its ids only through the onBookReady callback; if that
                // callback never runs, resultLocalId below raises an IOException.
                var importedLocalId: Long? = null
                var importedBookId: String? = null
                val result = bookshelf.importPreparedPublication(
                    protectedFile,
                    coverUrl,
                    isAudiobook,
                    replacingLocalId = reusableLocalId,
                    onBookReady = { localId, bookId ->
                        importedLocalId = localId
                        importedBookId = bookId
                    },
                )
                // An import failure is raised as an IOException that carries the error message.
                result.failureOrNull()?.let { error ->
                    throw IOException("افزودن کتاب به کتابخانه ناموفق بود: ${error.message}")
                }
                // listOfNotNull drops import ids the callback did not supply, so only known
                // aliases receive the watermark plan.
                forcedWatermarkPlans.saveAliases(
                    listOfNotNull(bookReference, response.bookId, importedBookId, importedLocalId?.let { "local:$it" }),
                    response.watermarkLabel,
                    JSONArray(response.forcedWatermarksJson),
                )
                val resultLocalId = importedLocalId
                    ?: throw IOException("فصل وارد کتابخانه شد اما شناسه محلی آن پیدا نشد.")
                OwnedLibraryStore(appContext).remember(phone, identities, resultLocalId)
                // Chapter registration uses the server's chapterNumber, and falls back to the
                // caller's reference when the server bookId is blank.
                if (isAudiobook) {
                    chapterStore.register(
                        localBookId = resultLocalId,
                        bookReference = response.bookId.ifBlank { bookReference },
                        chapterNumber = response.chapterNumber,
                        hidden = hiddenFromBookshelf,
                    )
                }

                // رسید تحویل فقط پس از افزوده‌شدن کتاب به کتابخانه فرستاده می‌شود.
                if (isAudiobook && !response.isPlain) {
                    // The receipt is not awaited: it fails or succeeds on its own, without
                    // changing the returned id, and it is sent only after the book is in the
                    // library.
                    receiptScope.launch {
                        acknowledgeDelivery(response, phone, session)
                    }
                }
                onState(SecureDownloadState.Complete)
                return resultLocalId
            } finally {
                // The downloaded file is deleted whether the import succeeded or threw.
                if (protectedFile.exists()) {
                    protectedFile.delete()
                }
            }
        }
    }

    /**
     * Compares file size first, so a wrong length returns false without reading the file.
     * Otherwise it streams the file through SHA-256 in 64 KiB chunks and compares the lowercase
     * hex digest to the license value, ignoring case; for example the byte 0x0A becomes "0a".
     */
    private fun matchesLicense(file: File, response: LicenseResponse): Boolean {
        if (file.length() != response.fileSize) return false
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().buffered().use { input ->
            val buffer = ByteArray(64 * 1024)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        return digest.digest().joinToString("") { "%02x".format(it) }
            .equals(response.sha256, ignoreCase = true)
    }

    /**
     * Returns the builder rather than a built body so that callers can add their own fields; every
     * delivery request carries phone, session token and this device's id.
     */
    internal fun deliveryBody(phone: String, session: String): okhttp3.FormBody.Builder =
        okhttp3.FormBody.Builder()
            .add("phone", phone)
            .add("session_token", session)
            .add("device_id", DeviceManagerActivity.deviceId(appContext))

    /**
     * Makes one blocking status request and reports progress through onState. The live Call is
     * published in progressCall so another thread can cancel it, and compareAndSet clears it only
     * if it still holds this call.
     */
    internal fun pollPreparation(
        phone: String,
        session: String,
        book: String,
        chapter: Int,
        onState: (SecureDownloadState) -> Unit,
        progressCall: AtomicReference<okhttp3.Call?>,
    ) {
        val request = okhttp3.Request.Builder().url(DELIVERY_STATUS_URL).post(
            deliveryBody(phone, session)
                .add("book_id", book)
                .add("chapter_number", chapter.toString())
                .build()
        ).build()
        val call = statusHttp.newCall(request)
        progressCall.set(call)
        try {
            call.execute().use { response ->
                if (!response.isSuccessful) throw IOException("ارتباط با سرور برقرار نشد")
                val json = JSONObject(response.body?.string().orEmpty())
                val stage = json.optString("stage")
                val total = json.optLong("total", 0L)
                val completed = json.optLong("completed", 0L)
                // A percent is given only in the three encryption stages with a positive total;
                // for example 37 of 120 completed gives 3700 / 120 = 30. Every other stage reports
                // no percent.
                val percent = if (
                    stage in setOf("encrypt_source", "encrypt_fragments", "prepared_fragments") &&
                    total > 0L
                ) ((completed * 100L) / total).toInt().coerceIn(0, 100) else null
                // Several server stages share the same user message, and unknown or missing stages
                // fall back to a generic preparing message.
                val message = when (stage) {
                    "package_wait" -> "در انتظار آماده‌سازی نسخه شما…"
                    "waiting" -> "در انتظار آماده‌سازی نسخه شما…"
                    "package_hash" -> "در حال نهایی‌سازی و بررسی صحت فایل…"
                    "package_lock" -> "در انتظار آماده‌سازی نسخه شما…"
                    "package_database_save" -> "در حال نهایی‌سازی و بررسی صحت فایل…"
                    "package_finalize" -> "در حال نهایی‌سازی و بررسی صحت فایل…"
                    "encrypt_source" -> "در حال رمزنگاری نسخه اختصاصی شما…"
                    "encrypt_fragments" -> "در حال رمزنگاری نسخه اختصاصی شما…"
                    "prepared_fragments" -> "در حال اعمال نشان اختصاصی شما…"
                    "ready" -> "نسخه آماده است؛ در حال شروع دانلود…"
                    "stale" -> "در انتظار پاسخ سرور؛ ارتباط در حال بررسی است…"
                    "failed" -> "آماده‌سازی ناموفق بود؛ در حال دریافت نتیجه…"
                    "device_key_wrap" -> "نسخه آماده است؛ در حال شروع دانلود…"
                    "download_token" -> "نسخه آماده است؛ در حال شروع دانلود…"
                    else -> "در حال آماده‌سازی نسخه شما…"
                }
                onState(SecureDownloadState.Preparing(message, percent))
            }
        } finally {
            progressCall.compareAndSet(call, null)
        }
    }

    private suspend fun acknowledgeDelivery(
        response: LicenseResponse,
        phone: String,
        session: String
    ) = withContext(Dispatchers.IO) {
        // The receipt request blocks, so it runs on the IO dispatcher inside the receipt scope.
        acknowledgeDeliveryRequest(response, phone, session)
    }

    internal suspend fun requestLicense(
        phone: String,
        sessionToken: String,
        bookId: String,
        isAudiobook: Boolean,
        chapterNumber: Int,
    ): LicenseResponse {
        return withContext(Dispatchers.IO) {
            // Arguments are passed positionally in a different order from this method's
            // parameters, so the order must be kept when either signature changes.
            requestLicenseAttempts(bookId, isAudiobook, phone, chapterNumber, sessionToken)
        }
    }

    // فایل محافظت‌شده را با امکان ادامه دانلود می‌گیرد و حجم و SHA-256 آن را بررسی می‌کند.
    private suspend fun downloadProtectedFile(
        response: LicenseResponse,
        onState: (SecureDownloadState) -> Unit
    ): File = withContext(Dispatchers.IO) {
        // A missing download folder is created, and if creation fails the download stops before
        // any network call.
        if (!downloadDir.exists() && !downloadDir.mkdirs()) {
            throw IOException("ساخت پوشه موقت دانلود ممکن نشد.")
        }
        // The file suffix and Accept type follow the server's isAudiobook flag, not the caller's.
        val outputSuffix = if (response.isAudiobook) "audiobook" else "epub"
        val acceptedContentType = if (response.isAudiobook) {
            "application/audiobook+zip"
        } else {
            "application/epub+zip"
        }
        // Because the partial name includes sha256, a new file version never resumes old bytes.
        // The final name uses only keyId, and it is deleted up front so the later rename has no
        // leftover target.
        val partialFile = File(downloadDir, "${response.keyId}.${response.sha256}.$outputSuffix.part")
        val finalFile = File(downloadDir, "${response.keyId}.$outputSuffix")
        finalFile.delete()

        // اگر یک دانلود قبلی همین keyId+sha256 آسیب‌دیده نباشد قابل ادامه است.
        var existingBytes = partialFile.length().coerceAtMost(response.fileSize)
        // A partial longer than fileSize is discarded. For example, with fileSize 1000 a 1200-byte
        // partial is coerced to 1000, the lengths differ, and the download restarts at 0. A
        // 600-byte partial is kept, and the request asks for Range bytes=600-.
        if (partialFile.length() != existingBytes) {
            partialFile.delete()
            existingBytes = 0L
        }
        val request = okhttp3.Request.Builder()
            .url(response.downloadUrl)
            .get()
            .header("Accept", acceptedContentType)
            .apply {
                if (existingBytes > 0L) {
                    header("Range", "bytes=$existingBytes-")
                }
            }
            .build()
        val digest = MessageDigest.getInstance("SHA-256")
        // Bytes already on disk are fed into the digest first, so the final hash covers the whole
        // file and not just the resumed tail.
        if (existingBytes > 0L) {
            partialFile.inputStream().buffered().use { input ->
                val buffer = ByteArray(32 * 1024)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    if (read > 0) digest.update(buffer, 0, read)
                }
                buffer.fill(0)
            }
        }
        var downloadedBytes = existingBytes
        try {
            // The response is closed by use on every path, including the early throws and the
            // restart below.
            executeTagged(request).use { rawResponse ->
                android.util.Log.i(
                    LOG_TAG,
                    "download key=${response.keyId.take(32)} http=${rawResponse.code} " +
                        "resume=$existingBytes expected=${response.fileSize} bodyLength=${rawResponse.body?.contentLength() ?: -1L}"
                )
                // On an error status the body's "message" is preferred; runCatching makes a
                // non-JSON body fall back to the status-code message. Key ids are shortened to 32
                // characters in logs.
                if (!rawResponse.isSuccessful) {
                    val body = rawResponse.body?.string().orEmpty()
                    val message = runCatching {
                        JSONObject(body).optString("message").takeIf { it.isNotBlank() }
                    }.getOrNull()
                    android.util.Log.w(
                        LOG_TAG,
                        "download failed key=${response.keyId.take(32)} http=${rawResponse.code} message=${message.orEmpty().take(240)} body=${body.take(320)}"
                    )
                    throw IOException(
                        message ?: "دانلود فایل با کد ${rawResponse.code} متوقف شد."
                    )
                }
                /*
                 * پاسخ موفق دانلود کتاب صوتی باید همان نوع فایل امن درخواست‌شده باشد.
                 * اگر سرور به‌جای AudioBook فایل EPUB یا خطای HTML را با HTTP 2xx
                 * برگرداند، نباید به عنوان قطعه صوتی ذخیره‌اش کنیم.
                 */
                val actualContentType = rawResponse.header("Content-Type").orEmpty().lowercase()
                // Only audiobook downloads are checked, and a missing Content-Type passes;
                // audiobook, octet-stream and zip types are accepted as substrings.
                if (
                    response.isAudiobook &&
                    actualContentType.isNotBlank() &&
                    !actualContentType.contains("application/audiobook") &&
                    !actualContentType.contains("application/octet-stream") &&
                    !actualContentType.contains("application/zip")
                ) {
                    val body = rawResponse.body?.string().orEmpty()
                    android.util.Log.w(
                        LOG_TAG,
                        "unexpected audio content-type=$actualContentType body=${body.take(320)}"
                    )
                    throw IOException("سرور به‌جای فایل صوتی امن، پاسخ نامعتبر بازگرداند.")
                }
                // A resume answered with anything but 206 means the server sent the whole file.
                // The partial is deleted and the method calls itself, and that call starts at 0
                // bytes with a fresh digest, so this branch runs at most once.
                if (existingBytes > 0L && rawResponse.code != 206) {
                    // Server فایل ناکامل را قبول نکرده؛ Resume را کنار گذاشته و از اول می‌گیریم.
                    partialFile.delete()
                    return@withContext downloadProtectedFile(response, onState)
                }

                val body = rawResponse.body
                    ?: throw IOException("بدنه فایل خالی است.")
                val totalBytes = response.fileSize

                // The file is opened in append mode only when resuming, so a fresh download
                // overwrites any earlier content.
                body.byteStream().use { input ->
                    FileOutputStream(partialFile, existingBytes > 0L).buffered().use { output ->
                        val buffer = ByteArray(32 * 1024)
                        try {
                            while (true) {
                                // Cancellation is checked before each chunk; a cancelled download
                                // throws here and keeps its partial file for a later resume.
                                coroutineContext.ensureActive()
                                val read = input.read(buffer)
                                if (read < 0) break
                                if (read == 0) continue
                                output.write(buffer, 0, read)
                                digest.update(buffer, 0, read)
                                downloadedBytes += read
                                // Progress is the share of the full file, including resumed bytes;
                                // for example 524288 of 2097152 bytes gives 25, and a fileSize of
                                // 0 always reports 0.
                                val progress = if (totalBytes > 0L) {
                                    ((downloadedBytes * 100L) / totalBytes)
                                        .toInt()
                                        .coerceIn(0, 100)
                                } else {
                                    0
                                }
                                onState(
                                    SecureDownloadState.Downloading(
                                        percent = progress,
                                        downloadedBytes = downloadedBytes,
                                        totalBytes = totalBytes
                                    )
                                )
                            }
                        } finally {
                            // بافر پس از پایان کار صفر می‌شود تا داده در حافظه نماند.
                            buffer.fill(0)
                        }
                    }
                }
            }
            onState(SecureDownloadState.Verifying)
            // The size is checked only when the license gives a positive fileSize, while the hash
            // is always checked. A size mismatch keeps the partial for resuming, but a hash
            // mismatch deletes it so the next attempt starts over.
            if (response.fileSize > 0L && downloadedBytes != response.fileSize) {
                throw IOException("حجم فایل دریافت‌شده با اطلاعات سرور یکسان نیست.")
            }
            val actualSha256 = digest.digest().joinToString("") { "%02x".format(it) }
            if (!actualSha256.equals(response.sha256, ignoreCase = true)) {
                partialFile.delete()
                throw IOException("صحت فایل دانلودشده تأیید نشد.")
            }
            // The verified partial becomes the final file by rename; the catch below removes the
            // final file again if anything fails.
            if (!partialFile.renameTo(finalFile)) {
                throw IOException("نهایی‌سازی فایل دانلودشده ممکن نشد.")
            }
            finalFile
        } catch (exception: Throwable) {
            // در هر خطا فایل نهایی پاک می‌شود؛ فایل .part برای ادامه دانلود می‌ماند.
            finalFile.delete()
            throw exception
        }
    }

    /**
     * The traffic-stats tag applies to this thread only for the blocking call and is cleared in
     * finally even when execute throws.
     */
    internal fun executeTagged(request: okhttp3.Request): okhttp3.Response {
        TrafficStats.setThreadStatsTag(NETWORK_TRAFFIC_TAG)
        return try {
            httpClient.newCall(request).execute()
        } finally {
            TrafficStats.clearThreadStatsTag()
        }
    }

    /**
     * An IOException subclass, so existing IOException handlers still catch it.
     */
    internal class NonRetryableLicenseException(message: String) : IOException(message)

    companion object {
        /**
         * Shared by every instance through the companion, so only one import runs at a time in the
         * process.
         */
        private val importMutex = Mutex()
        private const val LOG_TAG = "BOOKSHOP_AUDIO_DL"
        private const val EPUB_LICENSE_URL = "https://books.example/api/crypto/license.php"
        private const val AUDIO_LICENSE_URL = "https://books.example/api/audio_secure_license.php"
        private const val DELIVERY_STATUS_URL =
            "https://books.example/api/audio_delivery_status.php"
        /**
         * Traffic-stats tag set by executeTagged on the calling thread.
         */
        private const val NETWORK_TRAFFIC_TAG = 0x4b5442
    }
}
