/*
 * Connects the messaging client to the app's screens. init builds the client, the notification
 * channel, scheduled sync and push registration, and attach records an activity that can host
 * messages. While a host is resumed, foreground syncs run at most once per
 * FOREGROUND_MIN_INTERVAL_MS, and the syncing flag, shared with background sync, lets only one
 * sync start at a time. processSync and receivePush decide what to show, and a SharedPreferences
 * record of delivered occurrences, written under markIfNew's lock, keeps one occurrence from being
 * shown twice whether it comes by sync or push. Dialogs, banners and notifications report their
 * events through coroutines on scope.
 */
package ir.callarex.app.messaging

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Build
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.squareup.picasso.Picasso
import ir.callarex.app.R
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Push, periodic and foreground sync, in-app messages and update prompts. The small files of this
 * package are its split-out parts. Application.onCreate calls init; MainActivity attaches itself
 * as the screen that shows in-app messages.
 */
object MessagingRuntime {
    /** Click action of campaign notifications (PushOpenActivity's filter; FCM click_action too). */
    const val ACTION_OPEN_NOTIFICATION = "ketabestan.OPEN_NOTIFICATION"
    /**
     * Request code given to requestPermissions; onNotificationPermissionResult ignores results
     * that carry any other code.
     */
    const val NOTIFICATION_PERMISSION_REQUEST = 19257
    private const val CHANNEL_ID = "ketabestan_campaigns"
    /**
     * Also the retry delay, 60 s, when another sync holds the syncing flag.
     */
    private const val FOREGROUND_MIN_INTERVAL_MS = 60_000L
    /**
     * markDelivered trims the stored occurrences back to this count before each write.
     */
    private const val MAX_DELIVERED = 200
    /**
     * showBanner removes any view with this tag first, so a screen shows at most one banner.
     */
    private const val BANNER_TAG = "ketabestan_in_app"
    private const val TAG = "KetabestanMessaging"
    /**
     * Intent extras that showSystemNotification and the push payload may carry;
     * handleNotificationIntent removes all of them after reading.
     */
    private val NOTIFICATION_EXTRAS = listOf(
        "ketabestan_campaign_id", "ketabestan_occurrence", "ketabestan_action_type",
        "ketabestan_action_value", "ketabestan_message_title", "ketabestan_message_body", "ktb_source",
    )

    /**
     * Assigned in init; reading it earlier throws, because it is lateinit.
     */
    lateinit var client: AppMessagingClient
        private set

    /**
     * Epoch milliseconds that onResume measures the interval from; setting it to zero makes the
     * next resume sync at once.
     */
    @Volatile
    var lastSyncAt = 0L
    /**
     * Claimed with compareAndSet(false, true), so exactly one of the competing callers starts a
     * sync.
     */
    val syncing = AtomicBoolean(false)

    /** Every network call of the client blocks, so event reports and syncs run here. */
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Application context, so this object never holds an activity through it.
     */
    private lateinit var appContext: Context
    @Volatile
    private var nextForegroundSync: Job? = null
    @Volatile
    private var resumedHost: Activity? = null
    /**
     * Entries are removed in onDestroy, so the map does not keep destroyed activities.
     */
    private val bookOpeners = HashMap<Activity, (String, Boolean) -> Unit>()

    fun init(context: Context) {
        // A second init with the same application context returns here, so the client, scheduling
        // and push registration are set up once.
        if (::appContext.isInitialized && appContext === context.applicationContext) return
        appContext = context.applicationContext
        client = AppMessagingClient(appContext)
        // Channels exist only from API 26; on older versions NotificationCompat ignores
        // CHANNEL_ID.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            (appContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(
                NotificationChannel(CHANNEL_ID, "پیام‌های کتابستان", NotificationManager.IMPORTANCE_DEFAULT)
            )
        }
        MessagingScheduler.schedule(appContext)
        PushRegistration.start(appContext)
    }

    /**
     * Makes [activity] the host of in-app messages and update prompts while it is resumed, asks
     * once for the notification permission, and reports a notification that cold-started it.
     */
    fun attach(activity: ComponentActivity, openBook: (reference: String, audio: Boolean) -> Unit) {
        bookOpeners[activity] = openBook
        activity.lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onResume(owner: LifecycleOwner) {
                resumedHost = activity
                // Example: with the last sync 20 s ago, wait is 40,000 ms and the delay is 40,000
                // / 1000 + 1 = 41 s, rounded up so it never falls short. With lastSyncAt at zero,
                // wait is negative and the sync starts now.
                val wait = FOREGROUND_MIN_INTERVAL_MS - (System.currentTimeMillis() - lastSyncAt)
                if (wait <= 0) syncForActivity(activity, true)
                else scheduleNextForegroundSync(activity, wait / 1000 + 1, true)
            }

            override fun onPause(owner: LifecycleOwner) {
                // Clears the host only if it is still this activity, so a late pause cannot clear
                // a host that another activity has already set.
                if (resumedHost === activity) resumedHost = null
                // Cancels the pending sync whichever activity scheduled it; the next onResume
                // works out a new wait.
                nextForegroundSync?.cancel()
            }

            override fun onDestroy(owner: LifecycleOwner) {
                bookOpeners.remove(activity)
            }
        })
        // The permission prompt comes first, then a notification that launched this activity is
        // reported and acted on.
        askNotificationPermission(activity)
        handleNotificationIntent(activity)
    }

    private fun syncForActivity(activity: Activity, allowInApp: Boolean) {
        // A background sync is running: try again later rather than stop polling.
        if (!syncing.compareAndSet(false, true)) {
            // Waits a full interval (60 s) before trying again.
            scheduleNextForegroundSync(activity, FOREGROUND_MIN_INTERVAL_MS / 1000, allowInApp)
            return
        }
        scope.launch { runSyncForActivity(activity, allowInApp) }
    }

    fun scheduleNextForegroundSync(activity: Activity, delaySeconds: Long, allowInApp: Boolean) {
        // Cancelled before the host check, so a paused screen is left with no stale timer.
        nextForegroundSync?.cancel()
        // A paused screen is synced again by its onResume.
        if (resumedHost !== activity) return
        // Runs on the main thread, where the lifecycle callbacks also change resumedHost.
        nextForegroundSync = scope.launch(Dispatchers.Main) {
            delay(delaySeconds * 1000L)
            // Checked again, because the screen may have been paused during the delay.
            if (resumedHost === activity) syncForActivity(activity, allowInApp)
        }
    }

    fun backgroundSync(onComplete: (Boolean) -> Unit) {
        // A foreground sync is already running; this run has nothing to retry.
        if (!syncing.compareAndSet(false, true)) return onComplete(false)
        // The package-level backgroundSync function; the full name keeps this from calling the
        // method itself.
        scope.launch { ir.callarex.app.messaging.backgroundSync(onComplete) }
    }

    /**
     * Runs off the main thread. New system messages become notifications; with a host screen the
     * first new in-app message and a due update are shown there. Each occurrence is delivered once.
     */
    internal fun processSync(sync: MessagingSync, activity: Activity?, allowInApp: Boolean) {
        // A null host also sends in-app messages that are marked system down the notification
        // branch.
        val host = activity?.takeIf { allowInApp && !it.isFinishing }
        var inAppShown = false
        for (message in sync.messages) {
            if (delivered(message)) continue
            if (message.inApp && host != null) {
                // Only one in-app message is shown per sync; the others stay unmarked, so a later
                // sync can show them.
                if (inAppShown) continue
                // Checked again under the lock, because a push on another thread may have marked
                // the message after the check above.
                if (!markIfNew(message)) continue
                inAppShown = true
                // processSync runs off the main thread, so the dialog or banner is posted to the
                // UI thread.
                host.runOnUiThread { showForegroundMessage(host, message) }
            } else if (message.system) {
                if (!markIfNew(message)) continue
                showSystemNotification(message, "sync")
            }
        }
        val update = sync.update
        // An update prompt needs a host screen and the client's agreement.
        if (update != null && host != null && client.shouldShowUpdate(update)) {
            host.runOnUiThread { showUpdate(host, update) }
        }
        flushAfterSync()
    }

    /** Called on the FCM worker thread. */
    fun receivePush(message: AppMessage) {
        // Already shown by a sync; still a chance to send queued events.
        if (!markIfNew(message)) return flushOnPush()
        showSystemNotification(message, "push")
    }

    fun registerPushNow() {
        // Fully qualified so it calls the package-level function, not this method.
        scope.launch { ir.callarex.app.messaging.registerPushNow() }
    }

    /** The new (or empty) account gets the push token and a sync at the next resume. */
    fun accountChanged() {
        // Before init there is no client or context, so the call does nothing.
        if (!::appContext.isInitialized) return
        lastSyncAt = 0L
        registerPushNow()
    }

    fun onNotificationPermissionResult(activity: Activity, requestCode: Int) {
        if (requestCode != NOTIFICATION_PERMISSION_REQUEST) return
        client.notificationWasAsked()
        // The server learns the answer from the registration and the sync at the next resume.
        lastSyncAt = 0L
        registerPushNow()
    }

    /** Reports a tapped campaign notification as opened and performs its action. */
    fun handleNotificationIntent(activity: Activity) {
        val intent = activity.intent ?: return
        // An intent without a numeric campaign id returns here and keeps its extras.
        val campaignId = intent.getStringExtra("ketabestan_campaign_id")?.toLongOrNull() ?: return
        val occurrence = intent.getStringExtra("ketabestan_occurrence") ?: "once"
        val source = intent.getStringExtra("ktb_source") ?: "notification"
        val actionType = intent.getStringExtra("ketabestan_action_type")
        val actionValue = intent.getStringExtra("ketabestan_action_value")
        // Handled once, so a later onCreate or onNewIntent with this intent reports nothing.
        NOTIFICATION_EXTRAS.forEach(intent::removeExtra)
        // The opened event is sent on the IO scope, and the action runs right away on the caller's
        // thread.
        scope.launch { ir.callarex.app.messaging.handleNotificationIntent(campaignId, occurrence, source) }
        performAction(activity, actionType, actionValue)
    }

    fun showInApp(activity: Activity, message: AppMessage) {
        // A finishing or destroyed activity has no usable window for a dialog or banner.
        if (activity.isFinishing || activity.isDestroyed) return
        // "center" gives a dialog; any other placement gives a banner, at the bottom for "bottom"
        // and at the top otherwise.
        if (message.placement == "center") showMessageDialog(activity, message) else showBanner(activity, message)
    }

    fun showUpdate(activity: Activity, update: AppUpdate) {
        if (activity.isFinishing || activity.isDestroyed) return
        val decor = activity.window.decorView
        // One prompt per screen: a later sync finds the open dialog by its tag.
        if ((decor.getTag(R.id.ketabestan_update_dialog_tag) as? Dialog)?.isShowing == true) return
        // Builds the version line, then the changelog if it is not blank, then the deadline
        // sentence only when isDeadline is set and graceDeadline is known.
        val text = buildString {
            append("نسخهٔ ").append(update.versionName)
            if (update.changelog.isNotBlank()) append("\n\n").append(update.changelog)
            if (update.isDeadline && update.graceDeadline != null) {
                append("\n\nاین به‌روزرسانی از ").append(update.graceDeadline).append(" اجباری می‌شود.")
            }
        }
        // A forced update cannot be closed with back or an outside touch.
        val builder = MaterialAlertDialogBuilder(activity)
            .setTitle(update.title.ifBlank { "نسخهٔ تازهٔ کتابستان" })
            .setMessage(text)
            .setCancelable(!update.isForced)
            .setPositiveButton("دریافت") { _, _ ->
                scope.launch(block = ShowUpdateDownloadClicked(update))
                openHttps(activity, update.apkUrl)
            }
        // A forced update offers only the download.
        if (!update.isForced) {
            builder.setNegativeButton("بعداً یادآوری کن") { _, _ -> remindLater(update) }
            builder.setNeutralButton("از این نسخه بگذر") { _, _ ->
                client.skip(update)
                scope.launch(block = ShowUpdateSkipped(update))
            }
        }
        val dialog = builder.create()
        // Cancelling, which only a non-forced dialog allows, counts as remind later.
        dialog.setOnCancelListener { remindLater(update) }
        // Clearing the tag on any dismissal lets a later sync show the prompt again.
        dialog.setOnDismissListener { decor.setTag(R.id.ketabestan_update_dialog_tag, null) }
        decor.setTag(R.id.ketabestan_update_dialog_tag, dialog)
        dialog.show()
        scope.launch(block = ShowUpdateShown(update))
    }

    private fun remindLater(update: AppUpdate) {
        client.remindLater(update)
        scope.launch(block = ShowUpdateRemindLater(update))
    }

    private fun showMessageDialog(activity: Activity, message: AppMessage) {
        val builder = MaterialAlertDialogBuilder(activity)
            .setTitle(message.title)
            .setMessage(message.body)
            .setCancelable(message.dismissible)
        // With action type "none" the dialog has no positive button.
        if (message.actionType != "none") {
            builder.setPositiveButton(message.actionLabel ?: "مشاهده") { _, _ ->
                scope.launch(block = ShowMessageDialogOpened(message))
                performAction(activity, message.actionType, message.actionValue)
            }
        }
        // A message without an action still needs a way out.
        if (message.dismissible || message.actionType == "none") {
            builder.setNegativeButton("بستن") { _, _ -> scope.launch(block = ShowMessageDialogDismissed(message)) }
        }
        // Back or an outside touch is reported as the same dismissal as the close button.
        builder.setOnCancelListener { scope.launch(block = ShowMessageDialogDismissed(message)) }
        builder.show()
        scope.launch(block = ShowMessageDialogDisplayed(message))
    }

    private fun showBanner(activity: Activity, message: AppMessage) {
        // The content root is a FrameLayout, so the gravity in FrameLayout.LayoutParams places the
        // banner.
        val root = activity.findViewById<ViewGroup>(android.R.id.content) ?: return
        // Sizes below are in dp times density; at density 2.5, 16 dp is 40 px.
        val dp = activity.resources.displayMetrics.density
        val gold = ContextCompat.getColor(activity, R.color.ketabestan_push_gold)
        // A newer message replaces the banner already shown.
        root.findViewWithTag<View>(BANNER_TAG)?.let(root::removeView)
        val banner = LinearLayout(activity).apply {
            tag = BANNER_TAG
            orientation = LinearLayout.VERTICAL
            setPadding((16 * dp).toInt(), (12 * dp).toInt(), (16 * dp).toInt(), (8 * dp).toInt())
            background = GradientDrawable().apply {
                setColor(Color.WHITE)
                cornerRadius = 14 * dp
                // At least 1 px, because dp.toInt() is 0 when density is below 1.
                setStroke(dp.toInt().coerceAtLeast(1), gold)
            }
            elevation = 8 * dp
        }
        // Only https image URLs are loaded; otherwise the banner has no image view.
        message.imageUrl?.takeIf { it.startsWith("https://") }?.let { url ->
            val image = ImageView(activity).apply { adjustViewBounds = true }
            banner.addView(image, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (120 * dp).toInt()))
            // fit() needs a measured size, which the fixed 120 dp height provides.
            Picasso.get().load(url).centerCrop().fit().into(image)
        }
        banner.addView(TextView(activity).apply {
            text = message.title
            textSize = 16f
            setTypeface(typeface, Typeface.BOLD)
            setTextColor(Color.parseColor("#2B2430"))
        })
        banner.addView(TextView(activity).apply {
            text = message.body
            textSize = 14f
            setTextColor(Color.parseColor("#4D4552"))
        })
        val buttons = LinearLayout(activity).apply { gravity = Gravity.END }
        banner.addView(buttons)
        // Each button removes the banner before running its action.
        fun button(label: String, onClick: () -> Unit) = buttons.addView(TextView(activity).apply {
            text = label
            textSize = 14f
            setTextColor(gold)
            setTypeface(typeface, Typeface.BOLD)
            setPadding((12 * dp).toInt(), (8 * dp).toInt(), (12 * dp).toInt(), (8 * dp).toInt())
            setOnClickListener {
                root.removeView(banner)
                onClick()
            }
        })
        if (message.actionType != "none") {
            button(message.actionLabel ?: "مشاهده") {
                scope.launch { inAppOpened(message) }
                performAction(activity, message.actionType, message.actionValue)
            }
        }
        // A message without an action that never hides itself still needs a way out.
        if (message.dismissible || (message.actionType == "none" && message.autoHideSeconds <= 0)) button("بستن") { scope.launch { inAppDismissed(message) } }

        val bottom = message.placement == "bottom"
        val params = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, if (bottom) Gravity.BOTTOM else Gravity.TOP).apply {
            setMargins((12 * dp).toInt(), (12 * dp).toInt(), (12 * dp).toInt(), (12 * dp).toInt())
        }
        root.addView(banner, params)
        if (bottom) {
            // A bottom banner sits above the bottom navigation while the screen lays out.
            val anchor = activity.findViewById<View>(R.id.nav_view)
            // Example: the root's bottom at y 2000 and the navigation's top at 1850 give a lift of
            // 150 px, and a margin of 12 dp plus 150. A missing or hidden anchor gives 0, and a
            // negative lift is raised to 0.
            val listener = View.OnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
                val lift = anchor?.takeIf { it.isShown }?.let {
                    val rootAt = IntArray(2).also(root::getLocationInWindow)
                    val anchorAt = IntArray(2).also(it::getLocationInWindow)
                    rootAt[1] + root.height - anchorAt[1]
                } ?: 0
                val margin = (12 * dp).toInt() + lift.coerceAtLeast(0)
                // Changed only when different, because setting layoutParams causes another layout,
                // which calls this listener again.
                if (params.bottomMargin != margin) {
                    params.bottomMargin = margin
                    // Posted, so the new params are applied after the layout pass that called the
                    // listener.
                    banner.post { banner.layoutParams = params }
                }
            }
            root.addOnLayoutChangeListener(listener)
            anchor?.addOnLayoutChangeListener(listener)
            // Given the root, the listener and the anchor that the listener was added to.
            banner.addOnAttachStateChangeListener(DetachCleanupListener(root, listener, anchor))
        }
        // Example: autoHideSeconds 5 removes the banner after 5,000 ms; if a button already
        // removed it, removeView finds no child and does nothing.
        if (message.autoHideSeconds > 0) banner.postDelayed({ root.removeView(banner) }, message.autoHideSeconds * 1000L)
        scope.launch { inAppDisplayed(message) }
    }

    private fun showSystemNotification(message: AppMessage, source: String) {
        try {
            // check throws IllegalStateException, which the catch below reports as a failure with
            // source.
            check(notificationsAllowed()) { "notifications are turned off" }
            val intent = Intent(ACTION_OPEN_NOTIFICATION)
                .setPackage(appContext.packageName)
                .putExtra("ketabestan_campaign_id", message.id.toString())
                .putExtra("ketabestan_occurrence", message.occurrenceKey)
                .putExtra("ketabestan_action_type", message.actionType)
                .putExtra("ketabestan_action_value", message.actionValue)
                .putExtra("ketabestan_message_title", message.title)
                .putExtra("ketabestan_message_body", message.body)
            // Below the delivery reminders' range (1,000,000 and up).
            val id = (message.id % 1_000_000L).toInt()
            // Example: id 2,345,678 gives 345,678, used as both the request code and the
            // notification id; a later notification with the same id replaces the earlier one, and
            // FLAG_UPDATE_CURRENT updates the extras.
            val pendingIntent = PendingIntent.getActivity(
                appContext, id, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            val notification = NotificationCompat.Builder(appContext, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_ketabestan_push)
                .setColor(ContextCompat.getColor(appContext, R.color.ketabestan_push_gold))
                .setContentTitle(message.title)
                .setContentText(message.body)
                .setStyle(NotificationCompat.BigTextStyle().bigText(message.body))
                .setPriority(if (message.priority == "high") NotificationCompat.PRIORITY_HIGH else NotificationCompat.PRIORITY_DEFAULT)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .build()
            (appContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).notify(id, notification)
            scope.launch(block = ShowSystemNotificationFlush())
        } catch (e: Exception) {
            Log.w(TAG, "Campaign ${message.id} could not be shown", e)
            scope.launch(block = ShowSystemNotificationFailed(message, e, source))
        }
    }

    /**
     * From API 33 the runtime POST_NOTIFICATIONS grant is needed as well as the app-level switch.
     */
    private fun notificationsAllowed(): Boolean =
        NotificationManagerCompat.from(appContext).areNotificationsEnabled() &&
            (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
                ContextCompat.checkSelfPermission(appContext, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED)

    private fun askNotificationPermission(activity: Activity) {
        // Below API 33 there is no runtime permission to ask for.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) return
        // Asked once (AppMessagingClient.notificationWasAsked); after that only the settings can change it.
        if (activity.getSharedPreferences("ketabestan_messaging", Context.MODE_PRIVATE).getBoolean("notification_asked", false)) return
        // The answer comes back with NOTIFICATION_PERMISSION_REQUEST, the only code that
        // onNotificationPermissionResult accepts.
        ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.POST_NOTIFICATIONS), NOTIFICATION_PERMISSION_REQUEST)
    }

    /** Actions a campaign can carry: an https link, or a book (audio_book) by its reference. */
    private fun performAction(activity: Activity, type: String?, value: String?) {
        // A blank value stops every action type, url included.
        if (value.isNullOrBlank()) return
        // Unknown types are ignored, and a book action does nothing for an activity that was never
        // attached.
        when (type) {
            "url" -> openHttps(activity, value)
            "book", "audio_book" -> bookOpeners[activity]?.invoke(value, type == "audio_book")
        }
    }

    private fun openHttps(activity: Activity, url: String) {
        // Only https links are opened.
        if (!url.startsWith("https://")) return
        // runCatching catches the exception thrown when no app handles the view intent, so the
        // failure is only logged.
        runCatching { activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
            .onFailure { Log.w(TAG, "No app opens $url", it) }
    }

    // Delivered occurrences, key "<id>:<occurrence>" -> epoch ms; the oldest go past MAX_DELIVERED.
    private val deliveredPrefs get() = appContext.getSharedPreferences("ketabestan_messaging_delivered", Context.MODE_PRIVATE)

    /**
     * Key example: id 42 with occurrence "once" is stored as "42:once".
     */
    private fun delivered(message: AppMessage) = deliveredPrefs.contains("${message.id}:${message.occurrenceKey}")

    /** Marks [message] delivered unless it already was; true when this caller marked it. */
    @Synchronized
    private fun markIfNew(message: AppMessage): Boolean {
        // The check and the write happen under the object's lock, so a sync thread and a push
        // thread cannot both mark the same occurrence.
        if (delivered(message)) return false
        markDelivered(message)
        return true
    }

    @Synchronized
    private fun markDelivered(message: AppMessage) {
        val prefs = deliveredPrefs
        val editor = prefs.edit().putLong("${message.id}:${message.occurrenceKey}", System.currentTimeMillis())
        // prefs.all does not yet include the pending put, so with 200 stored entries 200 − 200 + 1
        // = 1 is removed, leaving 200 after the write.
        val entries = prefs.all.entries
        if (entries.size >= MAX_DELIVERED) {
            entries.sortedWith(EntryValueComparator()).take(entries.size - MAX_DELIVERED + 1).forEach { editor.remove(it.key) }
        }
        // commit writes synchronously, so the mark is on disk before markIfNew returns true.
        editor.commit()
    }
}

/**
 * Hands the sync result for activity to the IO scope as a SyncForActivityScheduled block.
 */
internal fun showSyncResult(activity: Activity, sync: MessagingSync, allowInApp: Boolean) {
    MessagingRuntime.scope.launch(block = SyncForActivityScheduled(activity, sync, allowInApp))
}

/**
 * Hands a failed sync for activity to the IO scope as a SyncForActivityScheduledDefault block.
 */
fun showSyncFailure(activity: Activity, allowInApp: Boolean) {
    MessagingRuntime.scope.launch(block = SyncForActivityScheduledDefault(activity, allowInApp))
}
