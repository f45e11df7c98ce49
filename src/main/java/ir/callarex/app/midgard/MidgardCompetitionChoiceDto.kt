/*
 * Holds one choice as a code and a label, both null unless given.
 */
package ir.callarex.app.midgard

data class MidgardCompetitionChoiceDto(
    val code: String? = null,
    val label: String? = null,
)
