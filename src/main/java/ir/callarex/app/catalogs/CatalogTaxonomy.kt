/*
 * Derives a catalog classification (format, access mode, genres, authors, publishers) from a
 * Readium Publication's subjects, links and contributors. from reads the subject list once and
 * hands it to formatFrom and accessFrom, which each trust a subject under their own scheme path
 * first and only otherwise scan keyword text. Most comparisons go through normalize, so values
 * differing in case, spacing or separators collapse to one key for matching and deduplication.
 * matchesContributor reuses that key for loose name lookup.
 */
package ir.callarex.app.catalogs

import org.readium.r2.shared.publication.Publication
import org.readium.r2.shared.publication.Subject
import org.readium.r2.shared.publication.opds.price

object CatalogTaxonomy {
    enum class ContentFormat(
        val code: String
    ) {
        TEXT("text"),
        AUDIO("audio"),
        PODCAST("podcast"),
        COMIC("comic")
    }

    enum class AccessMode(
        val code: String
    ) {
        FREE("free"),
        PAID("paid"),
        SUBSCRIPTION("subscription")
    }

    data class Metadata(
        val format: ContentFormat,
        val accessMode: AccessMode,
        val genres: List<String>,
        val authors: List<String>,
        val publishers: List<String>
    )

    const val FEATURED_AUTHOR = "بهرام آزموده"

    private const val FORMAT_SCHEME = "/opds/format"
    private const val ACCESS_SCHEME = "/opds/access"
    private const val GENRE_SCHEME = "/opds/genre"

    fun from(publication: Publication): Metadata {
        val subjects = publication.metadata.subjects
        val format = formatFrom(subjects, publication)
        val accessMode = accessFrom(subjects, publication)
        // Genres are subjects under the genre scheme plus scheme-less subjects that carry no
        // format or access marker; distinctBy keeps the first spelling of each normalized key.
        val genres = subjects
            .filter { it.belongsTo(GENRE_SCHEME) || it.isLegacyGenre() }
            .map { it.name.trim() }
            .filter(String::isNotBlank)
            .distinctBy(::normalize)

        return Metadata(
            format = format,
            accessMode = accessMode,
            genres = genres,
            authors = publication.metadata.authors
                .map { it.name.trim() }
                .filter(String::isNotBlank)
                .distinctBy(::normalize),
            publishers = publication.metadata.publishers
                .map { it.name.trim() }
                .filter(String::isNotBlank)
                .distinctBy(::normalize)
        )
    }

    /**
     * Matches when either normalized name contains the other, so "Smith" matches "John Smith"
     * ("smith" is in "johnsmith"); a requested value that normalizes to empty is contained in
     * every candidate and so matches all.
     */
    fun matchesContributor(candidate: String, requested: String): Boolean {
        val normalizedCandidate = normalize(candidate)
        val normalizedRequested = normalize(requested)
        return normalizedCandidate == normalizedRequested ||
            normalizedCandidate.contains(normalizedRequested) ||
            normalizedRequested.contains(normalizedCandidate)
    }

    /**
     * Builds a comparison key: trimmed, lowercased, with Arabic yeh and kaf folded to their
     * Persian forms and zero-width non-joiners, spaces, hyphens and underscores removed, so
     * "Graphic-Novel" becomes "graphicnovel".
     */
    fun normalize(value: String): String =
        value
            .trim()
            .lowercase()
            .replace('ي', 'ی')
            .replace('ك', 'ک')
            .replace("\u200C", "")
            .replace(" ", "")
            .replace("-", "")
            .replace("_", "")

    /**
     * The first subject under the format scheme decides when its code is recognised; otherwise
     * keywords are searched in subject names and codes and in link media types, defaulting to
     * TEXT.
     */
    private fun formatFrom(
        subjects: List<Subject>,
        publication: Publication
    ): ContentFormat {
        // An unknown taxonomy code falls through to keyword matching below.
        subjects.firstOrNull { it.belongsTo(FORMAT_SCHEME) }
            ?.taxonomyCode()
            ?.let { code ->
                when (code) {
                    "text", "ebook", "epub", "pdf", "متنی" -> ContentFormat.TEXT
                    "audio", "audiobook", "صوتی" -> ContentFormat.AUDIO
                    "podcast", "پادکست" -> ContentFormat.PODCAST
                    "comic", "comics", "graphic-novel", "کامیک", "کمیک" -> ContentFormat.COMIC
                    else -> null
                }
            }
            ?.let { return it }

        val haystack = normalize(
            buildString {
                append(subjects.joinToString(" ") { it.name + " " + (it.code ?: "") })
                append(' ')
                append(
                    publication.links.joinToString(" ") { link ->
                        link.mediaType?.toString().orEmpty()
                    }
                )
            }
        )

        // Podcast is tested before audio so a podcast whose links carry an audio media type, which
        // normalizes to something containing "audio", is not classed as AUDIO.
        return when {
            haystack.listContains("podcast", "پادکست") -> ContentFormat.PODCAST
            haystack.listContains("audiobook", "audio", "صوتی") -> ContentFormat.AUDIO
            haystack.listContains("comic", "comics", "graphicnovel", "کامیک", "کمیک") ->
                ContentFormat.COMIC
            else -> ContentFormat.TEXT
        }
    }

    /**
     * Resolution order is the access-scheme subject, then subscription keywords in subjects only,
     * then a price on any link for PAID, with FREE when nothing else applies.
     */
    private fun accessFrom(subjects: List<Subject>, publication: Publication): AccessMode {
        // An unknown taxonomy code falls through to keyword and price checks below.
        subjects.firstOrNull { it.belongsTo(ACCESS_SCHEME) }
            ?.taxonomyCode()
            ?.let { code ->
                when (code) {
                    "free", "رایگان" -> AccessMode.FREE
                    "paid", "purchase", "خریدنی", "غیررایگان" -> AccessMode.PAID
                    "subscription", "premium", "membership", "اشتراکی", "حقعضویت" ->
                        AccessMode.SUBSCRIPTION
                    else -> null
                }
            }
            ?.let { return it }

        val taxonomyHaystack = normalize(
            subjects.joinToString(" ") { it.name + " " + (it.code ?: "") }
        )
        if (taxonomyHaystack.listContains("subscription", "premium", "اشتراکی", "حقعضویت")) {
            return AccessMode.SUBSCRIPTION
        }

        return if (publication.links.any { link -> link.properties.price != null }) {
            AccessMode.PAID
        } else {
            AccessMode.FREE
        }
    }

    /**
     * Matches by suffix after lowercasing and trimming trailing slashes, so a scheme ending in
     * "/OPDS/Genre/" counts for GENRE_SCHEME; a null scheme never matches.
     */
    private fun Subject.belongsTo(expectedPath: String): Boolean =
        scheme?.lowercase()?.trimEnd('/')?.endsWith(expectedPath) == true

    private fun Subject.taxonomyCode(): String =
        normalize(code ?: name)

    /**
     * Markers are matched as substrings, so a name like "Textbooks" ("textbooks" contains "text")
     * is not taken as a genre.
     */
    private fun Subject.isLegacyGenre(): Boolean {
        if (scheme != null) return false
        val value = normalize(name)
        if (value.isBlank()) return false
        return listOf(
            "audio", "audiobook", "صوتی",
            "text", "ebook", "epub", "pdf", "متنی",
            "comic", "comics", "graphicnovel", "کامیک", "کمیک",
            "free", "رایگان", "paid", "purchase", "خریدنی", "غیررایگان",
            "subscription", "premium", "membership", "اشتراکی", "حقعضویت"
        ).none { marker -> value.contains(marker) }
    }

    /**
     * True when any marker occurs anywhere in the receiver, not only as a whole word.
     */
    private fun String.listContains(vararg markers: String): Boolean = markers.any { contains(it) }
}
