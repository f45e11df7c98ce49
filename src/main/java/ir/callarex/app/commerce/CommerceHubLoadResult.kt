/*
 * Runs the given action with the activity's range, page, section and contributor id, plus the
 * intent's order id or an empty string.
 */
package ir.callarex.app.commerce

import org.json.JSONObject

internal fun CommerceHubActivity.loadResult(action: String): JSONObject = client.call(
        action,
        mapOf(
            "from" to from,
            "to" to to,
            "page" to page.toString(),
            "section" to section,
            "contributor_id" to contributorId.toString(),
            "order_id" to intent.getStringExtra("order_id").orEmpty()
        )
    )
