/*
 * Keeps a disk cache of remote scene assets under the app cache directory, naming each file
 * key__version.extension and accepting it only when its size and SHA-256 match the manifest.
 * synchronize filters a manifest to core and active scopes, reuses valid files, downloads PRELOAD
 * assets with byte progress, then clears .part leftovers and prunes to a size budget. obtain
 * fetches one asset on demand, and resolve finds an existing file by key and optional version
 * without any network access. Each of the three refreshes lastModified, which pruneToBudget uses
 * as its least-recently-used order.
 */
package ir.callarex.app.midgard

import android.content.Context
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class MidgardAssetCache(context: Context) {
    private val appContext = context.applicationContext
    /**
     * The directory is not created here; synchronize and obtain each create it before use, while
     * resolve just sees an empty listing if it is missing.
     */
    private val root by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { File(appContext.cacheDir, "midgard_scenes") }

    /**
     * Any exception, such as one bad key, hash or download, aborts the whole run and comes back as
     * a failed Result.
     */
    suspend fun synchronize(manifest: MidgardAssetManifestDto, activeScopes: Set<String>, onProgress: (Long, Long) -> Unit = { _, _ -> }): Result<Map<String, File>> = withContext(Dispatchers.IO) { runCatching {
        if (!root.exists() && !root.mkdirs()) throw IllegalStateException("حافظهٔ صحنه‌های میدگارد ساخته نشد.")
        // A null or blank scope becomes an empty string, so such an asset passes only if
        // activeScopes contains the empty string.
        val selectedAssets = manifest.assets.orEmpty().filter { (it.scope?.trim() ?: "").let { scope -> scope == "core" || scope in activeScopes } }
        val expected = linkedSetOf<String>()
        val localPathsByKey = linkedMapOf<String, File>()
        val preloads = selectedAssets.filter { it.download_policy?.uppercase(Locale.ROOT) == "PRELOAD" }
        // Example: PRELOAD assets of 3 MB and 5 MB give a total of 8 MB; a missing size counts as
        // zero.
        val preloadTotal = preloads.sumOf { it.size_bytes ?: 0L }
        var preloadCompletedBeforeCurrent = 0L
        onProgress(0L, preloadTotal)
        selectedAssets.forEach { asset ->
            val key = safeToken(asset.key, "کلید منبع")
            val version = safeToken(asset.version, "نسخه منبع")
            val hash = asset.sha256?.lowercase(Locale.ROOT) ?: ""
            if (!hash.matches(Regex("^[a-f0-9]{64}$"))) throw IllegalArgumentException("هش منبع ${key} معتبر نیست.")
            val file = File(root, "${key}__${version}.${extension(asset.mime_type)}")
            // The name is recorded before the validity check, so ON_DEMAND assets that are not on
            // disk are still shielded from pruning.
            expected += file.name
            val policy = asset.download_policy?.uppercase(Locale.ROOT) ?: "ON_DEMAND"
            // Touching lastModified marks a reused file as recent, which pushes it to the end of
            // the pruning order.
            if (file.isFile && valid(file, hash, asset.size_bytes)) {
                file.setLastModified(System.currentTimeMillis())
                localPathsByKey[key] = file
                if (policy == "PRELOAD") {
                    preloadCompletedBeforeCurrent += asset.size_bytes ?: 0L
                    onProgress(preloadCompletedBeforeCurrent, preloadTotal)
                }
            } else if (policy == "PRELOAD") {
                // The callback gets bytes read so far for this asset only, so 1 MB into the 5 MB
                // asset after the 3 MB one reports 4 MB of 8 MB.
                download(asset, file) { bytesRead ->
                    onProgress(preloadCompletedBeforeCurrent + bytesRead, preloadTotal)
                }
                preloadCompletedBeforeCurrent += asset.size_bytes ?: 0L
                onProgress(preloadCompletedBeforeCurrent, preloadTotal)
                localPathsByKey[key] = file
            }
        }
        // Non-ephemeral assets from every scope are also kept from pruning; an asset whose name
        // cannot be built is skipped here rather than failing the run, and a null ephemeral flag
        // does not count.
        val ephemeralPreserved = manifest.assets.orEmpty()
            .filter { it.ephemeral == false }
            .mapNotNull { asset -> runCatching { fileName(asset) }.getOrNull() }
            .toSet()
        // Leftovers of interrupted downloads
        root.listFiles().orEmpty().filter { it.name.endsWith(".part") }.forEach { it.delete() }
        pruneToBudget(expected + ephemeralPreserved)
        // The map holds valid cached assets of any policy plus PRELOAD assets downloaded in this
        // run; ON_DEMAND assets missing from disk are absent.
        localPathsByKey
    } }

    suspend fun obtain(asset: MidgardRemoteAssetDto): Result<File> = withContext(Dispatchers.IO) { runCatching {
        if (!root.exists() && !root.mkdirs()) throw IllegalStateException("حافظهٔ صحنه‌های میدگارد ساخته نشد.")
        val file = File(root, fileName(asset))
        // An absent or malformed hash makes valid return false, so download runs and its own hash
        // check then rejects the file.
        if (!file.isFile || !valid(file, asset.sha256?.lowercase(Locale.ROOT) ?: "", asset.size_bytes)) download(asset, file)
        file.setLastModified(System.currentTimeMillis())
        file
    } }

    /**
     * No hash or size check is done here; among matching files the most recently modified one
     * wins.
     */
    fun resolve(key: String, version: String? = null): File? {
        val safeKey = runCatching { safeToken(key, "کلید منبع") }.getOrNull() ?: return null
        val safeVersion = version?.let { runCatching { safeToken(it, "نسخه منبع") }.getOrNull() }
        // With a version the prefix ends in a dot, so version 1 does not match a file for version
        // 1a; without one, any version of the key matches.
        val prefix = if (safeVersion == null) "${safeKey}__" else "${safeKey}__${safeVersion}."
        return root.listFiles().orEmpty()
            .filter { it.isFile && !it.name.endsWith(".part") && it.name.startsWith(prefix) }
            .maxByOrNull { it.lastModified() }
            ?.also { it.setLastModified(System.currentTimeMillis()) }
    }

    private fun download(asset: MidgardRemoteAssetDto, target: File, onProgress: (Long) -> Unit = {}) {
        val url = verifiedUrl(asset.url)
        val expectedSize = asset.size_bytes ?: 0L
        // A missing size becomes 0 and is rejected, as is anything above 8 MiB.
        if (expectedSize !in 1..MAX_SINGLE_BYTES) throw IllegalArgumentException("حجم منبع ${asset.key} مجاز نیست.")
        val partial = File(target.parentFile, "${target.name}.part")
        partial.delete()
        try {
            val connection = (url.openConnection() as HttpURLConnection).apply {
                // Redirects are not followed, so a 3xx reply fails the HTTP_OK check below.
                instanceFollowRedirects = false
                connectTimeout = 10_000
                readTimeout = 20_000
                requestMethod = "GET"
                setRequestProperty("Accept", asset.mime_type ?: "application/octet-stream")
            }
            try {
                if (connection.responseCode != HttpURLConnection.HTTP_OK) throw IllegalArgumentException("دانلود منبع ${asset.key} کامل نشد.")
                // An unknown length is reported as -1 and skips this check; the streaming cap and
                // the final total check still apply.
                connection.contentLengthLong.let { if (it > MAX_SINGLE_BYTES || (it >= 0 && it != expectedSize)) throw IllegalArgumentException("اندازهٔ منبع ${asset.key} با فهرست سازگار نیست.") }
                var total = 0L
                connection.inputStream.use { input ->
                    partial.outputStream().use { output ->
                        val buffer = ByteArray(8 * 1024)
                        while (true) {
                            val read = input.read(buffer)
                            if (read < 0) break
                            total += read
                            if (total > MAX_SINGLE_BYTES) throw IllegalArgumentException("منبع از سقف مجاز بزرگ‌تر است.")
                            output.write(buffer, 0, read)
                            onProgress(total)
                        }
                        // Syncing the descriptor forces the bytes to disk before the rename below
                        // publishes the file.
                        output.fd.sync()
                    }
                }
                if (total != expectedSize) throw IllegalArgumentException("دانلود منبع ناقص است.")
                val hash = asset.sha256?.lowercase(Locale.ROOT) ?: ""
                if (!valid(partial, hash, expectedSize)) throw IllegalArgumentException("امضای منبع ${asset.key} معتبر نیست.")
                if (target.exists()) target.delete()
                if (!partial.renameTo(target)) throw IllegalArgumentException("ثبت منبع ${asset.key} کامل نشد.")
            } finally { connection.disconnect() }
        } finally { if (partial.exists()) partial.delete() }
    }

    private fun verifiedUrl(raw: String?): URL {
        val url = URL(raw?.trim() ?: "")
        if (!url.protocol.equals("https", ignoreCase = true)) throw IllegalArgumentException("منبع باید HTTPS باشد.")
        val host = url.host.lowercase(Locale.ROOT)
        // Only HTTPS URLs on the fixed CDN host or its subdomains are accepted.
        if (host != "cdn.example" && !host.endsWith(".cdn.example")) throw IllegalArgumentException("میزبان منبع معتبر نیست.")
        return url
    }

    private fun valid(file: File, expectedHash: String, expectedSize: Long?): Boolean {
        // A null expected size never equals the file length, so such a file always counts as
        // invalid.
        if (!file.isFile || file.length() != expectedSize || !expectedHash.matches(Regex("^[a-f0-9]{64}$"))) return false
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input -> val buffer = ByteArray(8 * 1024); while (true) { val read = input.read(buffer); if (read < 0) break; digest.update(buffer, 0, read) } }
        // Each byte becomes two lowercase hex digits, giving the 64-character form the regex
        // expects.
        return digest.digest().joinToString("") { "%02x".format(it) } == expectedHash
    }

    private fun fileName(asset: MidgardRemoteAssetDto): String =
        "${safeToken(asset.key, "کلید منبع")}__${safeToken(asset.version, "نسخه منبع")}.${extension(asset.mime_type)}"

    private fun safeToken(value: String?, label: String): String {
        val token = value?.trim() ?: ""
        // The allowed characters keep slashes and dots out of file names, so a key or version
        // cannot leave the cache directory.
        if (!token.matches(Regex("^[A-Za-z0-9_-]{1,80}$"))) throw IllegalArgumentException("$label معتبر نیست.")
        return token
    }

    /**
     * Unknown or null MIME types fall back to bin.
     */
    private fun extension(mime: String?): String = when (mime?.lowercase(Locale.ROOT)) {
        "image/webp" -> "webp"; "image/png" -> "png"; "audio/ogg" -> "ogg"; "audio/mpeg" -> "mp3"; else -> "bin"
    }

    // Removes the least recently used files outside the expected set until the cache fits its budget.
    private fun pruneToBudget(expected: Set<String>) {
        // Expected files count toward the total too; if they alone exceed the budget, the loop
        // ends with the total still over it.
        var total = root.listFiles().orEmpty().filter { it.isFile }.sumOf { it.length() }
        if (total <= MAX_CACHE_BYTES) return
        root.listFiles().orEmpty().filter { it.isFile && it.name !in expected }
            .sortedBy { it.lastModified() }
            .forEach { stale -> if (total <= MAX_CACHE_BYTES) return; val size = stale.length(); if (stale.delete()) total -= size }
    }

    companion object {
        /**
         * 8 MiB per asset and 24 MiB for the whole cache.
         */
        private const val MAX_SINGLE_BYTES = 8L * 1024L * 1024L
        private const val MAX_CACHE_BYTES = 24L * 1024L * 1024L
    }
}
