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

    val isZip: Boolean get() = this in ZIP_TYPES || structuredSyntaxSuffix == "+zip"
    val isJson: Boolean get() = subtype == "json" || structuredSyntaxSuffix == "+json"
    val isHtml: Boolean get() = matches(HTML) || matches(XHTML)
    val isBitmap: Boolean get() = type == "image" && subtype != "svg+xml"
    val isAudio: Boolean get() = type == "audio"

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

        val BINARY = of("application/octet-stream")
        val CBZ = of("application/vnd.comicbook+zip")
        val DIVINA = of("application/divina+zip")
        val EPUB = of("application/epub+zip")
        val HTML = of("text/html")
        val JSON = of("application/json")
        val LCP_LICENSE_DOCUMENT = of("application/vnd.readium.lcp.license.v1.0+json")
        val LCP_PROTECTED_AUDIOBOOK = of("application/audiobook+lcp")
        val NCX = of("application/x-dtbncx+xml")
        val PDF = of("application/pdf")
        val READIUM_AUDIOBOOK = of("application/audiobook+zip")
        val READIUM_WEBPUB = of("application/webpub+zip")
        val TEXT = of("text/plain")
        val XHTML = of("application/xhtml+xml")
        val ZAB = of("application/x.readium.zab+zip")
        val ZIP = of("application/zip")

        private val ZIP_TYPES = setOf(ZIP, EPUB, CBZ, READIUM_AUDIOBOOK, READIUM_WEBPUB, DIVINA, ZAB)
        // Images and audio are told apart by extension inside CBZ and audiobook packages.
        private val EXTENSIONS = linkedMapOf(
            "epub" to EPUB, "cbz" to CBZ, "pdf" to PDF, "audiobook" to READIUM_AUDIOBOOK,
            "webpub" to READIUM_WEBPUB, "divina" to DIVINA, "zab" to ZAB, "zip" to ZIP, "lcpa" to LCP_PROTECTED_AUDIOBOOK,
            "lcpl" to LCP_LICENSE_DOCUMENT, "json" to JSON, "ncx" to NCX, "xhtml" to XHTML, "html" to HTML, "htm" to HTML,
            "txt" to TEXT, "jpg" to of("image/jpeg"), "jpeg" to of("image/jpeg"), "png" to of("image/png"),
            "gif" to of("image/gif"), "webp" to of("image/webp"), "mp3" to of("audio/mpeg"), "m4a" to of("audio/mp4"),
            "m4b" to of("audio/mp4"), "aac" to of("audio/aac"), "ogg" to of("audio/ogg"), "oga" to of("audio/ogg"),
            "opus" to of("audio/opus"), "flac" to of("audio/flac"), "wav" to of("audio/wav"),
        )

        /** The media type commonly used for files with [extension] (without the dot). */
        fun ofFileExtension(extension: String?): MediaType? = extension?.lowercase(Locale.ROOT)?.let { EXTENSIONS[it] }
    }
}
