// Stands in for Readium (the Readium toolkit API as this app calls it), for local runs and tests:
// services computed from an opened publication (cover, positions).
package org.readium.r2.shared.publication.services

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import kotlin.math.ceil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.readium.r2.shared.publication.Link
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.publication.Publication
import org.readium.r2.shared.publication.opds.images
import org.readium.r2.shared.util.Try
import org.readium.r2.shared.util.mediatype.MediaType

/** The link of the cover: rel "cover", else the first catalog image, else the first page of an image book. */
val Publication.coverLink: Link?
    get() = linkWithRel("cover")
        ?: images.firstOrNull()
        ?: readingOrder.firstOrNull()?.takeIf { conformsTo(Publication.Profile.DIVINA) }

/** The cover decoded from the publication's own resources, or null. */
suspend fun Publication.cover(): Bitmap? = withContext(Dispatchers.IO) {
    val link = coverLink ?: return@withContext null
    val bytes = (get(link)?.read() as? Try.Success)?.value ?: return@withContext null
    BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
}

private const val EPUB_CHARS_PER_POSITION = 1024L

/**
 * One locator per page of the reading order: for EPUB one per 1024 bytes of each resource, for
 * images, PDF and audio one per resource; each with its position and total progression.
 */
suspend fun Publication.positions(): List<Locator> = withContext(Dispatchers.IO) {
    val counts = readingOrder.map { link ->
        val reflowable = link.mediaType?.isHtml == true
        if (!reflowable) {
            1
        } else {
            val length = (get(link)?.length() as? Try.Success)?.value ?: 0L
            ceil(length.toDouble() / EPUB_CHARS_PER_POSITION).toInt().coerceAtLeast(1)
        }
    }
    val total = counts.sum()
    var position = 0
    readingOrder.zip(counts).flatMap { (link, count) ->
        (0 until count).map { i ->
            position++
            Locator(
                href = link.href,
                mediaType = link.mediaType ?: MediaType.BINARY,
                title = link.title,
                locations = Locator.Locations(
                    progression = i.toDouble() / count,
                    position = position,
                    totalProgression = (position - 1).toDouble() / total,
                ),
            )
        }
    }
}

/** The positions grouped by reading order resource. */
suspend fun Publication.positionsByReadingOrder(): List<List<Locator>> {
    val all = positions()
    return readingOrder.map { link -> all.filter { it.href == link.href } }
}
