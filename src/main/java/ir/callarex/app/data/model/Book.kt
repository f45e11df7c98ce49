package ir.callarex.app.data.model

import org.readium.r2.shared.util.AbsoluteUrl
import org.readium.r2.shared.util.mediatype.MediaType

/**
 * A row of the books table. Owned-but-not-downloaded placeholders use negative ids and are never
 * stored.
 */
data class Book(
    val id: Long? = null,
    val creation: Long? = null,
    val href: String,
    val title: String?,
    val author: String?,
    val identifier: String,
    /** The last Locator as JSON, or null before the book was first read. */
    val progression: String? = null,
    val type: String,
    /** A local file path or an https URL. */
    val cover: String
) {
    val rawMediaType: String get() = type

    val mediaType: MediaType get() = MediaType(type)!!

    /** Stored books keep their file as an absolute URL. */
    val url: AbsoluteUrl get() = AbsoluteUrl(href)!!
}
