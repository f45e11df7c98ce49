/*
 * Passes a write action and its values straight to the shared client.
 */
package ir.callarex.app.commerce

import org.json.JSONObject

internal fun CommerceHubActivity.mutate(action: String, values: Map<String, String>): JSONObject {
    return client.call(action, values)
}
