// Stands in for Readium (the Readium toolkit API as this app calls it), for local runs and tests:
// reads an EPUB 2/3 package (container.xml, OPF metadata, manifest and spine, nav or NCX table of
// contents) through the (possibly decrypting) container.
package org.readium.r2.streamer

import java.io.ByteArrayInputStream
import java.io.StringReader
import javax.xml.parsers.DocumentBuilderFactory
import org.readium.r2.shared.publication.Contributor
import org.readium.r2.shared.publication.Link
import org.readium.r2.shared.publication.LocalizedString
import org.readium.r2.shared.publication.Manifest
import org.readium.r2.shared.publication.Metadata
import org.readium.r2.shared.publication.Properties
import org.readium.r2.shared.publication.Publication
import org.readium.r2.shared.publication.Subject
import org.readium.r2.shared.util.Url
import org.readium.r2.shared.util.data.Container
import org.readium.r2.shared.util.data.ReadError
import org.readium.r2.shared.util.mediatype.MediaType
import org.readium.r2.shared.util.resource.Resource
import org.w3c.dom.Document
import org.w3c.dom.Element
import org.xml.sax.InputSource

private const val NS_OPF = "http://www.idpf.org/2007/opf"
private const val NS_DC = "http://purl.org/dc/elements/1.1/"
private const val NS_OPS = "http://www.idpf.org/2007/ops"
private const val NS_NCX = "http://www.daisy.org/z3986/2005/ncx/"
private const val NS_CONTAINER = "urn:oasis:names:tc:opendocument:xmlns:container"

/** Namespace-aware DOM parsing that never fetches DTDs. */
internal fun parseXml(bytes: ByteArray): Document {
    val factory = DocumentBuilderFactory.newInstance().apply {
        isNamespaceAware = true
        isExpandEntityReferences = false
        runCatching { setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false) }
    }
    val builder = factory.newDocumentBuilder()
    builder.setEntityResolver { _, _ -> InputSource(StringReader("")) }
    return builder.parse(ByteArrayInputStream(bytes))
}

internal fun Element.childElements(ns: String?, name: String): List<Element> {
    val out = mutableListOf<Element>()
    var n = firstChild
    while (n != null) {
        if (n is Element && n.localName == name && (ns == null || n.namespaceURI == ns)) out += n
        n = n.nextSibling
    }
    return out
}

internal fun Element.descendants(ns: String?, name: String): List<Element> {
    val list = if (ns == null) getElementsByTagNameNS("*", name) else getElementsByTagNameNS(ns, name)
    return (0 until list.length).map { list.item(it) as Element }
}

internal fun Element.attr(name: String, ns: String? = null): String? =
    (if (ns == null) getAttribute(name) else getAttributeNS(ns, name)).takeIf { it.isNotEmpty() }

internal val Element.text: String get() = textContent.orEmpty().trim().replace(Regex("\\s+"), " ")

internal class EpubParser(private val container: Container<Resource>) {

    // Unlike Readium's EPUB parser, which also reads META-INF/encryption.xml and marks encrypted
    // links with their encryption properties, this stub reads only container.xml, the OPF package
    // and the nav or NCX document, so no link here carries encryption properties.
    suspend fun parse(): Publication.Builder {
        val containerXml = parseXml(container.readOrThrow(Url("META-INF/container.xml")!!)).documentElement
        val opfPath = containerXml.descendants(NS_CONTAINER, "rootfile").ifEmpty { containerXml.descendants(null, "rootfile") }
            .firstNotNullOfOrNull { it.attr("full-path") }
            ?: throw ReadException(ReadError.Decoding("No rootfile in META-INF/container.xml"))
        val opfUrl = Url.fromDecodedPath(opfPath)!!
        val opf = parseXml(container.readOrThrow(opfUrl)).documentElement

        val items = opf.childElements(NS_OPF, "manifest").flatMap { it.childElements(NS_OPF, "item") }
            .mapNotNull { item ->
                val id = item.attr("id") ?: return@mapNotNull null
                val href = item.attr("href")?.let { Url(it) }?.let { opfUrl.resolve(it) } ?: return@mapNotNull null
                Item(id, href, item.attr("media-type")?.let { MediaType(it) }, item.attr("properties").orEmpty().split(' ').filter { it.isNotEmpty() }.toSet())
            }
        val byId = items.associateBy { it.id }
        val spine = opf.childElements(NS_OPF, "spine").firstOrNull()
        val metadataElement = opf.childElements(NS_OPF, "metadata").firstOrNull()
        val metas = metadataElement?.descendants(NS_OPF, "meta").orEmpty()
        val coverId = metas.firstOrNull { it.attr("name") == "cover" }?.attr("content")

        fun link(item: Item, extraRels: Set<String> = emptySet(), props: Map<String, Any> = emptyMap()): Link {
            val rels = extraRels.toMutableSet()
            if ("cover-image" in item.properties || item.id == coverId) rels += "cover"
            if ("nav" in item.properties) rels += "contents"
            return Link(href = item.href, mediaType = item.mediaType, rels = rels, properties = Properties(props))
        }

        val spineRefs = spine?.childElements(NS_OPF, "itemref").orEmpty()
        val readingOrder = mutableListOf<Link>()
        val inReadingOrder = mutableSetOf<String>()
        for (ref in spineRefs) {
            if (ref.attr("linear") == "no") continue
            val item = byId[ref.attr("idref")] ?: continue
            val page = ref.attr("properties").orEmpty().split(' ').firstOrNull { it.startsWith("page-spread-") }?.removePrefix("page-spread-")
            readingOrder += link(item, props = listOfNotNull(page?.let { "page" to it }).toMap())
            inReadingOrder += item.id
        }
        val resources = items.filter { it.id !in inReadingOrder }.map { link(it) }

        val navItem = items.firstOrNull { "nav" in it.properties }
        val ncxItem = spine?.attr("toc")?.let { byId[it] } ?: items.firstOrNull { it.mediaType?.matches(MediaType.NCX) == true }
        val nav = navItem?.let { runCatching { NavDocument(parseXml(container.readOrThrow(it.href)).documentElement, it.href) }.getOrNull() }
        val ncx = if (nav?.toc?.isNotEmpty() == true) null else ncxItem?.let {
            runCatching { parseXml(container.readOrThrow(it.href)).documentElement }.getOrNull()
        }
        val toc = nav?.toc?.takeIf { it.isNotEmpty() } ?: ncx?.let { ncxPoints(it.descendants(NS_NCX, "navMap").firstOrNull(), ncxItem!!.href) }.orEmpty()
        val pageList = nav?.pageList?.takeIf { it.isNotEmpty() } ?: ncx?.let { ncxPageList(it, ncxItem!!.href) }.orEmpty()

        val typeByHref = items.associate { it.href to it.mediaType }
        fun List<Link>.typed(): List<Link> = map { l ->
            l.copy(mediaType = l.mediaType ?: typeByHref[l.href.removeFragment()], children = l.children.typed())
        }

        val metadata = metadataElement?.let { parseMetadata(it, opf.attr("unique-identifier"), metas, spine?.attr("page-progression-direction")) }
            ?: Metadata(conformsTo = setOf(Publication.Profile.EPUB))
        val manifest = Manifest(
            metadata = metadata,
            readingOrder = readingOrder,
            resources = resources,
            tableOfContents = toc.typed(),
            subcollections = listOfNotNull(
                pageList.takeIf { it.isNotEmpty() }?.let { "pageList" to it.typed() },
                nav?.landmarks?.takeIf { it.isNotEmpty() }?.let { "landmarks" to it.typed() },
            ).toMap(),
        )
        return Publication.Builder(manifest, container)
    }

    private data class Item(val id: String, val href: Url, val mediaType: MediaType?, val properties: Set<String>)

    private fun parseMetadata(element: Element, uniqueId: String?, metas: List<Element>, direction: String?): Metadata {
        fun dc(name: String) = element.descendants(NS_DC, name)
        // EPUB 3 refinements: <meta refines="#id" property="role">trl</meta>.
        fun refined(id: String?, property: String): String? =
            id?.let { metas.firstOrNull { m -> m.attr("refines") == "#$it" && m.attr("property") == property }?.text }
        fun meta(property: String): String? = metas.firstOrNull { it.attr("property") == property }?.text

        val identifier = dc("identifier").let { ids -> ids.firstOrNull { it.attr("id") == uniqueId } ?: ids.firstOrNull() }?.text
        val titles = dc("title")
        val mainTitle = titles.firstOrNull { refined(it.attr("id"), "title-type") == "main" } ?: titles.firstOrNull()
        val subtitle = titles.firstOrNull { refined(it.attr("id"), "title-type") == "subtitle" }

        val byRole = mutableMapOf<String, MutableList<Contributor>>()
        for (e in dc("creator") + dc("contributor")) {
            val name = e.text.takeIf { it.isNotEmpty() } ?: continue
            val role = e.attr("role", NS_OPF) ?: refined(e.attr("id"), "role")
                ?: if (e.localName == "creator") "aut" else ""
            // Each contributor keeps only a name and a sort key in this stub; Readium also stores
            // the role code on the contributor, so those filed under roles outside the known set
            // lose that code here.
            byRole.getOrPut(role) { mutableListOf() } += Contributor(name, sortAs = e.attr("file-as", NS_OPF) ?: refined(e.attr("id"), "file-as"))
        }
        fun role(code: String) = byRole[code].orEmpty()
        val known = setOf("aut", "trl", "edt", "art", "ill", "nrt", "pbl")
        val layout = meta("rendition:layout")

        /**
         * Only the fields set below are filled in this stub; Readium's EPUB parser also reads
         * series and collections from belongs-to-collection, accessibility metadata and rendition
         * settings such as spread and orientation.
         */
        return Metadata(
            identifier = identifier,
            conformsTo = setOf(Publication.Profile.EPUB),
            localizedTitle = mainTitle?.let { LocalizedString(it.text) },
            localizedSubtitle = subtitle?.let { LocalizedString(it.text) },
            modified = Metadata.parseInstant(meta("dcterms:modified")),
            published = Metadata.parseInstant(dc("date").firstOrNull { (it.attr("event", NS_OPF) ?: "publication") == "publication" }?.text),
            languages = dc("language").map { it.text }.filter { it.isNotEmpty() },
            subjects = dc("subject").map { Subject(it.text, scheme = it.attr("authority", NS_OPF), code = it.attr("term", NS_OPF)) },
            authors = role("aut"),
            translators = role("trl"),
            editors = role("edt"),
            artists = role("art"),
            illustrators = role("ill"),
            narrators = role("nrt"),
            contributors = byRole.filterKeys { it !in known }.values.flatten(),
            publishers = role("pbl") + dc("publisher").map { Contributor(it.text) },
            readingProgression = when (direction) {
                "rtl" -> Metadata.ReadingProgression.RTL
                "ltr" -> Metadata.ReadingProgression.LTR
                else -> null
            },
            description = dc("description").firstOrNull()?.text,
            otherMetadata = mapOf("presentation" to mapOf("layout" to if (layout == "pre-paginated") "fixed" else "reflowable")),
        )
    }

    /** The EPUB 3 navigation document: toc, page-list and landmarks navs. */
    private class NavDocument(root: Element, private val base: Url) {
        private val navs = root.descendants(null, "nav")
        private fun nav(type: String) = navs.firstOrNull { type in it.attr("type", NS_OPS).orEmpty().split(' ') }
            ?.let { n -> n.descendants(null, "ol").firstOrNull()?.let { items(it, base) } }.orEmpty()

        val toc = nav("toc")
        val pageList = nav("page-list")
        val landmarks = nav("landmarks")

        private fun items(ol: Element, base: Url): List<Link> = ol.childElements(null, "li").mapNotNull { li ->
            val label = li.childElements(null, "a").firstOrNull() ?: li.childElements(null, "span").firstOrNull()
            val children = li.childElements(null, "ol").firstOrNull()?.let { items(it, base) }.orEmpty()
            val href = label?.attr("href")?.let { Url(it) }?.let { base.resolve(it) }
                ?: children.firstOrNull()?.href
                ?: return@mapNotNull null
            Link(href = href, title = label?.text, children = children)
        }
    }

    private fun ncxPoints(parent: Element?, base: Url): List<Link> = parent?.childElements(NS_NCX, "navPoint").orEmpty().mapNotNull { p ->
        val src = p.childElements(NS_NCX, "content").firstOrNull()?.attr("src")?.let { Url(it) } ?: return@mapNotNull null
        val title = p.childElements(NS_NCX, "navLabel").firstOrNull()?.text
        Link(href = base.resolve(src), title = title, children = ncxPoints(p, base))
    }

    private fun ncxPageList(root: Element, base: Url): List<Link> =
        root.descendants(NS_NCX, "pageTarget").mapNotNull { t ->
            val src = t.childElements(NS_NCX, "content").firstOrNull()?.attr("src")?.let { Url(it) } ?: return@mapNotNull null
            Link(href = base.resolve(src), title = t.childElements(NS_NCX, "navLabel").firstOrNull()?.text)
        }
}
