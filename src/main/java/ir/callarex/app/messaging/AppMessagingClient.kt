/*
 * Talks to one JSON-over-HTTPS messaging endpoint for campaigns, update offers, newsletter pages,
 * push registration and event reporting, and shows delivery reminder notifications that arrive
 * with a sync. Every request is built by basePayload, which adds installation, device, locale,
 * permission and session fields, and is sent by post, which throws IOException on a non-JSON body
 * or a non-2xx status. Campaign events go first into a JSON array in shared preferences under a
 * shared lock, then are sent oldest first and removed only after the server reports success. The
 * installation id and update prompting state live in the same preferences file.
 */
package ir.callarex.app.messaging

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.SystemClock
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import ir.callarex.app.R
import ir.callarex.app.commerce.CommerceClient
import ir.callarex.app.commerce.CommerceHubActivity
import ir.callarex.app.network.KetabestanDns
import java.io.IOException
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Instances hold only the application context and two preference files; the locks, the flushing
 * flag and the HTTP client sit in the companion and are shared by every instance.
 */
class AppMessagingClient(context: Context) {
    private val appContext = context.applicationContext
    private val prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    /**
     * Only read here: its phone and session_token go into every payload, as empty strings when
     * absent.
     */
    private val session = appContext.getSharedPreferences("user_session", Context.MODE_PRIVATE)

    /**
     * Blocking; a missing or false success flag throws IOException. A campaigns entry that is not
     * an object is skipped. A poll interval the server sends as 30 becomes 60, and a missing one
     * becomes 900.
     */
    internal fun sync(): MessagingSync {
        val response = post(basePayload("sync"))
        if (!response.optBoolean("success")) {
            throw IOException(response.optString("message", "Messaging sync failed"))
        }
        showDeliveryReminders(response.optJSONArray("delivery_reminders"))
        val campaigns = mutableListOf<AppMessage>()
        val array = response.optJSONArray("campaigns") ?: JSONArray()
        for (i in 0 until array.length()) {
            val item = array.optJSONObject(i) ?: continue
            campaigns.add(AppMessage.fromJson(item))
        }
        val update = response.optJSONObject("update")?.let(AppUpdate::fromJson)
        return MessagingSync(
            messages = campaigns,
            update = update,
            pollAfterSeconds = response.optLong("poll_after_seconds", 900L).coerceAtLeast(60L)
        )
    }

    /**
     * Returns false with no network call when no token is stored; the token itself reaches the
     * server only through basePayload's push_token field.
     */
    fun registerPush(): Boolean {
        val token = prefs.getString("fcm_token", null)
        if (token.isNullOrBlank()) return false
        val response = post(basePayload("push_register"))
        if (!response.optBoolean("success")) throw IOException("ثبت توکن پوش انجام نشد.")
        return true
    }
    /**
     * A negative beforeId is sent as 0, and the whole response object is returned unparsed.
     */
    fun newsletter(beforeId: Long = 0L): JSONObject {
        val payload = basePayload("newsletter").put("before_id", beforeId.coerceAtLeast(0L))
        val response = post(payload)
        if (!response.optBoolean("success")) throw IOException("دریافت خبرنامه انجام نشد.")
        return response
    }


    /**
     * Shows nothing unless the permission state is "granted" and notifications are enabled for the
     * app.
     */
    private fun showDeliveryReminders(reminders: JSONArray?) {
        if (reminders == null || notificationPermission() != "granted" ||
            !NotificationManagerCompat.from(appContext).areNotificationsEnabled()) return
        val manager = appContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(
                NotificationChannel("print_delivery", "یادآوری دریافت کتاب", NotificationManager.IMPORTANCE_DEFAULT)
            )
            // Re-creating an existing channel does not change its importance, so a channel the
            // user turned off is checked here and everything is skipped.
            if (manager.getNotificationChannel("print_delivery")?.importance == NotificationManager.IMPORTANCE_NONE) return
        }
        val acknowledgedIds = mutableListOf<String>()
        for (i in 0 until reminders.length()) {
            val item = reminders.optJSONObject(i) ?: continue
            // Request code and notification id are derived from the order id
            val requestCode = ((item.optLong("order_id") % 1_000_000L) + 1_000_000L).toInt()
            val intent = Intent(appContext, CommerceHubActivity::class.java)
                .putExtra("mode", "orders")
                .putExtra("order_id", item.optString("order_id"))
            // FLAG_UPDATE_CURRENT lets a reused request code carry the newest extras;
            // FLAG_IMMUTABLE is required for PendingIntents on Android 12 and later.
            val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            val pendingIntent = PendingIntent.getActivity(appContext, requestCode, intent, flags)
            val notification = NotificationCompat.Builder(appContext, "print_delivery")
                .setSmallIcon(R.drawable.ic_ketabestan_notification)
                .setContentTitle(item.optString("title"))
                .setContentText(item.optString("message"))
                .setStyle(NotificationCompat.BigTextStyle().bigText(item.optString("message")))
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .build()
            // Only reminders whose notify call did not throw are acknowledged; a missing
            // notification_id is added as an empty string.
            if (runCatching { manager.notify(requestCode, notification) }.isSuccess) {
                acknowledgedIds.add(item.optString("notification_id"))
            }
        }
        if (acknowledgedIds.isNotEmpty()) {
            // A failed acknowledgment is swallowed so it cannot fail the surrounding sync.
            runCatching {
                CommerceClient(appContext).call(
                    "ack_reminders",
                    mapOf("notification_ids" to acknowledgedIds.joinToString(","))
                )
            }
        }
    }

    /**
     * Only queues the event; flushCampaignEvents must run later to send it. A blank error is
     * omitted and a long one is cut to 300 characters.
     */
    fun queueCampaignEvent(message: AppMessage, channel: String, event: String, error: String? = null, source: String = "in_app") {
        enqueueCampaignEvent(JSONObject()
            .put("campaign_id", message.id)
            .put("occurrence_key", message.occurrenceKey)
            .put("channel", channel)
            .put("event_type", event)
            .put("metadata", JSONObject().put("source", source).apply {
                if (!error.isNullOrBlank()) put("error", error.take(300))
            }))
    }

    private fun enqueueCampaignEvent(fields: JSONObject) {
        synchronized(eventLock) {
            // Stored text that no longer parses is replaced by an empty array, dropping those
            // events.
            val events = runCatching { JSONArray(prefs.getString(KEY_EVENTS_V2, "[]")) }.getOrNull() ?: JSONArray()
            // The event_id lets the flush delete exactly the entry it sent, whatever its position.
            fields.put("event_id", UUID.randomUUID().toString())
            // Keep only the newest 255 pending events plus the new one
            val next = JSONArray()
            // With 300 stored events the loop starts at index 45 and keeps 255 of them, so the
            // queue never grows past 256.
            for (i in (events.length() - 255).coerceAtLeast(0) until events.length()) next.put(events.getJSONObject(i))
            next.put(fields)
            // commit writes synchronously, so the next reader under the lock sees this array.
            prefs.edit().putString(KEY_EVENTS_V2, next.toString()).commit()
        }
    }

    fun flushCampaignEvents() {
        // Across all instances only one flush runs at a time; a concurrent caller returns at once
        // and its event waits for a later flush.
        if (!eventFlushing.compareAndSet(false, true)) return
        try {
            // At most 12 events and about 8 seconds per call, though the deadline is checked only
            // before each send, so a slow request can run to the 30-second call timeout.
            val deadline = SystemClock.elapsedRealtime() + 8_000L
            repeat(12) {
                if (SystemClock.elapsedRealtime() >= deadline) return
                // Peeks at the oldest event without removing it; the lock is not held during the
                // network call, so enqueues can proceed.
                val item = synchronized(eventLock) {
                    runCatching { JSONArray(prefs.getString(KEY_EVENTS_V2, "[]")).optJSONObject(0) }.getOrNull()
                } ?: return
                val payload = basePayload("campaign_event")
                val keys = item.keys()
                // Queued fields overwrite any base field with the same name.
                while (keys.hasNext()) { val key = keys.next(); payload.put(key, item.get(key)) }
                // A network error or an unsuccessful reply ends the flush and leaves the event
                // first in line, so order is kept on retry.
                val response = runCatching { post(payload) }.getOrNull() ?: return
                if (!response.optBoolean("success")) return
                synchronized(eventLock) {
                    // The queue is re-read because enqueues may have appended or trimmed it
                    // meanwhile; if trimming already dropped the sent event, nothing is removed.
                    val current = runCatching { JSONArray(prefs.getString(KEY_EVENTS_V2, "[]")) }.getOrNull() ?: JSONArray()
                    val next = JSONArray()
                    for (i in 0 until current.length()) {
                        val entry = current.getJSONObject(i)
                        if (entry.optString("event_id") != item.optString("event_id")) next.put(entry)
                    }
                    prefs.edit().putString(KEY_EVENTS_V2, next.toString()).commit()
                }
            }
        } finally { eventFlushing.set(false) }
    }

    fun campaignEvent(message: AppMessage, channel: String, event: String, error: String? = null, source: String = "in_app") {
        queueCampaignEvent(message, channel, event, error, source)
        flushCampaignEvents()
    }

    /**
     * Same queue path as queueCampaignEvent, with no error metadata and "unknown" as the default
     * source.
     */
    fun campaignEventFromIntent(campaignId: Long, occurrenceKey: String, channel: String, event: String, source: String = "unknown") {
        enqueueCampaignEvent(JSONObject()
            .put("campaign_id", campaignId)
            .put("occurrence_key", occurrenceKey)
            .put("channel", channel)
            .put("event_type", event)
            .put("metadata", JSONObject().put("source", source)))
        flushCampaignEvents()
    }

    /**
     * Sent once without queueing; any failure is discarded.
     */
    fun updateEvent(update: AppUpdate, event: String) {
        val payload = basePayload("update_event")
            .put("release_id", update.id)
            .put("event_type", event)
        runCatching { post(payload) }
    }

    /**
     * A forced update is shown even when skipped or postponed; with no stored remind time the
     * default 0 means show now.
     */
    fun shouldShowUpdate(update: AppUpdate): Boolean {
        if (update.isForced) return true
        if (prefs.getLong(KEY_SKIPPED_VERSION, -1L) == update.versionCode) return false
        val remindAt = prefs.getLong(KEY_REMIND_AT_PREFIX + update.versionCode, 0L)
        return System.currentTimeMillis() >= remindAt
    }

    fun remindLater(update: AppUpdate) {
        prefs.edit()
            .putLong(KEY_REMIND_AT_PREFIX + update.versionCode, System.currentTimeMillis() + update.remindIntervalHours * 3_600_000L)
            .apply()
    }

    fun skip(update: AppUpdate) {
        // Only one skipped version is kept, so skipping a newer one replaces the older.
        prefs.edit().putLong(KEY_SKIPPED_VERSION, update.versionCode).apply()
    }

    val installationId: String
        // Two first calls at once (push registration and a sync) must not make two ids.
        get() {
            synchronized(installationIdLock) {
                // apply updates the in-memory preferences at once, so a caller entering the lock
                // next sees the stored id.
                prefs.getString(KEY_INSTALLATION_ID, null)?.let { return it }
                val id = UUID.randomUUID().toString()
                prefs.edit().putString(KEY_INSTALLATION_ID, id).apply()
                return id
            }
        }

    /**
     * The deprecated int versionCode is read only below API 28.
     */
    @Suppress("DEPRECATION")
    val versionCode: Long
        get() {
            val packageInfo = appContext.packageManager.getPackageInfo(appContext.packageName, 0)
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) packageInfo.longVersionCode else packageInfo.versionCode.toLong()
        }

    private fun versionName(): String =
        appContext.packageManager.getPackageInfo(appContext.packageName, 0).versionName.orEmpty()

    private fun basePayload(action: String): JSONObject {
        val payload = JSONObject()
            .put("action", action)
            .put("delivery_reminder_ack", true)
            .put("installation_id", installationId)
            .put("version_code", versionCode)
            .put("version_name", versionName())
            .put("os_version", Build.VERSION.RELEASE.orEmpty())
            .put("device_model", listOf(Build.MANUFACTURER, Build.MODEL).joinToString(" ").trim())
            .put("locale", Locale.getDefault().toLanguageTag())
            .put("timezone", TimeZone.getDefault().id)
            .put("notification_permission", if (NotificationManagerCompat.from(appContext).areNotificationsEnabled()) notificationPermission() else "denied")
            .put("phone", session.getString("phone", "").orEmpty())
            .put("session_token", session.getString("session_token", "").orEmpty())
        val pushToken = prefs.getString("fcm_token", null)
        // The key is left out when no nonblank token is stored.
        if (!pushToken.isNullOrBlank()) payload.put("push_token", pushToken)
        return payload
    }

    /**
     * Before API 33 there is no runtime permission, so "granted"; afterwards "denied" appears only
     * once notificationWasAsked has been recorded, otherwise "unknown".
     */
    private fun notificationPermission(): String = when {
        Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU -> "granted"
        appContext.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED -> "granted"
        prefs.getBoolean(KEY_NOTIFICATION_ASKED, false) -> "denied"
        else -> "unknown"
    }

    /**
     * Callers record the prompt here so a later missing permission is reported as "denied" instead
     * of "unknown".
     */
    fun notificationWasAsked() {
        prefs.edit().putBoolean(KEY_NOTIFICATION_ASKED, true).apply()
    }

    /**
     * Blocking execute, so callers must stay off the main thread.
     */
    private fun post(payload: JSONObject): JSONObject {
        val request = Request.Builder()
            .url(ENDPOINT)
            .header("Accept", "application/json")
            .post(payload.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
            .build()
        httpClient.newCall(request).execute().use { response ->
            val body = response.body?.string()
            // The body is parsed before the status check so an error reply's message can be used;
            // a non-JSON body yields an IOException carrying the HTTP code.
            val json = runCatching { JSONObject(body.orEmpty()) }.getOrNull()
                ?: throw IOException("Invalid messaging response (${response.code})")
            if (!response.isSuccessful) throw IOException(json.optString("message", "HTTP ${response.code}"))
            return json
        }
    }

    companion object {
        private const val ENDPOINT = "https://bookshelf-app.example/api/app_messaging.php"
        private const val PREFS_NAME = "ketabestan_messaging"
        private const val KEY_INSTALLATION_ID = "installation_id"
        private const val KEY_NOTIFICATION_ASKED = "notification_asked"
        private const val KEY_SKIPPED_VERSION = "skipped_update_version"
        private const val KEY_REMIND_AT_PREFIX = "update_remind_at_"
        private const val KEY_EVENTS_V2 = "pending_campaign_events_v2"
        private val eventLock = Any()
        private val installationIdLock = Any()
        private val eventFlushing = AtomicBoolean(false)
        /**
         * Connect 12 s, read 15 s, and 30 s for the whole call, including name resolution through
         * KetabestanDns.
         */
        private val httpClient = OkHttpClient.Builder()
            .dns(KetabestanDns)
            .connectTimeout(12, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .callTimeout(30, TimeUnit.SECONDS)
            .build()
    }
}
