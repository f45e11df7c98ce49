// Stands in for Readium (the Readium toolkit API as this app calls it), for local runs and tests:
// parses OPDS 1 (Atom XML) and OPDS 2 (JSON) catalog documents into feeds and publications.
package org.readium.r2.opds

import org.json.JSONArray
import org.json.JSONObject
import org.readium.r2.shared.opds.Facet
import org.readium.r2.shared.opds.Feed
import org.readium.r2.shared.opds.Group
import org.readium.r2.shared.opds.ParseData
import org.readium.r2.shared.publication.Contributor
import org.readium.r2.shared.publication.Link
import org.readium.r2.shared.publication.LocalizedString
import org.readium.r2.shared.publication.Manifest
import org.readium.r2.shared.publication.Metadata
import org.readium.r2.shared.publication.Properties
import org.readium.r2.shared.publication.Publication
import org.readium.r2.shared.publication.Subject
import org.readium.r2.shared.util.Url
import org.readium.r2.shared.util.mediatype.MediaType
import org.readium.r2.streamer.attr
import org.readium.r2.streamer.childElements
import org.readium.r2.streamer.parseXml
import org.readium.r2.streamer.text
import org.w3c.dom.Element

private const val NS_ATOM = "http://www.w3.org/2005/Atom"
private const val NS_OPDS = "http://opds-spec.org/2010/catalog"
private const val NS_DC = "http://purl.org/dc/elements/1.1/"
private const val NS_DCTERMS = "http://purl.org/dc/terms/"
private const val NS_THR = "http://purl.org/syndication/thread/1.0"

private const val REL_ACQUISITION = "http://opds-spec.org/acquisition"
private const val REL_FACET = "http://opds-spec.org/facet"
private val REL_GROUP = setOf("collection", "http://opds-spec.org/group")
private val REL_IMAGES = setOf("http://opds-spec.org/image", "http://opds-spec.org/image-thumbnail")

/** Relative group links are collected under one group per href, in order of first appearance. */
private class Groups {
    private val groups = linkedMapOf<Url, Triple<Link, MutableList<Publication>, MutableList<Link>>>()

    fun add(link: Link, publication: Publication? = null, navigation: Link? = null) {
        val g = groups.getOrPut(link.href) { Triple(link, mutableListOf(), mutableListOf()) }
        publication?.let { g.second += it }
        navigation?.let { g.third += it }
    }

    fun build() = groups.values.map { (link, pubs, nav) ->
        Group(title = link.title.orEmpty(), links = listOf(link.copy(rels = setOf("self"))), publications = pubs, navigation = nav)
    }
}

/**
 * OPDS 1: an Atom `<feed>` (or a single `<entry>`). Entries with an acquisition link are
 * publications, the others navigation links; a "collection"/"…/group" link puts an entry in that
 * group. Throws on malformed XML, a feed without title or a non-numeric `opds:price`.
 */
object OPDS1Parser {

    fun parse(xmlData: ByteArray, url: Url): ParseData {
        val root = parseXml(xmlData).documentElement
        if (root.localName == "entry") {
            return ParseData(feed = null, publication = parseEntry(root, url), type = 1)
        }
        require(root.localName == "feed") { "Not an OPDS feed: <${root.localName}>" }
        val title = root.childElements(NS_ATOM, "title").firstOrNull()?.text
            ?: throw IllegalArgumentException("The feed has no title")

        val feedLinks = mutableListOf<Link>()
        val facets = linkedMapOf<String, MutableList<Link>>()
        for (e in root.childElements(NS_ATOM, "link")) {
            val link = parseLink(e, url) ?: continue
            if (REL_FACET in link.rels) {
                facets.getOrPut(e.attr("facetGroup", NS_OPDS).orEmpty()) { mutableListOf() } += link
            } else {
                feedLinks += link
            }
        }

        val publications = mutableListOf<Publication>()
        val navigation = mutableListOf<Link>()
        val groups = Groups()
        for (entry in root.childElements(NS_ATOM, "entry")) {
            val linkElements = entry.childElements(NS_ATOM, "link")
            val groupLink = linkElements.firstOrNull { it.attr("rel") in REL_GROUP }?.let { parseLink(it, url) }
            val isPublication = linkElements.any { it.attr("rel").orEmpty().startsWith(REL_ACQUISITION) }
            if (isPublication) {
                val publication = parseEntry(entry, url) ?: continue
                if (groupLink != null) groups.add(groupLink, publication = publication) else publications += publication
            } else {
                val first = linkElements.firstOrNull { it.attr("rel") !in REL_GROUP }?.let { parseLink(it, url) } ?: continue
                val link = first.copy(title = entry.childElements(NS_ATOM, "title").firstOrNull()?.text ?: first.title)
                if (groupLink != null) groups.add(groupLink, navigation = link) else navigation += link
            }
        }
        val feed = Feed(
            title = title,
            type = 1,
            href = url,
            links = feedLinks,
            facets = facets.map { (name, links) -> Facet(name, links) },
            groups = groups.build(),
            publications = publications,
            navigation = navigation,
        )
        return ParseData(feed = feed, publication = null, type = 1)
    }

    private fun parseLink(e: Element, base: Url): Link? {
        val href = e.attr("href")?.let { Url(it) }?.let { base.resolve(it) } ?: return null
        val properties = mutableMapOf<String, Any>()
        e.attr("count", NS_THR)?.toIntOrNull()?.let { properties["numberOfItems"] = it }
        e.attr("activeFacet", NS_OPDS)?.let { properties["activeFacet"] = it == "true" }
        e.childElements(NS_OPDS, "price").firstOrNull()?.let { p ->
            val currency = p.attr("currencycode") ?: p.attr("currencyCode") ?: ""
            properties["price"] = mapOf("currency" to currency, "value" to p.text.toDouble())
        }
        indirectAcquisitions(e).takeIf { it.isNotEmpty() }?.let { properties["indirectAcquisition"] = it }
        return Link(
            href = href,
            mediaType = e.attr("type")?.let { MediaType(it) },
            title = e.attr("title"),
            rels = e.attr("rel")?.split(' ')?.filter { it.isNotEmpty() }?.toSet().orEmpty(),
            properties = Properties(properties),
        )
    }

    private fun indirectAcquisitions(e: Element): List<Map<String, Any>> =
        e.childElements(NS_OPDS, "indirectAcquisition").mapNotNull { ia ->
            val type = ia.attr("type") ?: return@mapNotNull null
            val children = indirectAcquisitions(ia)
            if (children.isEmpty()) mapOf("type" to type) else mapOf("type" to type, "child" to children)
        }

    private fun parseEntry(entry: Element, base: Url): Publication? {
        fun texts(ns: String, name: String) = entry.childElements(ns, name).map { it.text }.filter { it.isNotEmpty() }
        val title = texts(NS_ATOM, "title").firstOrNull() ?: return null

        val links = mutableListOf<Link>()
        val images = mutableListOf<Link>()
        for (e in entry.childElements(NS_ATOM, "link")) {
            val link = parseLink(e, base) ?: continue
            if (link.rels.any { it in REL_IMAGES }) images += link else links += link
        }
        val authors = entry.childElements(NS_ATOM, "author").mapNotNull { a ->
            val name = a.childElements(NS_ATOM, "name").firstOrNull()?.text?.takeIf { it.isNotEmpty() } ?: return@mapNotNull null
            val uri = a.childElements(NS_ATOM, "uri").firstOrNull()?.text?.let { Url(it) }?.let { base.resolve(it) }
            Contributor(name, links = listOfNotNull(uri?.let { Link(href = it) }))
        }
        // Categories without a label carry no displayable name and are left out.
        val subjects = entry.childElements(NS_ATOM, "category").mapNotNull { c ->
            val label = c.attr("label") ?: return@mapNotNull null
            Subject(name = label, scheme = c.attr("scheme"), code = c.attr("term"))
        }
        val metadata = Metadata(
            identifier = texts(NS_DC, "identifier").firstOrNull() ?: texts(NS_ATOM, "id").firstOrNull(),
            localizedTitle = LocalizedString(title),
            modified = Metadata.parseInstant(texts(NS_ATOM, "updated").firstOrNull()),
            published = Metadata.parseInstant(
                texts(NS_ATOM, "published").firstOrNull() ?: texts(NS_DCTERMS, "issued").firstOrNull() ?: texts(NS_DC, "issued").firstOrNull(),
            ),
            languages = texts(NS_DCTERMS, "language") + texts(NS_DC, "language"),
            subjects = subjects,
            authors = authors,
            publishers = (texts(NS_DCTERMS, "publisher") + texts(NS_DC, "publisher")).map { Contributor(it) },
            description = entry.childElements(NS_ATOM, "content").firstOrNull()?.textContent?.trim()?.takeIf { it.isNotEmpty() }
                ?: texts(NS_ATOM, "summary").firstOrNull(),
        )
        return Publication(
            Manifest(
                metadata = metadata,
                links = links,
                subcollections = if (images.isEmpty()) emptyMap() else mapOf("images" to images),
            ),
        )
    }
}

/**
 * OPDS 2: a JSON feed with metadata.title and navigation, groups, publications and/or facets, or
 * a single publication manifest. Throws on invalid JSON or a document that is neither.
 */
object OPDS2Parser {

    fun parse(jsonData: ByteArray, url: Url): ParseData {
        val json = JSONObject(jsonData.toString(Charsets.UTF_8))
        val isFeed = listOf("navigation", "groups", "publications", "facets").any { json.has(it) }
        if (!isFeed) {
            val manifest = Manifest.fromJSON(json, url) ?: throw IllegalArgumentException("Neither an OPDS 2 feed nor a publication")
            return ParseData(feed = null, publication = Publication(manifest), type = 2)
        }
        val title = json.optJSONObject("metadata")?.optString("title")?.takeIf { it.isNotEmpty() }
            ?: throw IllegalArgumentException("The feed has no title")
        val feed = Feed(
            title = title,
            type = 2,
            href = url,
            links = Link.fromJSONArray(json.optJSONArray("links"), url),
            facets = objects(json.optJSONArray("facets")).map { f ->
                Facet(title = f.optJSONObject("metadata")?.optString("title").orEmpty(), links = Link.fromJSONArray(f.optJSONArray("links"), url))
            },
            groups = objects(json.optJSONArray("groups")).map { g ->
                Group(
                    title = g.optJSONObject("metadata")?.optString("title").orEmpty(),
                    links = Link.fromJSONArray(g.optJSONArray("links"), url),
                    publications = publications(g.optJSONArray("publications"), url),
                    navigation = Link.fromJSONArray(g.optJSONArray("navigation"), url),
                )
            },
            publications = publications(json.optJSONArray("publications"), url),
            navigation = Link.fromJSONArray(json.optJSONArray("navigation"), url),
        )
        return ParseData(feed = feed, publication = null, type = 2)
    }

    private fun objects(array: JSONArray?): List<JSONObject> =
        array?.let { a -> (0 until a.length()).mapNotNull { a.optJSONObject(it) } }.orEmpty()

    private fun publications(array: JSONArray?, url: Url): List<Publication> =
        objects(array).mapNotNull { Manifest.fromJSON(it, url)?.let(::Publication) }
}
