package ir.callarex.app.midgard.cards

/**
 * Equality and hashCode cover every field, so two cards sharing an id but differing in serial or
 * QR payload are unequal.
 */
data class MidgardCharacterCard(
    val id: String,

    val displayName: String,
    val latinName: String,

    // رتبهٔ بازی و جناح جنگ
    val rank: MidgardCardRank,
    val front: MidgardWarFront,

    val lineage: MidgardLineage,
    val affiliation: MidgardAffiliation? = null,
    val artFamily: MidgardArtFamily? = null,
    // Cards of one character across art variants share this id (the Rainbow sisters).
    val multiverseGroupId: String? = null,

    val accentKey: String? = null,

    val reliefEmblem: MidgardReliefEmblem,

    // کد اصالت، شمارهٔ سریال و محتوای امضاشدهٔ QR
    val authenticityCode: String? = null,
    val serialNumber: String? = null,
    val signedQrPayload: String? = null
)
