// Stands in for Readium (the Readium toolkit API as this app calls it), for local runs and tests:
// media types of publications and their resources.
package org.readium.r2.shared.util.mediatype

import java.util.Locale

/**
 * A media type such as "application/epub+zip". Type, subtype and parameter names compare
 * case-insensitively and parameter order does not matter.
 */
class MediaType private constructor(
    val type: String,
    val subtype: String,
    val parameters: Map<String, String>,
) {
    val structuredSyntaxSuffix: String? get() = subtype.substringAfterLast('+', "").takeIf { it.isNotEmpty() }?.let { "+$it" }

    val charset: String? get() = parameters["charset"]

    val isZip: Boolean get() = this in ZIP_TYPES || structuredSyntaxSuffix == "+zip"
    val isJson: Boolean get() = subtype == "json" || structuredSyntaxSuffix == "+json"
    val isHtml: Boolean get() = matches(HTML) || matches(XHTML)
    val isBitmap: Boolean get() = type == "image" && subtype != "svg+xml"
    val isAudio: Boolean get() = type == "audio"
    val isVideo: Boolean get() = type == "video"
    val isPublication: Boolean get() = PUBLICATION_TYPES.any { matches(it) }

    /** True when both have the same type and subtype and [other]'s parameters are all here. */
    fun matches(other: MediaType?): Boolean =
        other != null && type == other.type && subtype == other.subtype &&
            other.parameters.all { (k, v) -> parameters[k] == v }

    fun matches(other: String?): Boolean = matches(other?.let { invoke(it) })

    /** The same type without its parameters. */
    fun removeParameters(): MediaType = MediaType(type, subtype, emptyMap())

    val fileExtension: String? get() = EXTENSIONS.entries.firstOrNull { it.value.matches(removeParameters()) }?.key

    override fun equals(other: Any?): Boolean =
        other is MediaType && type == other.type && subtype == other.subtype && parameters == other.parameters

    override fun hashCode(): Int = (type + "/" + subtype).hashCode() * 31 + parameters.hashCode()

    override fun toString(): String =
        "$type/$subtype" + parameters.entries.sortedBy { it.key }.joinToString("") { ";${it.key}=${it.value}" }

    companion object {
        /** Parses "type/subtype;name=value"; null when the string is not a media type. */
        operator fun invoke(string: String): MediaType? {
            val parts = string.split(';').map { it.trim() }
            val main = parts.first().lowercase(Locale.ROOT)
            val type = main.substringBefore('/', "").trim()
            val subtype = main.substringAfter('/', "").trim()
            if (type.isEmpty() || subtype.isEmpty() || ' ' in main) return null
            val params = parts.drop(1).mapNotNull { p ->
                val k = p.substringBefore('=', "").trim().lowercase(Locale.ROOT)
                val v = p.substringAfter('=', "").trim().removeSurrounding("\"")
                if (k.isEmpty()) null else k to (if (k == "charset") v.uppercase(Locale.ROOT) else v)
            }.toMap()
            return MediaType(type, subtype, params)
        }

        private fun of(s: String) = invoke(s)!!

        val AAC = of("audio/aac")
        val AVIF = of("image/avif")
        val BINARY = of("application/octet-stream")
        val BMP = of("image/bmp")
        val CBZ = of("application/vnd.comicbook+zip")
        val CSS = of("text/css")
        val DIVINA = of("application/divina+zip")
        val DIVINA_MANIFEST = of("application/divina+json")
        val EPUB = of("application/epub+zip")
        val FLAC = of("audio/flac")
        val GIF = of("image/gif")
        val HTML = of("text/html")
        val JAVASCRIPT = of("text/javascript")
        val JPEG = of("image/jpeg")
        val JSON = of("application/json")
        val LCP_LICENSE_DOCUMENT = of("application/vnd.readium.lcp.license.v1.0+json")
        val LCP_PROTECTED_AUDIOBOOK = of("application/audiobook+lcp")
        val LCP_PROTECTED_PDF = of("application/pdf+lcp")
        val M4A = of("audio/mp4")
        val MP3 = of("audio/mpeg")
        val MP4 = of("video/mp4")
        val NCX = of("application/x-dtbncx+xml")
        val OGG = of("audio/ogg")
        val OPDS1 = of("application/atom+xml;profile=opds-catalog")
        val OPDS1_ENTRY = of("application/atom+xml;type=entry;profile=opds-catalog")
        val OPDS2 = of("application/opds+json")
        val OPDS2_PUBLICATION = of("application/opds-publication+json")
        val OPF = of("application/oebps-package+xml")
        val OPUS = of("audio/opus")
        val PDF = of("application/pdf")
        val PNG = of("image/png")
        val READIUM_AUDIOBOOK = of("application/audiobook+zip")
        val READIUM_AUDIOBOOK_MANIFEST = of("application/audiobook+json")
        val READIUM_WEBPUB = of("application/webpub+zip")
        val READIUM_WEBPUB_MANIFEST = of("application/webpub+json")
        val SVG = of("image/svg+xml")
        val TEXT = of("text/plain")
        val TIFF = of("image/tiff")
        val WAV = of("audio/wav")
        val WEBM = of("audio/webm")
        val WEBP = of("image/webp")
        val XHTML = of("application/xhtml+xml")
        val XML = of("application/xml")
        val ZAB = of("application/x.readium.zab+zip")
        val ZIP = of("application/zip")

        private val ZIP_TYPES = setOf(ZIP, EPUB, CBZ, READIUM_AUDIOBOOK, READIUM_WEBPUB, DIVINA, ZAB)
        private val PUBLICATION_TYPES = listOf(
            EPUB, CBZ, PDF, READIUM_AUDIOBOOK, READIUM_AUDIOBOOK_MANIFEST, READIUM_WEBPUB,
            READIUM_WEBPUB_MANIFEST, DIVINA, DIVINA_MANIFEST, ZAB, LCP_PROTECTED_AUDIOBOOK, LCP_PROTECTED_PDF,
        )

        private val EXTENSIONS = linkedMapOf(
            "epub" to EPUB, "cbz" to CBZ, "pdf" to PDF, "audiobook" to READIUM_AUDIOBOOK,
            "webpub" to READIUM_WEBPUB, "divina" to DIVINA, "zab" to ZAB, "zip" to ZIP, "lcpa" to LCP_PROTECTED_AUDIOBOOK,
            "lcpdf" to LCP_PROTECTED_PDF, "lcpl" to LCP_LICENSE_DOCUMENT, "json" to JSON, "opf" to OPF, "ncx" to NCX,
            "xhtml" to XHTML, "html" to HTML, "htm" to HTML, "css" to CSS, "js" to JAVASCRIPT, "txt" to TEXT,
            "xml" to XML, "jpg" to JPEG, "jpeg" to JPEG, "png" to PNG, "gif" to GIF, "webp" to WEBP, "bmp" to BMP,
            "svg" to SVG, "avif" to AVIF, "tif" to TIFF, "tiff" to TIFF, "mp3" to MP3, "m4a" to M4A,
            "m4b" to M4A, "aac" to AAC, "ogg" to OGG, "oga" to OGG, "opus" to OPUS, "flac" to FLAC, "wav" to WAV,
            "webm" to WEBM, "mp4" to MP4,
        )

        /** The media type commonly used for files with [extension] (without the dot). */
        fun ofFileExtension(extension: String?): MediaType? = extension?.lowercase(Locale.ROOT)?.let { EXTENSIONS[it] }
    }
}
