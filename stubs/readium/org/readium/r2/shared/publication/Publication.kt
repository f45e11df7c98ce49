// Stands in for Readium (the Readium toolkit API as this app calls it), for local runs and tests:
// the publication model (Readium Web Publication Manifest), its JSON form, and locators.
package org.readium.r2.shared.publication

import android.os.Parcel
import android.os.Parcelable
import java.time.Instant
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneOffset
import org.json.JSONArray
import org.json.JSONObject
import org.readium.r2.shared.util.Error
import org.readium.r2.shared.util.Url
import org.readium.r2.shared.util.data.Container
import org.readium.r2.shared.util.data.EmptyContainer
import org.readium.r2.shared.util.mediatype.MediaType
import org.readium.r2.shared.util.resource.Resource

/** An opened (or catalogued) publication: its [manifest] and the [container] holding its resources. */
class Publication(
    val manifest: Manifest,
    val container: Container<Resource> = EmptyContainer,
) {
    val metadata: Metadata get() = manifest.metadata
    val links: List<Link> get() = manifest.links
    val readingOrder: List<Link> get() = manifest.readingOrder
    val resources: List<Link> get() = manifest.resources
    val tableOfContents: List<Link> get() = manifest.tableOfContents
    val subcollections: Map<String, List<Link>> get() = manifest.subcollections

    /** Opening failed on no protection here: a protection that cannot unlock fails the open instead. */
    val isRestricted: Boolean get() = protectionError != null
    /**
     * Always null in this stub, so isRestricted is always false. In Readium both come from the
     * publication's content protection service, which can report an error for a publication that
     * opened but is still locked.
     */
    val protectionError: Error? get() = null

    /** The URL the relative hrefs are resolved against: the "self" link, when there is one. */
    val baseUrl: Url? get() = linkWithRel("self")?.href

    /** The full URL of [link], e.g. of a cover image in a catalog feed. */
    fun url(link: Link): Url = baseUrl?.resolve(link.href) ?: link.href

    fun linkWithRel(rel: String): Link? = allLinks().firstOrNull { rel in it.rels }

    fun linksWithRel(rel: String): List<Link> = allLinks().filter { rel in it.rels }.toList()

    fun linkWithHref(href: Url): Link? {
        val target = href.removeFragment()
        fun find(links: List<Link>): Link? = links.firstNotNullOfOrNull { l ->
            if (l.href.removeFragment() == target) l else find(l.children) ?: find(l.alternates)
        }
        return find(readingOrder) ?: find(resources) ?: find(links) ?: find(tableOfContents)
    }

    private fun allLinks(): Sequence<Link> = (manifest.links + manifest.readingOrder + manifest.resources).asSequence()

    fun conformsTo(profile: Profile): Boolean {
        if (profile in metadata.conformsTo) return true
        val types = readingOrder.map { it.mediaType }
        if (types.isEmpty() || types.any { it == null }) return false
        return when (profile) {
            Profile.AUDIOBOOK -> types.all { it!!.isAudio }
            Profile.DIVINA -> types.all { it!!.isBitmap }
            Profile.PDF -> types.all { it!!.matches(MediaType.PDF) }
            else -> false
        }
    }

    /** The resource of [link] in the publication's container. */
    fun get(link: Link): Resource? = get(link.href)

    fun get(href: Url): Resource? = container[href.removeFragment()]

    /** A locator at the start of [link]'s resource (keeping its fragment). */
    fun locatorFromLink(link: Link): Locator? {
        val base = link.href.removeFragment()
        val target = linkWithHref(base) ?: link
        return Locator(
            href = base,
            mediaType = target.mediaType ?: link.mediaType ?: MediaType.BINARY,
            title = link.title ?: target.title,
            locations = Locator.Locations(
                fragments = listOfNotNull(link.href.fragment),
                progression = if (link.href.fragment == null) 0.0 else null,
            ),
        )
    }

    /**
     * Only closes the container here. Readium's Publication also closes its services, and this
     * stub has none.
     */
    fun close() = container.close()

    // Catalog screens compare feeds by value (DiffUtil), so publications do too.
    override fun equals(other: Any?): Boolean =
        other is Publication && manifest == other.manifest && container == other.container

    override fun hashCode(): Int = manifest.hashCode()

    override fun toString(): String = "Publication(${metadata.identifier}, ${metadata.title})"

    /** A profile the publication conforms to. */
    data class Profile(val uri: String) {
        companion object {
            val EPUB = Profile("https://readium.org/webpub-manifest/profiles/epub")
            val AUDIOBOOK = Profile("https://readium.org/webpub-manifest/profiles/audiobook")
            val DIVINA = Profile("https://readium.org/webpub-manifest/profiles/divina")
            val PDF = Profile("https://readium.org/webpub-manifest/profiles/pdf")
        }
    }

    /** What parsers and content protections fill in before the publication is made. */
    class Builder(var manifest: Manifest, var container: Container<Resource>) {
        fun build(): Publication = Publication(manifest, container)
    }
}

data class Manifest(
    val context: List<String> = emptyList(),
    val metadata: Metadata,
    val links: List<Link> = emptyList(),
    val readingOrder: List<Link> = emptyList(),
    val resources: List<Link> = emptyList(),
    val tableOfContents: List<Link> = emptyList(),
    /** Other link lists by role, e.g. "images" in catalog entries, "pageList", "landmarks". */
    val subcollections: Map<String, List<Link>> = emptyMap(),
) {
    companion object {
        private val SUBCOLLECTIONS = listOf("images", "pageList", "landmarks", "loa", "loi", "lot", "lov")

        /** Reads a Readium Web Publication Manifest; relative hrefs are resolved against [baseUrl]. */
        fun fromJSON(json: JSONObject?, baseUrl: Url? = null): Manifest? {
            json ?: return null
            val metadata = Metadata.fromJSON(json.optJSONObject("metadata")) ?: return null
            fun links(key: String) = Link.fromJSONArray(json.optJSONArray(key), baseUrl)
            return Manifest(
                context = json.stringList("@context"),
                metadata = metadata,
                links = links("links"),
                readingOrder = links("readingOrder").ifEmpty { links("spine") },
                resources = links("resources"),
                tableOfContents = links("toc"),
                subcollections = SUBCOLLECTIONS.associateWith { links(it) }.filterValues { it.isNotEmpty() },
            )
        }
    }
}

/** A string with translations by language; [string] is the default one. */
data class LocalizedString(val translations: Map<String?, String> = emptyMap()) {
    constructor(value: String) : this(mapOf(null to value))

    val string: String get() = translations[null] ?: translations.values.firstOrNull().orEmpty()

    override fun toString(): String = string

    companion object {
        fun fromJSON(value: Any?): LocalizedString? = when (value) {
            is String -> LocalizedString(value)
            is JSONObject -> LocalizedString(value.keys().asSequence().associate { k -> k as String? to value.optString(k) })
                .takeIf { it.translations.isNotEmpty() }
            else -> null
        }
    }
}

data class Contributor(
    val name: String,
    val identifier: String? = null,
    val sortAs: String? = null,
    val roles: Set<String> = emptySet(),
    val links: List<Link> = emptyList(),
) {
    companion object {
        fun fromJSONValue(value: Any?, baseUrl: Url? = null): List<Contributor> = when (value) {
            is String -> listOf(Contributor(value))
            is JSONObject -> listOfNotNull(
                LocalizedString.fromJSON(value.opt("name"))?.let { name ->
                    Contributor(
                        name = name.string,
                        identifier = value.optStringOrNull("identifier"),
                        sortAs = value.optStringOrNull("sortAs"),
                        roles = value.stringList("role").toSet(),
                        links = Link.fromJSONArray(value.optJSONArray("links"), baseUrl),
                    )
                },
            )
            is JSONArray -> (0 until value.length()).flatMap { fromJSONValue(value.opt(it), baseUrl) }
            else -> emptyList()
        }
    }
}

data class Subject(
    val name: String,
    val sortAs: String? = null,
    val scheme: String? = null,
    val code: String? = null,
    val links: List<Link> = emptyList(),
) {
    companion object {
        fun fromJSONValue(value: Any?): List<Subject> = when (value) {
            is String -> listOf(Subject(value))
            is JSONObject -> listOfNotNull(
                LocalizedString.fromJSON(value.opt("name"))?.let {
                    Subject(it.string, value.optStringOrNull("sortAs"), value.optStringOrNull("scheme"), value.optStringOrNull("code"))
                },
            )
            is JSONArray -> (0 until value.length()).flatMap { fromJSONValue(value.opt(it)) }
            else -> emptyList()
        }
    }
}

data class Metadata(
    val identifier: String? = null,
    val type: String? = null,
    val conformsTo: Set<Publication.Profile> = emptySet(),
    val localizedTitle: LocalizedString? = null,
    val localizedSubtitle: LocalizedString? = null,
    val sortAs: String? = null,
    val modified: Instant? = null,
    val published: Instant? = null,
    val languages: List<String> = emptyList(),
    val subjects: List<Subject> = emptyList(),
    val authors: List<Contributor> = emptyList(),
    val translators: List<Contributor> = emptyList(),
    val editors: List<Contributor> = emptyList(),
    val artists: List<Contributor> = emptyList(),
    val illustrators: List<Contributor> = emptyList(),
    val narrators: List<Contributor> = emptyList(),
    val contributors: List<Contributor> = emptyList(),
    val publishers: List<Contributor> = emptyList(),
    val readingProgression: ReadingProgression? = null,
    val description: String? = null,
    val duration: Double? = null,
    val numberOfPages: Int? = null,
    /** Everything else, as plain maps/lists/values. */
    val otherMetadata: Map<String, Any> = emptyMap(),
) {
    val title: String? get() = localizedTitle?.string

    enum class ReadingProgression(val value: String) { LTR("ltr"), RTL("rtl") }

    companion object {
        private val KNOWN = setOf(
            "identifier", "@type", "conformsTo", "title", "subtitle", "sortAs", "modified", "published", "language",
            "subject", "author", "translator", "editor", "artist", "illustrator", "narrator", "contributor",
            "publisher", "readingProgression", "description", "duration", "numberOfPages",
        )

        fun fromJSON(json: JSONObject?, baseUrl: Url? = null): Metadata? {
            json ?: return null
            fun people(key: String) = Contributor.fromJSONValue(json.opt(key), baseUrl)
            return Metadata(
                identifier = json.optStringOrNull("identifier"),
                type = json.optStringOrNull("@type"),
                conformsTo = json.stringList("conformsTo").map { Publication.Profile(it) }.toSet(),
                localizedTitle = LocalizedString.fromJSON(json.opt("title")),
                localizedSubtitle = LocalizedString.fromJSON(json.opt("subtitle")),
                sortAs = json.optStringOrNull("sortAs"),
                modified = parseInstant(json.optStringOrNull("modified")),
                published = parseInstant(json.optStringOrNull("published")),
                languages = json.stringList("language"),
                subjects = Subject.fromJSONValue(json.opt("subject")),
                authors = people("author"),
                translators = people("translator"),
                editors = people("editor"),
                artists = people("artist"),
                illustrators = people("illustrator"),
                narrators = people("narrator"),
                contributors = people("contributor"),
                publishers = people("publisher"),
                readingProgression = ReadingProgression.entries.firstOrNull { it.value == json.optString("readingProgression") },
                description = json.optStringOrNull("description"),
                duration = json.optDoubleOrNull("duration")?.takeIf { it > 0 },
                numberOfPages = json.optDoubleOrNull("numberOfPages")?.toInt()?.takeIf { it > 0 },
                otherMetadata = json.toMap().filterKeys { it !in KNOWN },
            )
        }

        /** Reads "2020", "2020-05-01" or a full ISO date-time. */
        fun parseInstant(value: String?): Instant? {
            val s = value?.trim()?.takeIf { it.isNotEmpty() } ?: return null
            return runCatching { Instant.parse(s) }
                .recoverCatching { OffsetDateTime.parse(s).toInstant() }
                .recoverCatching { LocalDate.parse(s.take(10)).atStartOfDay().toInstant(ZoneOffset.UTC) }
                .recoverCatching { LocalDate.of(s.take(4).toInt(), 1, 1).atStartOfDay().toInstant(ZoneOffset.UTC) }
                .getOrNull()
        }
    }
}

/** Free-form link properties, e.g. "price" in catalogs or "page" in EPUB spines. */
data class Properties(val otherProperties: Map<String, Any> = emptyMap()) : Map<String, Any> by otherProperties

data class Link(
    val href: Url,
    val mediaType: MediaType? = null,
    val title: String? = null,
    val rels: Set<String> = emptySet(),
    val properties: Properties = Properties(),
    val height: Int? = null,
    val width: Int? = null,
    val duration: Double? = null,
    val bitrate: Double? = null,
    val languages: List<String> = emptyList(),
    val alternates: List<Link> = emptyList(),
    val children: List<Link> = emptyList(),
) {
    /** The full URL of this link, resolved against [base] when given. */
    fun url(base: Url? = null): Url = base?.resolve(href) ?: href

    fun toJSON(): JSONObject = JSONObject().apply {
        put("href", href.toString())
        mediaType?.let { put("type", it.toString()) }
        title?.let { put("title", it) }
        if (rels.isNotEmpty()) put("rel", JSONArray(rels.toList()))
        if (properties.isNotEmpty()) put("properties", properties.otherProperties.toJsonValue())
        height?.let { put("height", it) }
        width?.let { put("width", it) }
        duration?.let { put("duration", it) }
        bitrate?.let { put("bitrate", it) }
        if (languages.isNotEmpty()) put("language", JSONArray(languages))
        if (alternates.isNotEmpty()) put("alternate", JSONArray(alternates.map { it.toJSON() }))
        if (children.isNotEmpty()) put("children", JSONArray(children.map { it.toJSON() }))
    }

    companion object {
        /** Reads a link; null without a valid href (e.g. a templated one). */
        fun fromJSON(json: JSONObject?, baseUrl: Url? = null): Link? {
            json ?: return null
            val raw = json.optStringOrNull("href") ?: return null
            val href = Url(raw)?.let { baseUrl?.resolve(it) ?: it } ?: return null
            return Link(
                href = href,
                mediaType = json.optStringOrNull("type")?.let { MediaType(it) },
                title = json.optStringOrNull("title"),
                rels = json.stringList("rel").toSet(),
                properties = Properties(json.optJSONObject("properties")?.toMap().orEmpty()),
                height = json.optDoubleOrNull("height")?.toInt()?.takeIf { it > 0 },
                width = json.optDoubleOrNull("width")?.toInt()?.takeIf { it > 0 },
                duration = json.optDoubleOrNull("duration")?.takeIf { it > 0 },
                bitrate = json.optDoubleOrNull("bitrate")?.takeIf { it > 0 },
                languages = json.stringList("language"),
                alternates = fromJSONArray(json.optJSONArray("alternate"), baseUrl),
                children = fromJSONArray(json.optJSONArray("children"), baseUrl),
            )
        }

        fun fromJSONArray(array: JSONArray?, baseUrl: Url? = null): List<Link> =
            array?.let { a -> (0 until a.length()).mapNotNull { fromJSON(a.optJSONObject(it), baseUrl) } }.orEmpty()
    }
}

/**
 * A position in a publication: a resource [href] plus locations within it and the text around it.
 * Stored by the app as JSON ([toJSON]/[fromJSON]) and passed in bundles (Parcelable).
 */
data class Locator(
    val href: Url,
    val mediaType: MediaType,
    val title: String? = null,
    val locations: Locations = Locations(),
    val text: Text = Text(),
) : Parcelable {

    data class Locations(
        val fragments: List<String> = emptyList(),
        /** Progression within the resource, 0..1. */
        val progression: Double? = null,
        /** 1-based position in the publication's position list. */
        val position: Int? = null,
        /** Progression within the whole publication, 0..1. */
        val totalProgression: Double? = null,
        /** Other locations, e.g. "cssSelector". */
        val otherLocations: Map<String, Any> = emptyMap(),
    ) {
        fun toJSON(): JSONObject = JSONObject().apply {
            otherLocations.forEach { (k, v) -> put(k, v.toJsonValue()) }
            if (fragments.isNotEmpty()) put("fragments", JSONArray(fragments))
            progression?.let { put("progression", it) }
            position?.let { put("position", it) }
            totalProgression?.let { put("totalProgression", it) }
        }

        companion object {
            fun fromJSON(json: JSONObject?): Locations {
                json ?: return Locations()
                return Locations(
                    fragments = json.stringList("fragments").ifEmpty { json.stringList("fragment") },
                    progression = json.optDoubleOrNull("progression")?.takeIf { it in 0.0..1.0 },
                    position = json.optDoubleOrNull("position")?.toInt()?.takeIf { it > 0 },
                    totalProgression = json.optDoubleOrNull("totalProgression")?.takeIf { it in 0.0..1.0 },
                    otherLocations = json.toMap().filterKeys { it !in setOf("fragments", "fragment", "progression", "position", "totalProgression") },
                )
            }
        }
    }

    data class Text(val before: String? = null, val highlight: String? = null, val after: String? = null) {
        fun toJSON(): JSONObject = JSONObject().apply {
            before?.let { put("before", it) }
            highlight?.let { put("highlight", it) }
            after?.let { put("after", it) }
        }

        companion object {
            fun fromJSON(json: JSONObject?) = Text(json?.optStringOrNull("before"), json?.optStringOrNull("highlight"), json?.optStringOrNull("after"))
        }
    }

    fun copyWithLocations(
        fragments: List<String> = locations.fragments,
        progression: Double? = locations.progression,
        position: Int? = locations.position,
        totalProgression: Double? = locations.totalProgression,
        otherLocations: Map<String, Any> = locations.otherLocations,
    ): Locator = copy(locations = Locations(fragments, progression, position, totalProgression, otherLocations))

    fun toJSON(): JSONObject = JSONObject().apply {
        put("href", href.toString())
        put("type", mediaType.toString())
        title?.let { put("title", it) }
        val loc = locations.toJSON()
        if (loc.length() > 0) put("locations", loc)
        val txt = text.toJSON()
        if (txt.length() > 0) put("text", txt)
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(toJSON().toString())
    }

    companion object {
        fun fromJSON(json: JSONObject?): Locator? {
            json ?: return null
            val href = json.optStringOrNull("href")?.let { Url(it) } ?: return null
            val type = json.optStringOrNull("type")?.let { MediaType(it) } ?: return null
            return Locator(
                href = href,
                mediaType = type,
                title = json.optStringOrNull("title"),
                locations = Locations.fromJSON(json.optJSONObject("locations")),
                text = Text.fromJSON(json.optJSONObject("text")),
            )
        }

        @JvmField
        val CREATOR: Parcelable.Creator<Locator> = object : Parcelable.Creator<Locator> {
            override fun createFromParcel(source: Parcel): Locator =
                fromJSON(JSONObject(source.readString()!!)) ?: error("Invalid locator in parcel")

            override fun newArray(size: Int): Array<Locator?> = arrayOfNulls(size)
        }
    }
}

// JSON helpers shared by the model parsers.

internal fun JSONObject.optStringOrNull(key: String): String? =
    if (isNull(key)) null else opt(key)?.toString()?.takeIf { it.isNotEmpty() }

internal fun JSONObject.optDoubleOrNull(key: String): Double? = when (val v = opt(key)) {
    is Number -> v.toDouble()
    is String -> v.toDoubleOrNull()
    else -> null
}

/** A string or an array of strings, as a list. */
internal fun JSONObject.stringList(key: String): List<String> = when (val v = opt(key)) {
    is String -> listOf(v)
    is JSONArray -> (0 until v.length()).mapNotNull { v.opt(it) as? String }
    else -> emptyList()
}

/** Plain maps and lists, so that models compare by value. */
internal fun JSONObject.toMap(): Map<String, Any> =
    keys().asSequence().mapNotNull { k -> fromJsonValue(opt(k))?.let { k to it } }.toMap()

private fun fromJsonValue(v: Any?): Any? = when (v) {
    null, JSONObject.NULL -> null
    is JSONObject -> v.toMap()
    is JSONArray -> (0 until v.length()).mapNotNull { fromJsonValue(v.opt(it)) }
    else -> v
}

internal fun Any.toJsonValue(): Any = when (this) {
    is Map<*, *> -> JSONObject().also { o -> forEach { (k, v) -> if (v != null) o.put(k.toString(), v.toJsonValue()) } }
    is Iterable<*> -> JSONArray().also { a -> forEach { v -> if (v != null) a.put(v.toJsonValue()) } }
    else -> this
}
