/*
 * Holds entry status flags, a price and wallet balance in toman, an optional message and a nested
 * rank path, all nullable.
 */
package ir.callarex.app.midgard

data class MidgardEntryDto(
    val installed: Boolean? = null,
    val enabled: Boolean? = null,
    val intro_accepted: Boolean? = null,
    val access_granted: Boolean? = null,
    val price_toman: Long? = null,
    val wallet_balance_toman: Long? = null,
    val message: String? = null,
    val rank_path: MidgardRankPathDto? = null
)
