/*
 * Handles Firebase messaging callbacks: a new token is saved through PushRegistration, a
 * dropped-messages notice requests an immediate sync, and a push carrying a positive campaign id
 * is rebuilt as JSON, parsed by AppMessage.fromJson and passed to MessagingRuntime.
 */
package ir.callarex.app.messaging

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import org.json.JSONObject

/**
 * Turns a campaign push payload into a message envelope and hands it to the
 * messaging runtime. Pushes without a valid campaign id are ignored.
 */
class KetabestanFcmService : FirebaseMessagingService() {
    override fun onNewToken(token: String) {
        super.onNewToken(token)
        PushRegistration.save(this, token)
    }

    override fun onDeletedMessages() {
        super.onDeletedMessages()
        // Dropped pushes carry no payload here, so an immediate sync is requested instead.
        MessagingScheduler.requestImmediate(this)
    }

    override fun onMessageReceived(remote: RemoteMessage) {
        super.onMessageReceived(remote)
        val data = remote.data
        val id = data["ketabestan_campaign_id"]?.toLongOrNull()
        // Missing, non-numeric, zero and negative ids all end here.
        if (id == null || id <= 0) return
        // Notification title, body and image win over the matching data keys; other fields take
        // fixed defaults, and channels set system on and in-app off.
        val json = JSONObject()
            .put("id", id)
            .put("occurrence_key", data["ketabestan_occurrence"] ?: "once")
            .put("title", remote.notification?.title ?: data["ketabestan_message_title"] ?: "")
            .put("body", remote.notification?.body ?: data["ketabestan_message_body"] ?: "")
            .put("category", data["ktb_category"] ?: "announcement")
            .put("priority", data["ktb_priority"] ?: "normal")
            .put("image_url", remote.notification?.imageUrl?.toString() ?: data["ktb_image"] ?: "")
            .put("action_type", data["ketabestan_action_type"] ?: "none")
            .put("action_value", data["ketabestan_action_value"] ?: "")
            .put("action_label", data["ktb_action_label"] ?: "")
            .put("channels", JSONObject().put("system", true).put("in_app", false))
        MessagingRuntime.receivePush(AppMessage.fromJson(json))
    }
}
