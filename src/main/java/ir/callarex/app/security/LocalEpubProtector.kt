/*
 * Turns a plaintext EPUB on local storage into an encrypted archive that takes the original file's
 * name. protectIfNeeded moves the work onto the IO dispatcher and runs every call through one
 * mutex. protect decides whether the book qualifies, makes a fresh content key and swaps the
 * files, while encryptZip writes the new archive. Every entry except the mimetype, directories and
 * container.xml is sealed with AES-GCM, and a JSON manifest of per-entry nonces and sizes is
 * written as the last entry. The content key goes to DeviceKeyManager before the swap and is
 * zeroed afterwards.
 */
package ir.callarex.app.security

import android.util.Base64
import ir.callarex.app.data.model.Book
import ir.callarex.app.utils.SessionManager
import java.io.File
import java.security.SecureRandom
import java.util.UUID
import java.util.zip.CRC32
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlin.text.Charsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject
import org.readium.r2.shared.util.mediatype.MediaType

/**
 * Encrypts legacy plaintext EPUBs in place, one at a time.
 */
class LocalEpubProtector(private val deviceKeyManager: DeviceKeyManager) {

    /**
     * Shared by all books this instance handles, so two conversions never write temp or backup
     * files at the same time.
     */
    private val migrationMutex = Mutex()

    /**
     * Returns true only when the file on disk was replaced; false means the book was skipped, and
     * conversion errors propagate as exceptions.
     */
    suspend fun protectIfNeeded(book: Book): Boolean = withContext(Dispatchers.IO) {
        migrationMutex.withLock {
            protect(book)
        }
    }

    private fun protect(book: Book): Boolean {
        if (book.mediaType != MediaType.EPUB) return false

        // URLs that do not resolve to an existing regular file are skipped rather than treated as
        // errors.
        val source = book.url.toFile()?.takeIf(File::isFile) ?: return false
        // Already protected archives and LCP-licensed books are left untouched.
        ZipFile(source).use { zip ->
            if (zip.getEntry("META-INF/ketabestan.json") != null) return false
            if (zip.getEntry("META-INF/license.lcpl") != null ||
                zip.getEntry("license.lcpl") != null
            ) {
                return false
            }
        }

        // The content key is wrapped for the signed-in phone, so without one the call throws
        // before any file is written.
        val phone = SessionManager.currentPhone
            ?: throw IllegalStateException("برای ایمن‌سازی نسخهٔ قدیمی کتاب ابتدا وارد حساب شوید.")
        val assetId = UUID.randomUUID().toString()
        // For example, "local-" followed by the random UUID, giving each protected book its own
        // key entry.
        val keyId = "local-$assetId"
        val contentKey = ByteArray(32).also { SecureRandom().nextBytes(it) }
        val newFile = File(source.parentFile, "${source.name}.protected-part")
        val oldCopy = File(source.parentFile, "${source.name}.plaintext-backup")
        // Leftovers from an interrupted earlier run are removed so the renames below start from a
        // clean state.
        newFile.delete()
        oldCopy.delete()

        try {
            encryptZip(source, newFile, assetId, keyId, contentKey)
            // The key is saved before the swap, so the encrypted file never replaces the original
            // without a stored key; if saving throws, the original is still in place.
            deviceKeyManager.wrapAndSaveLocalContentKey(keyId, phone, contentKey)
            // The original is kept as a backup first; if the second rename fails, the backup is
            // moved back before throwing.
            if (!source.renameTo(oldCopy)) {
                throw IllegalStateException("ساخت نسخهٔ بازگشت فایل قدیمی ممکن نشد.")
            }
            if (!newFile.renameTo(source)) {
                oldCopy.renameTo(source)
                throw IllegalStateException("جایگزینی فایل رمزشده ممکن نشد.")
            }
            oldCopy.delete()
            return true
        } finally {
            contentKey.fill(0)
            newFile.delete()
            if (!source.exists() && oldCopy.exists()) oldCopy.renameTo(source)
        }
    }

    private fun encryptZip(
        source: File,
        destination: File,
        assetId: String,
        keyId: String,
        contentKey: ByteArray
    ) {
        // This first pass only validates: the mimetype entry must exist and, after trimming, equal
        // the EPUB type, or nothing is written.
        ZipFile(source).use { zip ->
            zip.getEntry("mimetype")?.let {
                val kind = zip.getInputStream(it).bufferedReader(Charsets.UTF_8).use { reader ->
                    reader.readText().trim()
                }
                if (kind != "application/epub+zip") {
                    throw IllegalStateException("فایل قدیمی یک EPUB استاندارد نیست.")
                }
            } ?: throw IllegalStateException("فایل قدیمی ساختار استاندارد EPUB ندارد.")
        }

        val manifest = JSONObject()
        ZipFile(source).use { zip ->
            ZipOutputStream(destination.outputStream().buffered()).use { output ->
                // EPUB requires an uncompressed mimetype entry first.
                val mimetypeBytes = "application/epub+zip".toByteArray(Charsets.UTF_8)
                // A STORED entry needs its size, compressed size and CRC set before putNextEntry,
                // because ZipOutputStream does not compute them for uncompressed data.
                val mimetype = ZipEntry("mimetype").apply {
                    method = ZipEntry.STORED
                    size = mimetypeBytes.size.toLong()
                    compressedSize = mimetypeBytes.size.toLong()
                    crc = CRC32().run {
                        update(mimetypeBytes)
                        value
                    }
                }
                output.putNextEntry(mimetype)
                output.write(mimetypeBytes)
                output.closeEntry()

                val entries = zip.entries()
                while (entries.hasMoreElements()) {
                    val entry = entries.nextElement()
                    // The source mimetype is replaced by the one written above, and any existing
                    // manifest is dropped so the new one is the only copy.
                    if (entry.name == "mimetype" || entry.name == MANIFEST_PATH) continue
                    if (entry.isDirectory) {
                        output.putNextEntry(ZipEntry(entry.name))
                        output.closeEntry()
                        continue
                    }

                    output.putNextEntry(ZipEntry(entry.name))
                    // container.xml is copied as plaintext without a manifest record.
                    if (entry.name == "META-INF/container.xml") {
                        zip.getInputStream(entry).use { it.copyTo(output) }
                        output.closeEntry()
                        continue
                    }

                    // A fresh 12-byte nonce per entry keeps nonces from repeating under the shared
                    // content key.
                    val nonce = ByteArray(12).also(SecureRandom()::nextBytes)
                    // The AAD ties each ciphertext to this asset, key and entry name, so
                    // ciphertext moved under another name fails authentication.
                    val aad = "$assetId\n$keyId\n${entry.name}".toByteArray(Charsets.UTF_8)
                    val cipher = Cipher.getInstance("AES/GCM/NoPadding").apply {
                        init(
                            Cipher.ENCRYPT_MODE,
                            SecretKeySpec(contentKey, "AES"),
                            GCMParameterSpec(128, nonce)
                        )
                        updateAAD(aad)
                    }
                    var plainBytes = 0L
                    val buffer = ByteArray(32 * 1024)
                    zip.getInputStream(entry).use { input ->
                        while (true) {
                            val read = input.read(buffer)
                            if (read < 0) break
                            if (read == 0) continue
                            plainBytes += read
                            // update can return null when no output is ready yet, hence the safe
                            // call.
                            cipher.update(buffer, 0, read)?.let(output::write)
                        }
                    }
                    buffer.fill(0)
                    // doFinal emits the remaining ciphertext plus the 16-byte tag, matching
                    // tag_bytes; a 1000-byte entry becomes 1016 bytes.
                    output.write(cipher.doFinal())
                    output.closeEntry()
                    // The nonce and AAD are stored Base64-encoded per entry name, together with
                    // the original length.
                    manifest.put(
                        entry.name,
                        JSONObject()
                            .put("nonce", Base64.encodeToString(nonce, Base64.NO_WRAP))
                            .put("aad", Base64.encodeToString(aad, Base64.NO_WRAP))
                            .put("plain_size", plainBytes)
                            .put("tag_bytes", 16)
                    )
                }

                // Written after the loop because the entries manifest is only complete once every
                // entry is encrypted.
                val header = JSONObject()
                    .put("format", "ketabestan-protected-epub")
                    .put("version", 1)
                    .put("algorithm", "AES-256-GCM")
                    .put("asset_id", assetId)
                    .put("key_id", keyId)
                    .put("entries", manifest)
                output.putNextEntry(ZipEntry(MANIFEST_PATH))
                output.write(header.toString().toByteArray(Charsets.UTF_8))
                output.closeEntry()
            }
        }
    }

    companion object {
        /**
         * The same path that protect checks to detect an already protected archive.
         */
        private const val MANIFEST_PATH = "META-INF/ketabestan.json"
    }
}
