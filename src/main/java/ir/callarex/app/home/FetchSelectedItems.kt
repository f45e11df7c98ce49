/*
 * Calls list with limit 8 and returns its items array, throwing if that key is absent.
 */
package ir.callarex.app.home

import ir.callarex.app.podcasts.PodcastClient

import org.json.JSONArray

private suspend fun fetchSelectedItems(client: PodcastClient): JSONArray =
  client.call("list", mapOf("limit" to "8")).getJSONArray("items")
