// Stands in for Readium (the Readium toolkit API as this app calls it), for local runs and tests:
// the sniffed format of an asset.
package org.readium.r2.shared.util.format

import org.readium.r2.shared.util.mediatype.MediaType

/** What an asset was recognised as: its media type and usual file extension. */
data class Format(
    val mediaType: MediaType,
    val fileExtension: String? = mediaType.fileExtension,
) {
    fun conformsTo(mediaType: MediaType): Boolean = this.mediaType.matches(mediaType)
}
