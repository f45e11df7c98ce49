/*
 * Lists the card's war fronts, each with a distinct integer code.
 */
package ir.callarex.app.midgard.cards

enum class MidgardWarFront(val code: Int) {
    LIGHT(1),
    DARKNESS(2),
    ANCIENT_EVIL(3)
}
