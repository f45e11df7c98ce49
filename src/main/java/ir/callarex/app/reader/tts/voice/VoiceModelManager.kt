/*
 * Fetches a JSON catalog of offline voice models, installs a chosen model and its config under
 * app-private storage as root/id/version, and keeps the selected voice id in shared preferences.
 * An install streams both files into a hidden staging directory and checks their size and SHA-256.
 * It then validates the config's phoneme map and sample rate, renames the files into place, and
 * writes installed.json last. Every query and selection goes through readInstalled, so a version
 * directory counts only when its metadata matches its id, version and current file lengths. A
 * mutex serializes installs, and get hands out one shared instance per process.
 */
package ir.callarex.app.reader.tts.voice

import android.content.Context
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/** Downloads, verifies and installs offline TTS voice models. */
class VoiceModelManager private constructor(context: Context) {
    /**
     * Holding the application context keeps the singleton from retaining an Activity.
     */
    private val appContext = context.applicationContext
    private val root = File(appContext.filesDir, "tts_voice_models")
    private val preferences = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    /**
     * Serializes install calls so two installs never share a staging directory or race on the same
     * target directory.
     */
    private val installMutex = Mutex()
    /**
     * OkHttp's read timeout applies between reads, not to the whole transfer, so a long model
     * download is allowed as long as bytes keep arriving.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.MINUTES)
        .writeTimeout(30, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .build()

    /**
     * Runs on the IO dispatcher because execute() blocks the calling thread.
     */
    suspend fun fetchCatalog(): List<VoiceModelDescriptor> = withContext(Dispatchers.IO) {
        val request = Request.Builder()
            .url(CATALOG_URL)
            .header("Accept", "application/json")
            .build()

        http.newCall(request).execute().use { response ->
            val payload = response.body?.string().orEmpty()
            if (!response.isSuccessful) {
                // The error body may not be JSON; runCatching turns a parse failure into null, and
                // a null or blank message falls back to the fixed text.
                val message = payload.runCatching { JSONObject(this).optString("message") }.getOrNull()
                throw IllegalStateException(message.orEmpty().ifBlank { "فهرست صداها دریافت نشد." })
            }
            val json = JSONObject(payload)
            // An HTTP success still fails unless the JSON carries success true; a missing field
            // counts as false.
            if (!json.optBoolean("success", false)) {
                throw IllegalStateException(json.optString("message", "فهرست صداها دریافت نشد."))
            }
            // A missing voices array yields an empty list rather than an error.
            val voices = json.optJSONArray("voices") ?: return@use emptyList()
            buildList {
                for (index in 0 until voices.length()) {
                    val item = voices.optJSONObject(index) ?: continue
                    val id = item.optString("id")
                    val version = item.optString("version")
                    val modelSha = item.optString("model_sha256").lowercase()
                    val configSha = item.optString("config_sha256").lowercase()
                    // Entries whose id, version or hashes fail the patterns are skipped silently.
                    // Hashes are lowercased first, so uppercase hex from the server still passes.
                    // Because id and version become directory names, this keeps each one a single
                    // path segment: "../x" fails SAFE_VERSION.
                    if (!SAFE_ID.matches(id) || !SAFE_VERSION.matches(version) ||
                        !SHA_256.matches(modelSha) || !SHA_256.matches(configSha)) continue
                    add(
                        VoiceModelDescriptor(
                            id = id,
                            displayName = item.optString("display_name", id),
                            version = version,
                            sampleRate = item.optInt("sample_rate", 22050).coerceIn(8_000, 96_000),
                            modelUrl = item.getString("model_url"),
                            configUrl = item.getString("config_url"),
                            modelSha256 = modelSha,
                            configSha256 = configSha,
                            modelSize = item.optLong("model_size", 0),
                            configSize = item.optLong("config_size", 0),
                        ),
                    )
                }
            }
        }
    }

    /**
     * Needs a valid installed record with the catalog's sample rate; each file length is compared
     * only when the catalog gives a positive size.
     */
    fun isInstalled(descriptor: VoiceModelDescriptor): Boolean {
        val installed = readInstalled(descriptor.id, descriptor.version) ?: return false
        return installed.sampleRate == descriptor.sampleRate &&
            (descriptor.modelSize <= 0 || installed.modelFile.length() == descriptor.modelSize) &&
            (descriptor.configSize <= 0 || installed.configFile.length() == descriptor.configSize)
    }

    fun selectedVoiceId(): String? = preferences.getString(KEY_SELECTED_VOICE, null)

    /**
     * Throws IllegalStateException when not installed; only the id is stored, not the version.
     */
    fun select(descriptor: VoiceModelDescriptor) {
        check(isInstalled(descriptor)) { "مدل صدا هنوز کامل نصب نشده است." }
        preferences.edit().putString(KEY_SELECTED_VOICE, descriptor.id).apply()
    }

    /**
     * Checks only that the on-disk record is consistent, not that it matches any catalog entry.
     */
    fun selectInstalled(voice: InstalledVoiceModel) {
        check(readInstalled(voice.id, voice.version) != null) { "فایل‌های صدای نصب‌شده کامل نیستند." }
        preferences.edit().putString(KEY_SELECTED_VOICE, voice.id).apply()
    }

    /**
     * Walks two directory levels. Staging directories start with "." and so fail SAFE_ID and are
     * never listed.
     */
    fun installedVoices(): List<InstalledVoiceModel> = root.listFiles().orEmpty()
        .filter { it.isDirectory && SAFE_ID.matches(it.name) }
        .flatMap { idDir ->
            idDir.listFiles().orEmpty()
                .filter { it.isDirectory && SAFE_VERSION.matches(it.name) }
                .mapNotNull { versionDir -> readInstalled(idDir.name, versionDir.name) }
        }
        .sortedBy { it.displayName }

    /**
     * Only the id is stored, so when several valid versions exist, the one whose model file was
     * modified most recently wins. Returns null when there is no selection, the stored value fails
     * the pattern, or no version reads back.
     */
    fun selectedInstalledVoice(): InstalledVoiceModel? {
        val selected = selectedVoiceId()?.takeIf(SAFE_ID::matches) ?: return null
        return File(root, selected).listFiles().orEmpty()
            .filter { it.isDirectory && SAFE_VERSION.matches(it.name) }
            .mapNotNull { readInstalled(selected, it.name) }
            .maxByOrNull { it.modelFile.lastModified() }
    }

    suspend fun install(
        descriptor: VoiceModelDescriptor,
        onProgress: (Long, Long) -> Unit = { _, _ -> },
    ): InstalledVoiceModel = installMutex.withLock {
        withContext(Dispatchers.IO) {
            // An already installed descriptor returns its record without any network access.
            if (isInstalled(descriptor)) {
                return@withContext requireNotNull(readInstalled(descriptor.id, descriptor.version))
            }

            root.mkdirs()
            // The staging directory is wiped first to drop leftovers from an interrupted run, so
            // the following mkdirs must succeed.
            val staging = File(root, ".${descriptor.id}-${descriptor.version}.staging")
            staging.deleteRecursively()
            check(staging.mkdirs()) { "ساخت پوشهٔ موقت صدا ممکن نشد." }
            val modelPart = File(staging, "model.onnx.part")
            val configPart = File(staging, "config.json.part")

            try {
                // Config progress is offset by the model size: with a 60_000_000-byte model and a
                // 5_000-byte config, 1_000 config bytes report 60_001_000 of 60_005_000.
                val totalBytes = descriptor.modelSize + descriptor.configSize
                download(descriptor.modelUrl, modelPart, descriptor.modelSize, descriptor.modelSha256) {
                    onProgress(it, totalBytes)
                }
                download(descriptor.configUrl, configPart, descriptor.configSize, descriptor.configSha256) {
                    onProgress(descriptor.modelSize + it, totalBytes)
                }
                // The config must hold a non-empty phoneme_id_map, and its audio sample_rate must
                // equal the catalog's; a missing rate reads as 0 and fails.
                val config = JSONObject(configPart.readText(Charsets.UTF_8))
                check((config.optJSONObject("phoneme_id_map")?.length() ?: 0) > 0) {
                    "فایل تنظیمات صدا فاقد نگاشت فونم است."
                }
                val audio = config.optJSONObject("audio")
                check((audio?.optInt("sample_rate", 0) ?: 0) == descriptor.sampleRate) {
                    "نرخ نمونه‌برداری فایل صدا با فهرست سرور یکسان نیست."
                }

                // Any earlier directory for this exact version is removed, so a broken install of
                // the same version is replaced. Staging sits under root, so renameTo stays on one
                // filesystem.
                val target = File(File(root, descriptor.id), descriptor.version)
                target.deleteRecursively()
                check(target.mkdirs()) { "ساخت پوشهٔ نهایی صدا ممکن نشد." }
                val finalModel = File(target, "model.onnx")
                val finalConfig = File(target, "config.json")
                check(modelPart.renameTo(finalModel) && configPart.renameTo(finalConfig)) {
                    "انتقال نهایی فایل‌های صدا انجام نشد."
                }
                // Records the actual lengths of the final files, which readInstalled compares
                // later. Until this file exists, the version directory reads as not installed.
                val metadata = JSONObject()
                    .put("id", descriptor.id)
                    .put("display_name", descriptor.displayName)
                    .put("version", descriptor.version)
                    .put("sample_rate", descriptor.sampleRate)
                    .put("model_sha256", descriptor.modelSha256)
                    .put("config_sha256", descriptor.configSha256)
                    .put("model_size", finalModel.length())
                    .put("config_size", finalConfig.length())
                writeAtomically(File(target, "installed.json"), metadata.toString())
                // Other versions of this id are deleted only after the new one is committed.
                cleanupOldVersions(descriptor.id, descriptor.version)
                requireNotNull(readInstalled(descriptor.id, descriptor.version))
            } finally {
                // Runs on success and on failure. A target left half-built by a failure has no
                // valid installed.json and is ignored.
                staging.deleteRecursively()
            }
        }
    }

    /**
     * runCatching turns any JSON or IO exception into null. The bare return null inside the inline
     * lambda returns from readInstalled itself. The pattern check keeps a preference value or
     * directory name from escaping root.
     */
    private fun readInstalled(id: String, version: String): InstalledVoiceModel? {
        return runCatching {
            if (!SAFE_ID.matches(id) || !SAFE_VERSION.matches(version)) return null
            val directory = File(File(root, id), version)
            val metadataFile = File(directory, "installed.json")
            val model = File(directory, "model.onnx")
            val config = File(directory, "config.json")
            if (!metadataFile.isFile || !model.isFile || !config.isFile) return null
            val metadata = JSONObject(metadataFile.readText(Charsets.UTF_8))
            if (metadata.getString("id") != id || metadata.getString("version") != version ||
                metadata.getLong("model_size") != model.length() ||
                metadata.getLong("config_size") != config.length()) return null
            InstalledVoiceModel(
                id = id,
                displayName = metadata.optString("display_name", id),
                version = version,
                sampleRate = metadata.getInt("sample_rate").coerceIn(8_000, 96_000),
                modelFile = model,
                configFile = config,
            )
        }.getOrNull()
    }

    private fun download(url: String, target: File, expectedSize: Long, expectedSha256: String, onProgress: (Long) -> Unit) {
        // Non-https URLs are rejected before any request is made.
        check(url.startsWith("https://")) { "نشانی دانلود صدا امن نیست." }
        val request = Request.Builder().url(url).build()
        http.newCall(request).execute().use { response ->
            if (!response.isSuccessful) error("دانلود صدا با خطای ${response.code} متوقف شد.")
            val body = response.body ?: error("پاسخ دانلود خالی است.")
            target.outputStream().use { output ->
                body.byteStream().use { input ->
                    val buffer = ByteArray(DEFAULT_BUFFER_SIZE * 8)
                    var bytes = 0L
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        output.write(buffer, 0, read)
                        bytes += read
                        // Checked after each chunk, so an oversized stream stops early: a hard 500
                        // MiB cap always, plus the expected size when it is known.
                        check(bytes <= MAX_MODEL_BYTES) { "حجم دانلود از سقف امنی بیشتر است." }
                        check(expectedSize <= 0 || bytes <= expectedSize) { "حجم دانلود از مقدار مجاز بیشتر است." }
                        onProgress(bytes)
                    }
                    // Flushes the bytes to storage before the file is reread for hashing and later
                    // renamed.
                    output.fd.sync()
                }
            }
        }
        // A short download is caught only here, after the stream ends. The hash comes from
        // rereading the file on disk.
        check(expectedSize <= 0 || target.length() == expectedSize) { "حجم فایل دریافت‌شده کامل نیست." }
        val actualSha = MessageDigestSha256(target)
        check(actualSha.equals(expectedSha256, ignoreCase = true)) { "امضای SHA-256 فایل صدا معتبر نیست." }
    }

    /**
     * Produces two lowercase hex digits per byte, 64 characters for SHA-256.
     */
    private fun MessageDigestSha256(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(DEFAULT_BUFFER_SIZE * 8)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        return digest.digest().joinToString("") { byte -> "%02x".format(byte) }
    }

    /**
     * Writes a .tmp sibling, syncs it and renames it over the target, so readers see either the
     * old installed.json or the complete new one.
     */
    private fun writeAtomically(target: File, content: String) {
        val temporary = File(target.parentFile, target.name + ".tmp")
        temporary.outputStream().use { stream ->
            stream.write(content.toByteArray(Charsets.UTF_8))
            stream.fd.sync()
        }
        check(temporary.renameTo(target)) { "ثبت وضعیت نصب صدا انجام نشد." }
    }

    /**
     * Deletes only sibling directories that match SAFE_VERSION and differ from currentVersion.
     */
    private fun cleanupOldVersions(id: String, currentVersion: String) {
        File(root, id).listFiles().orEmpty()
            .filter { it.isDirectory && it.name != currentVersion && SAFE_VERSION.matches(it.name) }
            .forEach { it.deleteRecursively() }
    }

    companion object {
        private const val PREFS = "ketabestan_tts_voices"
        private const val KEY_SELECTED_VOICE = "selected_voice"
        private const val CATALOG_URL = "https://voices.example/api/tts_voice_catalog.php"
        /**
         * 500 × 1024 × 1024 bytes, 500 MiB.
         */
        private const val MAX_MODEL_BYTES = 500L * 1024L * 1024L
        private val SAFE_ID = Regex("^[a-z0-9_]{2,48}$")
        /**
         * The first character must be alphanumeric, so "." and ".." can never match.
         */
        private val SAFE_VERSION = Regex("^[A-Za-z0-9][A-Za-z0-9._-]{0,47}$")
        private val SHA_256 = Regex("^[a-f0-9]{64}$")

        @Volatile private var instance: VoiceModelManager? = null

        /**
         * Double-checked locking: the volatile read skips the lock once an instance exists, and
         * the second check inside synchronized stops two threads from both constructing one.
         */
        fun get(context: Context): VoiceModelManager = instance ?: synchronized(this) {
            instance ?: VoiceModelManager(context).also { instance = it }
        }
    }
}
