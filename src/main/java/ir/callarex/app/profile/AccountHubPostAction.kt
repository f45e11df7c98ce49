/*
 * Binds phone, token, action name and id once, so invoking the object posts that action through
 * the activity and hands back its Result unchanged.
 */
package ir.callarex.app.profile

import org.json.JSONObject

internal class AccountHubPostAction(
    private val activity: AccountHubActivity,
    private val phone: String,
    private val token: String,
    private val actionName: String,
    private val id: Int,
) {
    suspend operator fun invoke(): Result<JSONObject> = activity.postAction(phone, token, actionName, id)
}
