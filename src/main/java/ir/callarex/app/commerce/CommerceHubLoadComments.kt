/*
 * Fetches partner comments for one book, scoped to the activity's contributor id.
 */
package ir.callarex.app.commerce

import org.json.JSONObject

internal fun CommerceHubActivity.loadPartnerComments(bookId: Int): JSONObject =
    client.call("partner_comments", mapOf("contributor_id" to contributorId.toString(), "book_id" to bookId.toString()))
