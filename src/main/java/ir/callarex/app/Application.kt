/*
 * Process-wide setup for the app: onCreate builds the shared services in dependency order and
 * publishes them through lateinit properties that the rest of the app reads from this instance.
 * Crash reporting, theme, dynamic colours, the session and messaging start first. The device key
 * manager then feeds the EPUB protector and the Readium wrapper, whose HTTP client, opener and
 * retrievers go with the storage directory and book repository into the bookshelf. The secure
 * publication client and reader repository are built last from those pieces. Audio and the
 * activity hosts are then started, and a background job protects stored books for a signed-in
 * user.
 */
package ir.callarex.app

import android.content.Context
import android.os.Build
import android.os.StrictMode

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.preferencesDataStore
import androidx.datastore.preferences.core.Preferences

import com.google.android.material.color.DynamicColors

import ir.callarex.app.data.BookRepository
import ir.callarex.app.data.db.AppDatabase
import ir.callarex.app.diagnostics.CrashReports
import ir.callarex.app.domain.Bookshelf
import ir.callarex.app.domain.CoverStorage
import ir.callarex.app.domain.PublicationRetriever
import ir.callarex.app.guide.GuideHost
import ir.callarex.app.messaging.MessagingRuntime
import ir.callarex.app.reader.AudioMiniPlayerHost
import ir.callarex.app.reader.AudioPlaybackCoordinator
import ir.callarex.app.reader.ReaderRepository
import ir.callarex.app.security.AudioDownloadManager
import ir.callarex.app.security.DeviceKeyManager
import ir.callarex.app.security.LocalEpubProtector
import ir.callarex.app.security.SecurePublicationClient
import ir.callarex.app.utils.SessionManager

import java.io.File
import java.util.Properties
import java.util.concurrent.Executors

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

import timber.log.Timber

class Application : android.app.Application() {

    /**
     * Assigned once in onCreate and read-only outside this class; reading any of these before
     * onCreate runs throws UninitializedPropertyAccessException.
     */
    lateinit var readium: Readium
        private set
    lateinit var bookRepository: BookRepository
        private set
    lateinit var bookshelf: Bookshelf
        private set
    /**
     * Root directory passed to cover storage and the publication retriever, resolved by
     * computeStorageDir.
     */
    lateinit var storageDir: File
    lateinit var deviceKeyManager: DeviceKeyManager
        private set
    lateinit var localEpubProtector: LocalEpubProtector
        private set
    lateinit var securePublicationClient: SecurePublicationClient
        private set
    lateinit var readerRepository: ReaderRepository
        private set

    /**
     * Created on first access; onCreate triggers that through start().
     */
    val audioPlayback: AudioPlaybackCoordinator by lazy { AudioPlaybackCoordinator(this) }

    val audioDownloads: AudioDownloadManager by lazy { AudioDownloadManager(this) }

    /**
     * MainScope combines a SupervisorJob with the main dispatcher; the migration job below
     * switches to IO.
     */
    private val coroutineScope: CoroutineScope = MainScope()

    /**
     * Preferences DataStore stored under this file name, handed to ReaderRepository for navigator
     * settings.
     */
    private val Context.navigatorPreferences: DataStore<Preferences> by preferencesDataStore(
        name = "navigator-preferences"
    )

    override fun onCreate() {
        super.onCreate()

        // Install crash reporting before anything else runs.
        CrashReports.install(this)

        // Honour the user's light/dark/system choice before any UI is created.
        AppAppearance.apply(this)

        // Material You: apply dynamic colours where the device supports them.
        DynamicColors.applyToActivitiesIfAvailable(this)

        // Restore the user's session before the library or reader opens.
        SessionManager.init(this)
        // Campaign channel, the periodic sync job and push registration; messaging reads the session.
        MessagingRuntime.init(this)

        // Built before the protector and Readium, which both take it.
        deviceKeyManager = DeviceKeyManager(this)
        localEpubProtector = LocalEpubProtector(deviceKeyManager)

        readium = Readium(this, deviceKeyManager)

        storageDir = computeStorageDir()

        val database = AppDatabase.getDatabase(this)
        bookRepository = BookRepository(database.booksDao())

        // Remove the leftover download cache directory.
        val downloadCache = File(cacheDir, "downloads")
        // Any exception here is only logged so startup continues; the same directory is still
        // passed to the retriever below as its downloads location.
        try {
            downloadCache.deleteRecursively()
        } catch (e: Exception) {
            Timber.e(e)
        }

        // The LCP service may be unavailable, in which case the retriever gets null.
        bookshelf = Bookshelf(
            bookRepository,
            CoverStorage(storageDir, readium.httpClient),
            readium.publicationOpener,
            readium.assetRetriever,
            PublicationRetriever(
                context = applicationContext,
                assetRetriever = readium.assetRetriever,
                httpClient = readium.httpClient,
                lcpService = readium.lcpService.getOrNull(),
                storageDir = storageDir,
                downloadsDir = downloadCache
            )
        )
        // Needs the bookshelf, so it is created after it.
        securePublicationClient = SecurePublicationClient(
            context = this,
            deviceKeyManager = deviceKeyManager,
            bookshelf = bookshelf
        )

        readerRepository = ReaderRepository(this, readium, bookRepository, navigatorPreferences, localEpubProtector)

        audioPlayback.start()
        // These hosts see only activities created after registration, which is why this runs in
        // onCreate.
        registerActivityLifecycleCallbacks(AudioMiniPlayerHost(this))
        registerActivityLifecycleCallbacks(GuideHost())

        coroutineScope.launch(Dispatchers.IO) {
            // Stored books are only processed while a phone number is in the session; each book is
            // handled separately, so one failure is logged and the rest continue.
            if (SessionManager.currentPhone == null) return@launch
            bookRepository.allBooksOnce().forEach { book ->
                runCatching { localEpubProtector.protectIfNeeded(book) }
                    .onFailure { Timber.w(it, "Could not migrate legacy EPUB ${book.id}.") }
            }
        }
    }

    /**
     * Reads configs/config.properties from assets, and a missing file throws and aborts onCreate.
     * useExternalFileDir defaults to false, and toBoolean accepts "true" in any case, which picks
     * the app-specific external directory instead of internal files; the path always ends with a
     * slash.
     */
    private fun computeStorageDir(): File {
        val assetManager = assets
        val properties = Properties().apply {
            assetManager.open("configs/config.properties").use { load(it) }
        }
        val useExternalFileDir: Boolean =
            properties.getProperty("useExternalFileDir", "false").toBoolean()
        val absolutePath: String =
            if (useExternalFileDir) {
                getExternalFilesDir(null)?.path + "/"
            } else {
                filesDir?.path + "/"
            }
        return File(absolutePath)
    }

    private fun enableStrictMode() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return
        val executor = Executors.newSingleThreadExecutor()
        StrictMode.setThreadPolicy(
            StrictMode.ThreadPolicy.Builder()
                .detectAll()
                .penaltyListener(executor) { violation ->
                    Timber.e(violation, "Thread policy violation")
                }
                .build()
        )
        StrictMode.setVmPolicy(
            StrictMode.VmPolicy.Builder()
                .detectAll()
                .penaltyListener(executor) { violation ->
                    Timber.e(violation, "VM policy violation")
                }
                .build()
        )
    }
}
