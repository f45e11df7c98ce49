package ir.callarex.app.catalogs.community

/** خلاصهٔ امتیازها، نقدها و گزیده‌های جامعه برای یک کتاب. */
data class BookCommunitySummary(
    val enabled: Boolean = true,
    val ratingsEnabled: Boolean = true,
    val reviewsEnabled: Boolean = true,
    val excerptsEnabled: Boolean = true,
    val averageRating: Double = 0.0,
    val ratingCount: Int = 0,
    val starCounts: List<Int> = List(5) { 0 }, // ترتیب: ۵ تا ۱ ستاره
    val reviewCount: Int = 0,
    val excerptCount: Int = 0,
    val recommendPercent: Int = 0,
    val topReviewText: String? = null,
    val topReviewUser: String? = null,
    val topExcerptText: String? = null,
    val topExcerptChapter: String? = null
)
