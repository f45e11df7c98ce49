/*
 * Holds phase-two witness text fields, each nullable and defaulting to null.
 */
package ir.callarex.app.midgard

data class MidgardPhase2WitnessDto(
  val title: String? = null,
  val mission_title: String? = null,
  val mission_body: String? = null,
  val source_kind: String? = null,
  val visual_key: String? = null,
)
