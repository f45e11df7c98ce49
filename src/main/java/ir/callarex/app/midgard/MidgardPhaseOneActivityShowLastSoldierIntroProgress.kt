/*
 * Reveals the loading bar and shows progress out of total, determinate.
 */
package ir.callarex.app.midgard

import android.view.View

private fun MidgardPhaseOneActivity.showLastSoldierIntroProgress(progress: Int, total: Int) {
  loading.visibility = View.VISIBLE
  loading.isIndeterminate = false
  // Set max first, or progress gets clamped to the old max.
  loading.max = total
  loading.progress = progress
}
