package ir.callarex.app.midgard

/**
 * Always shows segment 3, animated, whatever the index is.
 */
private suspend fun MidgardPhaseOneActivity.showFactionPreludeSegment(index: Int, text: String) {
  cinematicView.showSegment(
    index = 3,
    text = text,
    animated = true,
  )
}
