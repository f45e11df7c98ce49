/*
 * Renders every download state the catalog view model emits, suspending while the collection runs.
 */
package ir.callarex.app.catalogs

internal suspend fun PublicationDetailFragment.collectDownloadState() {
    catalogViewModel.downloadState.collect { state ->
        renderDownloadState(state)
    }
}
