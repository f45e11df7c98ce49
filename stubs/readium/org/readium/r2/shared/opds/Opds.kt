// Stands in for Readium (the Readium toolkit API as this app calls it), for local runs and tests:
// the catalog (OPDS) feed model filled by org.readium.r2.opds parsers.
package org.readium.r2.shared.opds

import org.readium.r2.shared.publication.Link
import org.readium.r2.shared.publication.Publication
import org.readium.r2.shared.util.Url

data class Price(val currency: String, val value: Double)

/** A set of alternative filters of a feed, e.g. by genre. */
data class Facet(val title: String, val links: List<Link> = emptyList())

/** A titled row of a feed, with its "more" [links]. */
data class Group(
    val title: String,
    val links: List<Link> = emptyList(),
    val publications: List<Publication> = emptyList(),
    val navigation: List<Link> = emptyList(),
)

data class Feed(
    val title: String,
    /** 1 for OPDS 1 (Atom), 2 for OPDS 2 (JSON). */
    val type: Int,
    val href: Url,
    val links: List<Link> = emptyList(),
    val facets: List<Facet> = emptyList(),
    val groups: List<Group> = emptyList(),
    val publications: List<Publication> = emptyList(),
    val navigation: List<Link> = emptyList(),
)

/** A parsed catalog document: a [feed], or a single [publication] entry. */
data class ParseData(val feed: Feed?, val publication: Publication?, val type: Int)
