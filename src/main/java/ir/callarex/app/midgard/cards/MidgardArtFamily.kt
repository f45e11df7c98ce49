package ir.callarex.app.midgard.cards

/** خانوادهٔ طرح کارت؛ هم‌پای وابستگی. */
enum class MidgardArtFamily {
    RAINBOW_SISTERHOOD,
    NABAT_NETWORK
}
