/*
 * Builds a fixed catalog of 98 Midgard character cards and exposes it as a list, a level-one Light
 * subset and a lookup by id. Each card is created from an id and a display name, placed in a rank
 * and war front. The private id sets then decide its lineage, affiliation, art family, Latin label
 * and relief emblem. The sets are matched in a fixed order of precedence. The init block checks
 * the finished list once, when the object is first used, and fails loudly if any catalog rule is
 * broken.
 */
package ir.callarex.app.midgard.cards

/** Catalog of the 98 Midgard character cards. */
object MidgardCardCatalog {
    /**
     * Object initializers run top to bottom, so every id set must stay above all. If a set were
     * moved below it, card() would read it before it is assigned and fail during construction.
     * Rainbow membership sets the affiliation and art family, and also gives the card a multiverse
     * group id.
     */
    private val rainbowSisters = setOf("zarrin", "kasgin", "nasvar", "abgineh", "simin", "sakhrin", "bolourin")
    /** Story-owner-confirmed Nabat membership only. */
    private val nabatNetwork = setOf("aphdra", "sequoia", "king-baobab")
    /**
     * The lineage sets are tested in lineageOf in the order aria, thaar, fairy, jinn, demon. An id
     * placed in two of these sets takes the first match.
     */
    private val thaarWater = setOf("princess-sofia", "queen-mah", "princess-mahshid", "princess-mitra", "princess-mahtab", "soroush")
    private val fairyLine = setOf("king-kazem", "khafaghan", "sun-king", "princess-serpina", "queen-nasim", "fetres", "parastoo", "daphne")
    private val jinnLine = setOf("qatmir", "barsisa", "dinargol", "krasus", "asushonamir", "ohar")
    private val demonLine = setOf("naneh-div", "zoriz", "toriz", "matin", "zamharir", "dijur")
    /**
     * The monarch, heir, mage and warrior sets feed only reliefOf, where their order of testing
     * settles overlaps.
     */
    private val monarchs = setOf("king-kazem", "khafaghan", "sun-king", "queen-nasim", "king-jodask", "king-idok", "king-armente", "queen-mah", "king-baobab", "hazhir-shah")
    private val royalHeirs = setOf("princess-sofia", "princess-serpina", "prince-kherkuk", "prince-nesram", "princess-mahshid", "princess-mitra", "princess-mahtab")
    private val mages = setOf("grand-wizard-vin", "wise-wizard", "walter-vin", "sheikh-morshed", "fetres", "zadakop")
    private val swordWarriors = setOf("artus", "commander-cyrus", "captain-telis", "kiarash", "sorena", "gimli", "sirvan", "soroush", "kadus")
    private val spearWarriors = setOf("bardiya", "gotifen", "kitmus", "havasil", "sheth")

    /**
     * The list is built once, and its order follows the calls below. The numbered and divine
     * helpers turn each id-to-name pair into a card through card().
     */
    val all: List<MidgardCharacterCard> = buildList {
        fun numbered(level: Int, front: MidgardWarFront, vararg characters: Pair<String, String>) {
            characters.forEach { (id, name) -> add(card(id, name, MidgardCardRank.Numbered(level), front)) }
        }
        fun divine(front: MidgardWarFront, vararg characters: Pair<String, String>) {
            characters.forEach { (id, name) -> add(card(id, name, MidgardCardRank.Divine, front)) }
        }

        // In each pair the left side is the id, which is the key for find and for every set
        // lookup. The right side is the display name.
        numbered(1, MidgardWarFront.LIGHT,
            "tina" to "تینا", "sara" to "سارا", "moka" to "موکا", "daphne" to "دافن", "lufa" to "لوفا",
            "fatima" to "فاطیما", "kitmus" to "کیتمس", "diego" to "دیگو", "gimli" to "گیملی"
        )
        numbered(2, MidgardWarFront.LIGHT,
            "kadus" to "کادوس", "gotifen" to "گوتیفن", "kiarash" to "کیارش", "sorena" to "سورنا",
            "zahira" to "زهیرا", "parastoo" to "پرستو", "bardiya" to "بردیا"
        )
        numbered(3, MidgardWarFront.LIGHT,
            "qatmir" to "قطمیر", "fali-jam-kalhout" to "فالی جم کلهوت", "tara-ray-sarnoush" to "تارا ری سارنوش",
            "salma-za-soodeh" to "سلما زا سوده", "barsisa" to "برسیسا", "ray" to "ری",
            "sheth" to "شیث", "sirvan" to "سیروان", "grand-wizard-vin" to "جادوگر اعظم وین", "king-jodask" to "شاه جودسک"
        )
        numbered(3, MidgardWarFront.DARKNESS, "tania" to "تانیا", "hazhir-shah" to "هژیرشاه")
        numbered(4, MidgardWarFront.LIGHT, "artus" to "آرتوس")
        numbered(4, MidgardWarFront.DARKNESS,
            "malak" to "ملاک", "mardozma" to "مردوزما", "selda" to "سلدا", "jufa" to "جوفا", "captain-telis" to "ناخدا تلیس",
            "king-idok" to "ایدوک شاه", "havasil" to "حواصیل", "sequoia" to "سکویا", "walter-vin" to "والتر وین",
            "prince-kherkuk" to "شاهزاده خرکوک", "king-armente" to "شاه آرمنته", "kakmar" to "ککمار"
        )
        numbered(4, MidgardWarFront.ANCIENT_EVIL, "naneh-div" to "ننه دیو")
        numbered(5, MidgardWarFront.LIGHT,
            "fetres" to "فترس", "sheikh-morshed" to "شیخ مرشد", "zadakop" to "زاداکوپ", "commander-cyrus" to "سردار سیروس"
        )
        numbered(5, MidgardWarFront.DARKNESS, "dinargol" to "دینارگل", "krasus" to "کراسوس", "princess-sofia" to "شاهزاده صوفیا")
        numbered(5, MidgardWarFront.ANCIENT_EVIL, "xerxes" to "زرکسیس", "faradmin" to "فرادمین", "bitorak" to "بیتورک")
        numbered(6, MidgardWarFront.DARKNESS, "prince-nesram" to "شاهزاده نسرم", "bloody-shadow-parsis" to "سایه خون آلود (پارسیس)")
        numbered(7, MidgardWarFront.DARKNESS,
            "asushonamir" to "آسوشونامیر", "soroush" to "سروش", "queen-mah" to "ملکه ماه", "ohar" to "اوهار"
        )
        numbered(8, MidgardWarFront.ANCIENT_EVIL, "zoriz" to "زریز دیو", "toriz" to "تریز دیو")
        numbered(9, MidgardWarFront.DARKNESS, "princess-mahshid" to "شاهزاده مهشید", "princess-mitra" to "شاهزاده میترا", "princess-mahtab" to "شاهزاده مهتاب")
        numbered(9, MidgardWarFront.ANCIENT_EVIL, "matin" to "متین")
        numbered(10, MidgardWarFront.LIGHT, "aria" to "آریا", "king-kazem" to "شاه کاظم")
        numbered(10, MidgardWarFront.DARKNESS, "princess-serpina" to "شاهزاده سرپینا")
        numbered(10, MidgardWarFront.ANCIENT_EVIL, "queen-nasim" to "ملکه نسیم")
        numbered(11, MidgardWarFront.DARKNESS, "king-baobab" to "شاه بائوباب")
        numbered(11, MidgardWarFront.ANCIENT_EVIL, "halahel" to "هلاهل", "inanna" to "اینانا", "dumuzi" to "دموزی", "denukha" to "دنوخا")
        numbered(12, MidgardWarFront.DARKNESS, "amertat" to "امرتات")
        numbered(12, MidgardWarFront.ANCIENT_EVIL, "gaia" to "گایا")
        numbered(13, MidgardWarFront.DARKNESS, "anahita" to "آناهیتا", "atrisa" to "آتریسا")
        numbered(13, MidgardWarFront.ANCIENT_EVIL, "wise-wizard" to "فرزانه جادوگر", "ereshkigal" to "ارشکیگال", "morrigan" to "موریگان", "zephyrus" to "زفوروس")
        numbered(14, MidgardWarFront.ANCIENT_EVIL, "zamharir" to "زمهریر", "dijur" to "دیجور")

        // Divine carries no level, so lineage becomes DIVINE unless an id set wins first. For
        // example, khafaghan is in fairyLine and gets FAIRY, while zhemino gets DIVINE.
        divine(MidgardWarFront.DARKNESS,
            "zhemino" to "ژمینو", "khafaghan" to "خفقان", "sun-king" to "خورشید شاه",
            "zarrin" to "زرین", "kasgin" to "کاسگین", "nasvar" to "نسوار",
            "abgineh" to "آبگینه", "simin" to "سیمین", "sakhrin" to "ساخرین", "bolourin" to "بلورین"
        )
        divine(MidgardWarFront.ANCIENT_EVIL,
            "candelabra" to "کاندلابرا", "biovansis" to "بایوانسیس", "homa" to "هما",
            "indra" to "ایندرا", "aphdra" to "افدرا"
        )
    }

    /**
     * Any failed check throws IllegalStateException, so the object cannot be initialized and none
     * of its members can be used.
     */
    init {
        // The groups above add up to 83 numbered cards plus 15 divine cards, which is 98. Adding
        // or removing a pair breaks this check unless the count is changed to match.
        check(all.size == 98) { "Expected 98 unique Midgard cards, found ${all.size}" }
        check(all.map { it.id }.distinct().size == all.size) { "Midgard card ids must be unique" }
        // Every MidgardLineage constant must have at least one card. Adding a constant with no
        // card that maps to it fails initialization.
        check(MidgardLineage.values().all { lineage -> all.any { it.lineage == lineage } }) {
            "Every approved R3.1 lineage family must be represented in the QA catalog"
        }
        // first throws NoSuchElementException if the princess-sofia id is ever removed or renamed.
        check(all.first { it.id == "princess-sofia" }.lineage == MidgardLineage.THAAR_WATER) {
            "Sofia must remain in the Thaar lineage"
        }
        // This check and the next one cover the Nabat rule from both sides. Each listed id must
        // carry both the Nabat affiliation and the Nabat art. Next, no card outside the set may
        // carry the Nabat affiliation.
        check(nabatNetwork.all { id ->
            all.first { it.id == id }.affiliation == MidgardAffiliation.NABAT_NETWORK &&
                all.first { it.id == id }.artFamily == MidgardArtFamily.NABAT_NETWORK
        }) { "Every confirmed Nabat member must use Nabat affiliation and art" }
        check(all.filter { it.affiliation == MidgardAffiliation.NABAT_NETWORK }.map { it.id }.toSet() == nabatNetwork) {
            "Nabat affiliation may only be assigned from the explicit story-owner set"
        }
    }

    /**
     * The getter filters the whole list again on every access. It compares against a new
     * Numbered(1), so matching relies on value equality. With the data above it returns the nine
     * cards added first.
     */
    val levelOneLight: List<MidgardCharacterCard>
        get() = all.filter {
            it.rank == MidgardCardRank.Numbered(1) && it.front == MidgardWarFront.LIGHT
        }

    /**
     * This is a linear scan that returns null for an unknown key. Because the ids are checked to
     * be unique, at most one card can match.
     */
    fun find(cardKey: String): MidgardCharacterCard? = all.find { it.id == cardKey }

    private fun card(
        id: String,
        name: String,
        rank: MidgardCardRank,
        front: MidgardWarFront
    ): MidgardCharacterCard {
        // The rainbow and Nabat sets share no ids, so the order of these branches does not change
        // any result. Any other id gets no affiliation and therefore no art family.
        val affiliation = when (id) {
            in rainbowSisters -> MidgardAffiliation.RAINBOW_SISTERHOOD
            in nabatNetwork -> MidgardAffiliation.NABAT_NETWORK
            else -> null
        }
        val family = when (affiliation) {
            MidgardAffiliation.RAINBOW_SISTERHOOD -> MidgardArtFamily.RAINBOW_SISTERHOOD
            MidgardAffiliation.NABAT_NETWORK -> MidgardArtFamily.NABAT_NETWORK
            null -> null
        }
        // Only rainbow sisters get a multiverse group id, and it equals their own id. For example,
        // zarrin gets "zarrin", and every other card gets null.
        return MidgardCharacterCard(
            id = id,
            displayName = name,
            latinName = latinNameOf(id),
            rank = rank,
            front = front,
            lineage = lineageOf(id, rank, front),
            affiliation = affiliation,
            artFamily = family,
            multiverseGroupId = id.takeIf { family == MidgardArtFamily.RAINBOW_SISTERHOOD },
            reliefEmblem = reliefOf(id, rank, front)
        )
    }

    /**
     * The first matching branch wins, so order decides overlaps. Soroush is in both swordWarriors
     * and thaarWater, and gets WARRIOR_SWORD. Queen-mah is a monarch and thaar, and gets
     * MONARCH_CROWN_CASTLE. Fetres is in fairyLine and mages, and gets MAGE_STAFF.
     */
    private fun reliefOf(id: String, rank: MidgardCardRank, front: MidgardWarFront): MidgardReliefEmblem {
        val lineage = lineageOf(id, rank, front)
        return when {
            id == "xerxes" -> MidgardReliefEmblem.XERXES_TWISTED_HORN_GOAT
            id in monarchs -> MidgardReliefEmblem.MONARCH_CROWN_CASTLE
            id in royalHeirs -> MidgardReliefEmblem.ROYAL_HALF_CROWN_SWORD
            lineage == MidgardLineage.JINN -> MidgardReliefEmblem.JINN_MAGIC_LAMP
            lineage == MidgardLineage.DEMON -> MidgardReliefEmblem.DEMON_LONG_HORN_BULL
            // The is-check smart-casts rank so that level can be read. Levels 1 and 2 take torches
            // ahead of the warrior sets, so kitmus at level 1 gets LEVEL_TORCHES rather than
            // WARRIOR_SPEAR.
            rank is MidgardCardRank.Numbered && rank.level < 3 -> MidgardReliefEmblem.LEVEL_TORCHES
            id in swordWarriors -> MidgardReliefEmblem.WARRIOR_SWORD
            id in spearWarriors -> MidgardReliefEmblem.WARRIOR_SPEAR
            id in mages -> MidgardReliefEmblem.MAGE_STAFF
            lineage == MidgardLineage.THAAR_WATER -> MidgardReliefEmblem.THAAR_TRIDENT_WAVE
            lineage == MidgardLineage.FAIRY -> MidgardReliefEmblem.FAIRY_WINGS
            lineage == MidgardLineage.PARIZAD -> MidgardReliefEmblem.PARIZAD_TWIN_WINGS
            lineage == MidgardLineage.DIVINE -> MidgardReliefEmblem.DIVINE_SEVENFOLD_HALO
            lineage == MidgardLineage.ANCIENT_EVIL -> MidgardReliefEmblem.ANCIENT_ECLIPSE
            else -> MidgardReliefEmblem.GUARDIAN_SHIELD
        }
    }

    /**
     * Listed ids get fixed labels. Other ids lose one leading royal prefix, turn hyphens into
     * spaces and become uppercase. For example, princess-mahshid becomes "MAHSHID", king-kazem
     * becomes "KAZEM" and naneh-div becomes "NANEH DIV".
     */
    private fun latinNameOf(id: String): String = when (id) {
        "grand-wizard-vin" -> "VIN"
        "captain-telis" -> "TELIS"
        "princess-sofia" -> "SOFIA"
        "fali-jam-kalhout" -> "FALI JAM"
        "tara-ray-sarnoush" -> "TARA RAY"
        "bloody-shadow-parsis" -> "PARSIS"
        "wise-wizard" -> "FARZANEH"
        "sun-king" -> "KHORSHID"
        "commander-cyrus" -> "CYRUS"
        "salma-za-soodeh" -> "SALMA"
        "hazhir-shah" -> "HAZHIR"
        else -> id.removePrefix("princess-").removePrefix("prince-")
            .removePrefix("queen-").removePrefix("king-")
            .replace('-', ' ')
            .uppercase()
    }

    /** Explicit lineage sets take precedence over rank and front. */
    private fun lineageOf(
        id: String,
        rank: MidgardCardRank,
        front: MidgardWarFront
    ): MidgardLineage = when {
        // Aria is the only id mapped to PARIZAD.
        id == "aria" -> MidgardLineage.PARIZAD
        id in thaarWater -> MidgardLineage.THAAR_WATER
        id in fairyLine -> MidgardLineage.FAIRY
        id in jinnLine -> MidgardLineage.JINN
        id in demonLine -> MidgardLineage.DEMON
        // The rank test comes before the front test, so the divine Ancient Evil cards such as homa
        // get DIVINE. Numbered Ancient Evil cards outside the sets, such as xerxes, get
        // ANCIENT_EVIL. A card in no set on the Light or Darkness front, such as king-baobab,
        // falls to HUMAN.
        rank is MidgardCardRank.Divine -> MidgardLineage.DIVINE
        front == MidgardWarFront.ANCIENT_EVIL -> MidgardLineage.ANCIENT_EVIL
        else -> MidgardLineage.HUMAN
    }
}
