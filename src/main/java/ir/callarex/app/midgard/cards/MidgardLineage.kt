/*
 * Enumerates a card's lineage, each paired with its Persian display label.
 */
package ir.callarex.app.midgard.cards

enum class MidgardLineage(val labelFa: String) {
    HUMAN("انسان"),
    FAIRY("پری"),
    PARIZAD("پریزاد"),
    THAAR_WATER("ثارهای آبی"),
    JINN("جن"),
    DEMON("دیو"),
    ANCIENT_EVIL("اهریمن باستانی"),
    DIVINE("الهه\u200cمرتبه")
}
