package ir.callarex.app.catalogs

/** One promo banner of a showcase section; a tap opens [url] when it is http(s). */
internal data class CatalogShowcaseBanner(
    val title: String,
    val image: String,
    val url: String,
)
