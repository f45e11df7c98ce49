// Stands in for Readium (the Readium toolkit API as this app calls it), for local runs and tests:
// readable data, containers of resources and their read errors.
package org.readium.r2.shared.util.data

import java.io.Closeable
import java.io.File
import java.util.zip.ZipFile
import org.readium.r2.shared.util.AbsoluteUrl
import org.readium.r2.shared.util.DebugError
import org.readium.r2.shared.util.Error
import org.readium.r2.shared.util.ThrowableError
import org.readium.r2.shared.util.Try
import org.readium.r2.shared.util.Url
import org.readium.r2.shared.util.resource.Resource
import org.readium.r2.shared.util.resource.StreamResource
import org.readium.r2.shared.util.toUrl

typealias ReadTry<S> = Try<S, ReadError>

/** Why bytes could not be read. */
sealed class ReadError(override val message: String, override val cause: Error?) : Error {

    /** The source could not be reached (file system, network). */
    class Access(cause: Error) : ReadError("Could not access the data: ${cause.message}", cause)

    /** The bytes were read but are not what was expected. */
    class Decoding(cause: Error? = null) : ReadError("Could not decode the data" + (cause?.let { ": ${it.message}" } ?: "."), cause) {
        constructor(message: String) : this(DebugError(message))
        constructor(exception: Exception) : this(ThrowableError(exception))
    }

    class OutOfMemory(cause: Error? = null) : ReadError("Not enough memory to read the data.", cause)

    class UnsupportedOperation(cause: Error? = null) : ReadError("The operation is not supported" + (cause?.let { ": ${it.message}" } ?: "."), cause)

    override fun toString(): String = "ReadError.${javaClass.simpleName}: $message"
}

/** Something whose bytes can be read, whole or by range. */
interface Readable : Closeable {
    suspend fun length(): ReadTry<Long>

    /** Reads [range] (inclusive, clamped to the data), or everything when null. */
    suspend fun read(range: LongRange? = null): ReadTry<ByteArray>
}

/** A set of entries addressed by relative URLs, e.g. the files of a ZIP package. */
interface Container<out E : Readable> : Closeable {
    val sourceUrl: AbsoluteUrl? get() = null

    val entries: Set<Url>

    operator fun get(url: Url): E?
}

/** Reads [range] from a stream of [length] bytes, or everything. */
internal fun java.io.InputStream.readRange(range: LongRange?, length: Long): ByteArray = use { input ->
    if (range == null) return input.readBytes()
    val first = range.first.coerceAtLeast(0)
    val last = minOf(range.last, length - 1)
    if (first > last) return ByteArray(0)
    var toSkip = first
    while (toSkip > 0) {
        val skipped = input.skip(toSkip)
        if (skipped <= 0) {
            if (input.read() < 0) return ByteArray(0)
            toSkip--
        } else {
            toSkip -= skipped
        }
    }
    input.readNBytes((last - first + 1).toInt())
}

/** The entries of a ZIP file, read through java.util.zip. */
class ZipContainer(val file: File) : Container<Resource> {
    private val zip = ZipFile(file)

    override val sourceUrl: AbsoluteUrl = file.toUrl()

    private val byUrl: Map<Url, String> = zip.entries().asSequence()
        .filterNot { it.isDirectory }
        .mapNotNull { e -> Url.fromDecodedPath(e.name.removePrefix("/"))?.let { it to e.name } }
        .toMap()

    override val entries: Set<Url> get() = byUrl.keys

    override fun get(url: Url): Resource? {
        val name = byUrl[url.removeFragment().removeQuery()] ?: return null
        val entry = zip.getEntry(name) ?: return null
        return StreamResource(null, entry.size.takeIf { it >= 0 }, mapOf("compressedLength" to entry.compressedSize)) {
            zip.getInputStream(entry)
        }
    }

    override fun close() = zip.close()
}

/** A container holding a single resource under [entryUrl], e.g. a PDF file. */
class SingleResourceContainer(private val entryUrl: Url, private val resource: Resource) : Container<Resource> {
    override val sourceUrl: AbsoluteUrl? get() = resource.sourceUrl
    override val entries: Set<Url> = setOf(entryUrl)
    override fun get(url: Url): Resource? = if (url.removeFragment().removeQuery() == entryUrl) resource else null
    override fun close() = resource.close()
}

/** A container with no entries. */
object EmptyContainer : Container<Resource> {
    override val entries: Set<Url> = emptySet()
    override fun get(url: Url): Resource? = null
    override fun close() {}
}
