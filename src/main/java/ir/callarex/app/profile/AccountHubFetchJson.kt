/*
 * Turns the activity's account hub fetch into a suspend callable that throws on failure instead of
 * returning a Result.
 */
package ir.callarex.app.profile

import org.json.JSONObject

internal class AccountHubFetchJson(
    private val activity: AccountHubActivity,
    private val phone: String,
    private val token: String,
) {
    suspend operator fun invoke(): JSONObject = activity.fetchAccountHub(phone, token).getOrThrow()
}
