/*
 * Shows progress out of total on a determinate loading bar.
 */
package ir.callarex.app.midgard

private fun MidgardPhaseOneActivity.showFactionPreludeProgress(progress: Int, total: Int) {
  loading.isIndeterminate = false
  // Set before progress, since ProgressBar clamps progress to max.
  loading.max = total
  loading.progress = progress
}
