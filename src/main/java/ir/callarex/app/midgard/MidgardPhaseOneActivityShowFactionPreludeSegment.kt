package ir.callarex.app.midgard

/**
 * Always plays scene 3 with subtitles, whatever the index is.
 */
private suspend fun MidgardPhaseOneActivity.showFactionPreludeSegment(index: Int, text: String) {
  cinematicView.showSegment(
    scene = 3,
    spokenText = text,
    subtitlesEnabled = true,
  )
}
