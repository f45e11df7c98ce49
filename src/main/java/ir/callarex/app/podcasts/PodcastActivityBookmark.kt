/*
 * Bookmarks an episode through api, sending its id, or empty when absent, with the bookmark flag
 * set to "1".
 */
package ir.callarex.app.podcasts

import org.json.JSONObject

internal suspend fun PodcastActivity.bookmarkEpisode(e: JSONObject) { api("bookmark", mapOf("episode_id" to e.optString("id"), "bookmark" to "1")) }
