/*
 * Opens protected EPUB and audiobook containers for Readium by decrypting their resources with
 * AES-GCM, guided by a JSON manifest stored inside the container. `open` reads and checks that
 * manifest and asks `DeviceKeyManager` to unwrap the content key named by `key_id`. It then builds
 * a map from entry path to sizes, nonces, AAD and optional chunk tables. The map and the key go to
 * `DecryptingContainer`, which decrypts each listed resource either whole or chunk by chunk and
 * passes unlisted entries through unchanged. The one content key array is shared by the container
 * and every resource it hands out, and it is zeroed when the container closes.
 */
package ir.callarex.app.security

import android.util.Base64
import java.util.concurrent.atomic.AtomicBoolean
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlin.math.max
import kotlin.math.min
import org.json.JSONObject
import org.readium.r2.shared.publication.protection.ContentProtection
import org.readium.r2.shared.util.AbsoluteUrl
import org.readium.r2.shared.util.Try
import org.readium.r2.shared.util.Url
import org.readium.r2.shared.util.asset.Asset
import org.readium.r2.shared.util.asset.ContainerAsset
import org.readium.r2.shared.util.data.Container
import org.readium.r2.shared.util.data.ReadError
import org.readium.r2.shared.util.data.ReadTry
import org.readium.r2.shared.util.resource.Resource
import org.readium.r2.shared.util.resource.TransformingResource

internal class KetabestanContentProtection(
    private val deviceKeyManager: DeviceKeyManager,
) : ContentProtection {
    /**
     * Succeeds only when the manifest parses, names a supported format with version 1 and
     * AES-256-GCM, the key unwraps, and every object entry is well formed. Otherwise it returns a
     * single failure.
     */
    override suspend fun open(
        asset: Asset,
        credentials: String?,
        allowUserInteraction: Boolean,
    ): Try<ContentProtection.OpenResult, ContentProtection.OpenError> {
        // Only a container asset can be searched for the manifest path, so other asset kinds are
        // reported as not supported rather than as read errors.
        if (asset !is ContainerAsset) {
            return Try.failure(ContentProtection.OpenError.AssetNotSupported())
        }
        val manifestUrl = Url(MANIFEST_PATH)
            ?: return Try.failure(ContentProtection.OpenError.AssetNotSupported())
        val manifestResource = asset.container[manifestUrl]
            ?: return Try.failure(ContentProtection.OpenError.AssetNotSupported())

        // The manifest resource is closed right after its single full read, before the result is
        // inspected, so it is released on both outcomes.
        return when (val manifestData = manifestResource.read().also { manifestResource.close() }) {
            is Try.Failure -> Try.failure(ContentProtection.OpenError.Reading(manifestData.value))
            is Try.Success -> {
                val manifestBytes = manifestData.value
                // The `finally` block wipes the raw manifest bytes whether or not parsing
                // succeeds. A parse exception becomes a decoding read error.
                val manifestJson = try {
                    JSONObject(String(manifestBytes, Charsets.UTF_8))
                } catch (e: Exception) {
                    manifestBytes.fill(0)
                    return Try.failure(ContentProtection.OpenError.Reading(ReadError.Decoding(e)))
                } finally {
                    manifestBytes.fill(0)
                }
                // `optString` gives an empty string and `optInt` gives 0 for missing keys, so a
                // manifest lacking any of these fields counts as unsupported rather than
                // malformed.
                if (manifestJson.optString("format") !in SUPPORTED_FORMATS ||
                    manifestJson.optInt("version") != 1 ||
                    manifestJson.optString("algorithm") != "AES-256-GCM"
                ) {
                    return Try.failure(ContentProtection.OpenError.AssetNotSupported())
                }
                val keyId = manifestJson.optString("key_id")
                val entries = manifestJson.optJSONObject("entries")
                    ?: return Try.failure(ContentProtection.OpenError.Reading(ReadError.Decoding("راهنمای منابع رمز\u200cشده ناقص است.")))
                // Any exception from unwrapping is reported as a decoding error, and no entries
                // are parsed.
                val contentKey = try {
                    deviceKeyManager.unwrapContentKey(keyId)
                } catch (e: Exception) {
                    return Try.failure(ContentProtection.OpenError.Reading(ReadError.Decoding(e)))
                }
                val encryptedEntries = mutableMapOf<String, EncryptedEntry>()
                // Paths whose value is not a JSON object are skipped, so the container later
                // serves them undecrypted.
                for (path in entries.keys()) {
                    val entry = entries.optJSONObject(path) ?: continue
                    try {
                        // `plain_size` is required for both layouts. The chunked layout is chosen
                        // only when the format string matches and a `chunks` array exists;
                        // otherwise `nonce` and `aad` must be present at entry level.
                        val plainSize = entry.getLong("plain_size")
                        val chunksJson = entry.optJSONArray("chunks")
                        if (entry.optString("format") == CHUNKED_FORMAT && chunksJson != null) {
                            val chunks = buildList {
                                for (index in 0 until chunksJson.length()) {
                                    val chunk = chunksJson.getJSONObject(index)
                                    add(
                                        EncryptedChunk(
                                            cipherOffset = chunk.getLong("cipher_offset"),
                                            cipherSize = chunk.getLong("cipher_size"),
                                            plainOffset = chunk.getLong("plain_offset"),
                                            plainSize = chunk.getLong("plain_size"),
                                            nonce = Base64.decode(chunk.getString("nonce"), Base64.DEFAULT),
                                            aad = Base64.decode(chunk.getString("aad"), Base64.DEFAULT),
                                            tagBytes = chunk.optInt("tag_bytes", 16),
                                        ),
                                    )
                                }
                            }
                            // Throws `IllegalArgumentException` on a bad chunk table, which the
                            // catch below turns into a decoding error.
                            validateChunks(chunks = chunks, totalPlainSize = plainSize)
                            encryptedEntries[path] = EncryptedEntry(plainSize = plainSize, chunks = chunks)
                        } else {
                            encryptedEntries[path] = EncryptedEntry(
                                nonce = Base64.decode(entry.getString("nonce"), Base64.DEFAULT),
                                aad = Base64.decode(entry.getString("aad"), Base64.DEFAULT),
                                plainSize = plainSize,
                                tagBytes = entry.optInt("tag_bytes", 16),
                            )
                        }
                    } catch (e: Exception) {
                        // One bad entry fails the whole open, and the unwrapped key is wiped
                        // because no container will own it.
                        contentKey.fill(0)
                        return Try.failure(ContentProtection.OpenError.Reading(ReadError.Decoding(e)))
                    }
                }
                Try.success(
                    ContentProtection.OpenResult(
                        ContainerAsset(
                            format = asset.format,
                            container = DecryptingContainer(asset.container, encryptedEntries, contentKey),
                        ),
                    ),
                )
            }
        }
    }

    /**
     * Wraps the source container, so URLs and the entry set are unchanged and only the contents of
     * listed paths are decrypted on access.
     */
    private class DecryptingContainer(
        private val source: Container<Resource>,
        private val encryptedEntries: Map<String, EncryptedEntry>,
        private val contentKey: ByteArray,
    ) : Container<Resource> {
        /**
         * Guards both lookups and close. After close, `get` returns null instead of handing out
         * resources tied to a wiped key.
         */
        private val closed = AtomicBoolean(false)

        override val sourceUrl: AbsoluteUrl? get() = source.sourceUrl

        override val entries: Set<Url> get() = source.entries

        override fun get(url: Url): Resource? {
            if (closed.get()) return null
            val resource = source[url] ?: return null
            // Manifest keys carry no leading slash. For example, `/OEBPS/ch1.xhtml` is looked up
            // as `OEBPS/ch1.xhtml`, and the full URL string is used when there is no path.
            val path = url.path?.removePrefix("/") ?: url.toString()
            val encryptedEntry = encryptedEntries[path] ?: return resource
            // A non-empty chunk list marks a chunked entry, since `validateChunks` rejects empty
            // tables. Single-shot entries always have an empty list.
            return if (encryptedEntry.chunks.isNotEmpty()) {
                ChunkDecryptingResource(resource, contentKey, encryptedEntry)
            } else {
                DecryptingResource(resource, contentKey, encryptedEntry)
            }
        }

        override fun close() {
            // `compareAndSet` lets only the first call wipe the key and close the source, so
            // repeated closes are harmless.
            if (!closed.compareAndSet(false, true)) return
            contentKey.fill(0)
            source.close()
        }
    }

    /**
     * Decrypts a resource as one GCM message. `TransformingResource` supplies the full ciphertext
     * to `transform`.
     */
    private class DecryptingResource(
        resource: Resource,
        private val contentKey: ByteArray,
        private val entry: EncryptedEntry,
    ) : TransformingResource(resource, false) {
        /**
         * Reports the manifest's plaintext size without reading or decrypting anything.
         */
        override suspend fun length(): ReadTry<Long> = Try.success(entry.plainSize)

        override suspend fun transform(data: ReadTry<ByteArray>): ReadTry<ByteArray> =
            when (data) {
                is Try.Failure -> Try.failure(data.value)
                is Try.Success -> try {
                    val encrypted = data.value
                    // A buffer shorter than the tag cannot hold one. With a 16-byte tag, a 10-byte
                    // input fails here before any cipher work.
                    if (encrypted.size < entry.tagBytes) {
                        data.value.fill(0)
                        Try.failure(ReadError.Decoding("منبع رمز\u200cشده کوتاه یا آسیب\u200cدیده است."))
                    } else {
                    val cipher = Cipher.getInstance("AES/GCM/NoPadding").apply {
                        init(
                            Cipher.DECRYPT_MODE,
                            SecretKeySpec(contentKey, "AES"),
                            GCMParameterSpec(entry.tagBytes * 8, requireNotNull(entry.nonce)),
                        )
                        updateAAD(requireNotNull(entry.aad))
                    }
                    // `doFinal` checks the tag over the ciphertext and AAD and throws on mismatch,
                    // which the catch below turns into a decoding error.
                    val plain = cipher.doFinal(encrypted)
                    encrypted.fill(0)
                    // Output must match the manifest size exactly; otherwise the plaintext is
                    // wiped and the read fails.
                    if (plain.size.toLong() != entry.plainSize) {
                        plain.fill(0)
                        Try.failure(ReadError.Decoding("طول منبع رمزگشایی\u200cشده معتبر نیست."))
                    } else {
                        Try.success(plain)
                    }
                    }
                } catch (e: Exception) {
                    data.value.fill(0)
                    Try.failure(ReadError.Decoding(e))
                }
            }
    }

    /**
     * Serves byte ranges by decrypting only the chunks that overlap them, each as its own
     * authenticated GCM message.
     */
    private class ChunkDecryptingResource(
        private val resource: Resource,
        private val contentKey: ByteArray,
        private val entry: EncryptedEntry,
    ) : Resource {
        override val sourceUrl: AbsoluteUrl? get() = resource.sourceUrl
        override suspend fun length(): ReadTry<Long> = Try.success(entry.plainSize)
        override suspend fun properties() = resource.properties()

        override suspend fun read(range: LongRange?): ReadTry<ByteArray> {
            // A null range means the whole plaintext. For `plainSize` 0 this yields `0..-1`, which
            // the empty check below catches.
            val requested = range ?: 0L..entry.plainSize.minus(1)
            // Clamps to valid plaintext. For `plainSize` 100, a request of `90..200` becomes
            // `90..99`, giving 10 output bytes.
            val first = max(0L, requested.first)
            val last = min(entry.plainSize - 1, requested.last)
            if (entry.plainSize == 0L || first > last) return Try.success(ByteArray(0))
            val outputLength = last - first + 1
            // The result is one array, so the clamped length must fit in an `Int`.
            if (outputLength > Int.MAX_VALUE) return Try.failure(ReadError.Decoding("بازه درخواستی فصل بیش از حد بزرگ است."))
            val output = ByteArray(outputLength.toInt())
            // Only the chunks overlapping the requested range are read and decrypted.
            for (chunk in entry.chunks) {
                val chunkLast = chunk.plainOffset + chunk.plainSize - 1
                if (chunkLast < first || chunk.plainOffset > last) continue
                // `until` excludes the end. A chunk at cipher offset 1040 of size 1040 reads bytes
                // `1040..2079`.
                val encryptedResult = resource.read(
                    chunk.cipherOffset until (chunk.cipherOffset + chunk.cipherSize),
                )
                val encrypted = when (encryptedResult) {
                    is Try.Failure -> return Try.failure(encryptedResult.value)
                    is Try.Success -> encryptedResult.value
                }
                val plain = try {
                    // A short read is rejected before decryption. The catch wipes both the
                    // ciphertext and the partly filled output.
                    if (encrypted.size.toLong() != chunk.cipherSize) error("طول قاب رمز\u200cشده معتبر نیست.")
                    val cipher = Cipher.getInstance("AES/GCM/NoPadding").apply {
                        init(
                            Cipher.DECRYPT_MODE,
                            SecretKeySpec(contentKey, "AES"),
                            GCMParameterSpec(chunk.tagBytes * 8, chunk.nonce),
                        )
                        updateAAD(chunk.aad)
                    }
                    cipher.doFinal(encrypted)
                } catch (e: Exception) {
                    encrypted.fill(0)
                    output.fill(0)
                    return Try.failure(ReadError.Decoding(e))
                } finally {
                    encrypted.fill(0)
                }
                // Each chunk must decrypt to its listed size, so the copy offsets below stay
                // within `plain`.
                if (plain.size.toLong() != chunk.plainSize) {
                    plain.fill(0)
                    output.fill(0)
                    return Try.failure(ReadError.Decoding("طول قاب رمزگشایی\u200cشده معتبر نیست."))
                }
                // Example with 1024-byte plaintext chunks and a request of `1000..1100`. Chunk 0
                // copies `plain[1000..1023]` to output offset 0. Chunk 1 (`1024..2047`) copies
                // `plain[0..76]` to offset 24, for 101 bytes in total.
                val intersectionFirst = max(first, chunk.plainOffset)
                val intersectionLast = min(last, chunkLast)
                plain.copyInto(
                    destination = output,
                    destinationOffset = (intersectionFirst - first).toInt(),
                    startIndex = (intersectionFirst - chunk.plainOffset).toInt(),
                    endIndex = (intersectionLast - chunk.plainOffset + 1).toInt(),
                )
                // Each decrypted chunk is wiped once its overlapping part is copied out.
                plain.fill(0)
            }
            return Try.success(output)
        }

        /**
         * Closes only the underlying resource; the shared key belongs to the container.
         */
        override fun close() = resource.close()
    }

    /**
     * Single-shot entries set `nonce` and `aad` and leave `chunks` empty. Chunked entries leave
     * `nonce` and `aad` null and carry their parameters per chunk.
     */
    private data class EncryptedEntry(
        val nonce: ByteArray? = null,
        val aad: ByteArray? = null,
        val plainSize: Long,
        val tagBytes: Int = 16,
        val chunks: List<EncryptedChunk> = emptyList(),
    )

    /**
     * Offsets locate the chunk in the stored ciphertext and in the logical plaintext. Each chunk
     * has its own nonce, AAD and tag length.
     */
    private data class EncryptedChunk(
        val cipherOffset: Long,
        val cipherSize: Long,
        val plainOffset: Long,
        val plainSize: Long,
        val nonce: ByteArray,
        val aad: ByteArray,
        val tagBytes: Int,
    )

    companion object {
        private const val CHUNKED_FORMAT = "chunked-aes-gcm-v1"
        private const val MANIFEST_PATH = "META-INF/ketabestan.json"
        private val SUPPORTED_FORMATS = setOf("ketabestan-protected-epub", "ketabestan-protected-audiobook")

        /**
         * Chunks must tile both streams from zero without gaps or overlap. For example, if chunk 0
         * has 1024 plaintext and 1040 cipher bytes, chunk 1 must start at plaintext 1024 and
         * cipher 1040.
         */
        private fun validateChunks(chunks: List<EncryptedChunk>, totalPlainSize: Long) {
            require(chunks.isNotEmpty()) { "راهنمای قاب\u200cهای رمز\u200cشده خالی است." }
            var nextPlain = 0L
            var nextCipher = 0L
            for (chunk in chunks) {
                require(chunk.plainOffset == nextPlain && chunk.cipherOffset == nextCipher) { "ترتیب قاب\u200cهای رمز\u200cشده معتبر نیست." }
                // Each ciphertext must be longer than its tag, and each plaintext must be
                // non-empty.
                require(chunk.cipherSize > chunk.tagBytes && chunk.plainSize > 0) { "اندازه قاب رمز\u200cشده معتبر نیست." }
                require(chunk.nonce.size == 12 && chunk.tagBytes == 16) { "پارامتر رمزگذاری قاب معتبر نیست." }
                nextPlain += chunk.plainSize
                nextCipher += chunk.cipherSize
            }
            // The chunk plaintext sizes must add up to the entry's `plain_size`, so `length()` and
            // range clamping agree with the chunks.
            require(nextPlain == totalPlainSize) { "طول فصل با راهنمای قاب\u200cها سازگار نیست." }
        }
    }
}
