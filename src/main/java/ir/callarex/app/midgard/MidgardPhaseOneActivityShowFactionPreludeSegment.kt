package ir.callarex.app.midgard

/**
 * Shows the segment at the given index, animated.
 */
private suspend fun MidgardPhaseOneActivity.showFactionPreludeSegment(index: Int, text: String) {
  cinematicView.showSegment(
    index = index,
    text = text,
    animated = true,
  )
}
