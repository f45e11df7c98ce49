/*
 * Runs a suspending block, rethrowing coroutine cancellation but passing any other exception to
 * showError and then to the optional onError callback.
 */
package ir.callarex.app.podcasts

import java.util.concurrent.CancellationException

internal suspend fun PodcastActivity.runAction(block: suspend () -> Unit, onError: (() -> Unit)? = null) {
    try { block() } catch (error: CancellationException) { throw error } catch (error: Exception) { showError(error); onError?.invoke() }
}
