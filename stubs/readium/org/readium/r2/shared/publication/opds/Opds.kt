// Stands in for Readium (the Readium toolkit API as this app calls it), for local runs and tests:
// catalog (OPDS) extensions of the publication model.
package org.readium.r2.shared.publication.opds

import org.readium.r2.shared.opds.Price
import org.readium.r2.shared.publication.Link
import org.readium.r2.shared.publication.Properties
import org.readium.r2.shared.publication.Publication

/** The cover images of a catalog entry. */
val Publication.images: List<Link> get() = subcollections["images"].orEmpty()

/** The price of an acquisition link, from its "price" property {currency, value}. */
val Properties.price: Price?
    get() {
        val map = this["price"] as? Map<*, *> ?: return null
        val currency = map["currency"] as? String ?: return null
        val value = when (val v = map["value"]) {
            is Number -> v.toDouble()
            is String -> v.toDoubleOrNull()
            else -> null
        } ?: return null
        return Price(currency, value)
    }

/** Number of items behind a facet or navigation link, when the feed tells. */
val Properties.numberOfItems: Int? get() = (this["numberOfItems"] as? Number)?.toInt()
