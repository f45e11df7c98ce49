package ir.callarex.app.catalogs

import org.readium.r2.shared.publication.Publication

/**
 * One showcase section. Optional string fields default to empty rather than null, so callers
 * should test for blank, not null.
 */
internal data class CatalogShowcaseSection(
    /** کلید یکتای قسمت. */
    val key: String,
    /** عنوان قسمت. */
    val title: String,
    val direction: String,
    /** سرعت حرکت ردیف‌ها به dp در ثانیه. */
    val speedDpPerSecond: Int,
    /** فهرست کتاب‌های قسمت. */
    val publications: List<Publication>,
    /** مسیر «همه کتاب‌ها»؛ در نبود مقدار خالی است. */
    val allUrl: String = "",
    /** بنر قسمت. */
    val bannerTitle: String = "",
    val bannerImage: String = "",
    val bannerUrl: String = "",
    /** فهرست بنرهای اختیاری قسمت. */
    val banners: List<CatalogShowcaseBanner> = emptyList(),
)
