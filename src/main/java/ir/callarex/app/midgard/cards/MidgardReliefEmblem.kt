/*
 * Defines the relief emblems a card can show, each carrying one Persian description string and
 * nothing else. A MidgardCharacterCard holds exactly one emblem in reliefEmblem, set independently
 * of its lineage and rank.
 */
package ir.callarex.app.midgard.cards

/**
 * نشان‌های برجستهٔ کارت و معنای فارسی هرکدام.
 */
enum class MidgardReliefEmblem(val meaningFa: String) {
    MONARCH_CROWN_CASTLE(
        "تاجِ تلفیق\u200cشده با قلعه؛ نشان پادشاه یا ملکه"
    ),
    ROYAL_HALF_CROWN_SWORD(
        "نیم\u200cتاج و شمشیر؛ نشان شاهزاده"
    ),
    /**
     * The constant stores no number; only its description says the torch count equals the
     * character's level.
     */
    LEVEL_TORCHES(
        "مشعل\u200cهای سطح؛ تعداد مشعل برابر سطح شخصیت است"
    ),
    /**
     * Lineage emblems match MidgardLineage entries by description alone; no field links the two
     * enums.
     */
    JINN_MAGIC_LAMP(
        "چراغ جادو و دود مهارشده؛ نشان تبار جن"
    ),

    DEMON_LONG_HORN_BULL(
        "سر گاو با شاخ\u200cهای بلند؛ نشان تبار دیو"
    ),
    XERXES_TWISTED_HORN_GOAT(
        "سر بز با شاخ\u200cهای تابیده؛ نشان اختصاصی زرکسیس"
    ),

    WARRIOR_SWORD(
        "شمشیر آیینی؛ نشان جنگجو"
    ),
    WARRIOR_SPEAR(
        "نیزه\u0654 آیینی؛ نشان جنگجو یا نگهبان"
    ),

    MAGE_STAFF(
        "عصای جادو با حلقه\u0654 نیرو؛ نشان جادوگر"
    ),
    THAAR_TRIDENT_WAVE(
        "سه\u200cشاخ و موج؛ نشان ثارهای آبی"
    ),
    FAIRY_WINGS(
        "بال\u200cهای متقارن؛ نشان تبار پری"
    ),
    PARIZAD_TWIN_WINGS(
        "دو بال ناهمسان؛ نشان تبار پریزاد"
    ),
    DIVINE_SEVENFOLD_HALO(
        "هاله\u0654 هفت\u200cگانه؛ نشان مرتبه\u0654 الهی"
    ),
    ANCIENT_ECLIPSE(
        "کسوف شکسته؛ نشان اهریمن باستانی"
    ),

    GUARDIAN_SHIELD(
        "سپر سنگی؛ نشان محافظ و شخصیت عمومی"
    )
}
