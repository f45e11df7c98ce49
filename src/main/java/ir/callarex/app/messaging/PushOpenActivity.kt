/*
 * Relays a tapped push notification to the main activity: it copies the known payload extras from
 * its launching intent, tags the source, opens the main activity and then finishes.
 */
package ir.callarex.app.messaging

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import ir.callarex.app.MainActivity

class PushOpenActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // CLEAR_TOP with SINGLE_TOP hands the intent to an existing main activity rather than
        // stacking a new one; this local name hides the activity's own intent, which is reached
        // through this@PushOpenActivity.
        val intent = Intent(this, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        // Copy the push payload extras from the launching intent
        listOf(
            "ketabestan_campaign_id",
            "ketabestan_occurrence",
            "ketabestan_action_type",
            "ketabestan_action_value",
            "ketabestan_message_title",
            "ketabestan_message_body",
        ).forEach { key ->
            this@PushOpenActivity.intent.getStringExtra(key)?.let { intent.putExtra(key, it) }
        }
        intent.putExtra("ktb_source", "fcm_sdk")
        startActivity(intent)
        finish()
    }
}
