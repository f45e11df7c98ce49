/*
 * Holds one guide entry: title, answer, section and an optional tab.
 */
package ir.callarex.app.guide

data class GuideTopic(
  val title: String,
  val answer: String,
  val section: String,
  val tab: String? = null,
)
