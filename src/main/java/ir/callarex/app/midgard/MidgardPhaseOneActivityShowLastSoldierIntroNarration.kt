package ir.callarex.app.midgard

private suspend fun MidgardPhaseOneActivity.showLastSoldierIntroNarration(index: Int, text: String) {
  // Animation is off only for index 0. The label counts from 1.
  cinematicView.showSegment(index, text, animated = index > 0)
  bodyView.text = "روایت ${index + 1} از ${MidgardStoryBible.lastSoldierIntroSegments.size}"
}
