package ir.callarex.app.midgard.cards

/** وابستگی داستانی کارت، جدا از تبار. */
enum class MidgardAffiliation {
    RAINBOW_SISTERHOOD,
    NABAT_NETWORK
}
