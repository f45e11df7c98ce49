/*
 * Returns an episode's resume position in seconds, as resolved by the client's position lookup.
 */
package ir.callarex.app.podcasts

internal suspend fun PodcastActivity.playSeconds(id: Long): Long = client.position(id)
