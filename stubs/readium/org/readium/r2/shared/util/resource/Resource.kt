// Stands in for Readium (the Readium toolkit API as this app calls it), for local runs and tests:
// resources (files, ZIP entries, bytes) and resources transformed on the fly.
package org.readium.r2.shared.util.resource

import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.RandomAccessFile
import org.readium.r2.shared.util.AbsoluteUrl
import org.readium.r2.shared.util.ThrowableError
import org.readium.r2.shared.util.Try
import org.readium.r2.shared.util.data.ReadError
import org.readium.r2.shared.util.data.ReadTry
import org.readium.r2.shared.util.data.Readable
import org.readium.r2.shared.util.data.readRange
import org.readium.r2.shared.util.toUrl

/** Readable data with a source and properties. */
interface Resource : Readable {
    val sourceUrl: AbsoluteUrl?

    suspend fun properties(): ReadTry<Properties>

    /** Free-form properties of a resource, e.g. its length in a ZIP. */
    class Properties(properties: Map<String, Any> = emptyMap()) : Map<String, Any> by properties
}

/** Reads an exception as a [ReadError]. */
internal inline fun <T> readCatching(block: () -> T): ReadTry<T> = try {
    Try.success(block())
} catch (e: OutOfMemoryError) {
    Try.failure(ReadError.OutOfMemory(ThrowableError(e)))
} catch (e: IOException) {
    Try.failure(ReadError.Access(ThrowableError(e)))
} catch (e: Exception) {
    Try.failure(ReadError.Decoding(e))
}

/** A resource opened anew from [open] on each read, e.g. a ZIP entry. */
class StreamResource(
    override val sourceUrl: AbsoluteUrl?,
    private val knownLength: Long?,
    private val props: Map<String, Any> = emptyMap(),
    private val open: () -> InputStream,
) : Resource {
    override suspend fun properties(): ReadTry<Resource.Properties> = Try.success(Resource.Properties(props))

    override suspend fun length(): ReadTry<Long> =
        knownLength?.let { Try.success(it) } ?: readCatching { open().use { it.readBytes().size.toLong() } }

    override suspend fun read(range: LongRange?): ReadTry<ByteArray> =
        readCatching { open().readRange(range, knownLength ?: Long.MAX_VALUE) }

    override fun close() {}
}

/** A file read with random access. */
class FileResource(val file: File) : Resource {
    override val sourceUrl: AbsoluteUrl = file.toUrl()

    override suspend fun properties(): ReadTry<Resource.Properties> = Try.success(Resource.Properties())

    override suspend fun length(): ReadTry<Long> =
        if (file.isFile) Try.success(file.length()) else Try.failure(ReadError.Access(ThrowableError(IOException("No file: $file"))))

    override suspend fun read(range: LongRange?): ReadTry<ByteArray> = readCatching {
        RandomAccessFile(file, "r").use { raf ->
            val first = range?.first?.coerceAtLeast(0) ?: 0L
            val last = minOf(range?.last ?: Long.MAX_VALUE, raf.length() - 1)
            if (first > last) return@use ByteArray(0)
            val out = ByteArray((last - first + 1).toInt())
            raf.seek(first)
            raf.readFully(out)
            out
        }
    }

    override fun close() {}
}

/** A resource held in memory. */
class BytesResource(private val bytes: ByteArray, override val sourceUrl: AbsoluteUrl? = null) : Resource {
    override suspend fun properties(): ReadTry<Resource.Properties> = Try.success(Resource.Properties())
    override suspend fun length(): ReadTry<Long> = Try.success(bytes.size.toLong())
    override suspend fun read(range: LongRange?): ReadTry<ByteArray> = Try.success(bytes.slice(range))
    override fun close() {}
}

internal fun ByteArray.slice(range: LongRange?): ByteArray {
    if (range == null) return copyOf()
    val first = range.first.coerceAtLeast(0).coerceAtMost(size.toLong()).toInt()
    val last = minOf(range.last, size.toLong() - 1)
    return if (first > last) ByteArray(0) else copyOfRange(first, last.toInt() + 1)
}

/**
 * A resource whose whole content is [transform]ed from [source], e.g. decrypted. Ranges are cut
 * from the transformed bytes, which are kept in memory when [cacheBytes] is true.
 */
abstract class TransformingResource(
    private val source: Resource,
    private val cacheBytes: Boolean = true,
) : Resource {
    private var cache: ByteArray? = null

    override val sourceUrl: AbsoluteUrl? get() = source.sourceUrl

    abstract suspend fun transform(data: ReadTry<ByteArray>): ReadTry<ByteArray>

    override suspend fun properties(): ReadTry<Resource.Properties> = source.properties()

    private suspend fun bytes(): ReadTry<ByteArray> {
        cache?.let { return Try.success(it) }
        val result = transform(source.read())
        if (cacheBytes && result is Try.Success) cache = result.value
        return result
    }

    override suspend fun length(): ReadTry<Long> = bytes().map { it.size.toLong() }

    override suspend fun read(range: LongRange?): ReadTry<ByteArray> = bytes().map { data ->
        // Without a cache the transformed array is ours to hand out as is.
        when {
            cacheBytes -> data.slice(range)
            range == null -> data
            else -> data.slice(range).also { data.fill(0) }
        }
    }

    override fun close() {
        cache?.fill(0)
        cache = null
        source.close()
    }
}
