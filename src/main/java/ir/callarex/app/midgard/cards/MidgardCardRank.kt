package ir.callarex.app.midgard.cards

/** رتبهٔ کارت: سطح شماره‌دار یا مرتبهٔ الهی. */
sealed class MidgardCardRank {
    // A data class, so levelOneLight can compare ranks with ==.
    data class Numbered(val level: Int) : MidgardCardRank()

    object Divine : MidgardCardRank()
}
