/*
 * Checks MessagingRuntime against the StubServer database. FCM pushes become notifications whose
 * tap is reported as opened. Foreground syncs on MainActivity show in-app banners and update
 * prompts, and background syncs post system campaigns and delivery reminders. Logging out
 * re-registers the push token. Tests seed rows directly into the server's state.db, read events
 * back with rows(), and poll with await, which drains the main looper between probes. Random
 * campaign and release ids are deleted in tearDown, and setUp clears the shared runtime's last
 * sync time and syncing flag.
 */
package ir.callarex.app.messaging

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.DialogInterface
import android.database.sqlite.SQLiteDatabase
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.firebase.messaging.RemoteMessage
import ir.callarex.app.AppTestRunner
import ir.callarex.app.MainActivity
import ir.callarex.app.R
import ir.callarex.app.StubServer
import ir.callarex.app.commerce.CommerceHubActivity
import ir.callarex.app.utils.SessionManager
import java.io.File
import kotlin.random.Random
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(AppTestRunner::class)
class MessagingRuntimeTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Random ids keep this test's rows apart from others in the shared state.db; campaigns get
     * six-digit ids and release codes are seven digits.
     */
    private val campaignId = Random.nextLong(100_000, 999_999)
    private val releaseCode = Random.nextLong(1_000_000, 9_000_000)
    /**
     * Set by attachScreen so tearDown can pause the resumed screen; null when a test never opens
     * one.
     */
    private var screen: ActivityController<MainActivity>? = null

    @Before
    fun setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // The runtime is a shared object, so its last sync time is reset to keep one test's sync
        // from carrying into the next.
        MessagingRuntime.lastSyncAt = 0L
        // The object outlives each test's main looper; a sync cut off by an earlier test ends here.
        MessagingRuntime.syncing.set(false)
    }

    @After
    fun tearDown() {
        // Pauses the resumed main screen, if any, before the rows with this test's ids are
        // deleted.
        screen?.pause()
        db("DELETE FROM messaging_campaigns WHERE id = ?", campaignId)
        db("DELETE FROM app_releases WHERE version_code = ?", releaseCode)
    }

    @Test
    fun pushShowsNotificationAndTapReportsOpened() {
        // The data keys use the ketabestan_ prefix, and the campaign id travels as a string.
        val service = Robolectric.setupService(KetabestanFcmService::class.java)
        service.onMessageReceived(
            RemoteMessage.Builder("sender@fcm.googleapis.com").setData(
                mapOf(
                    "ketabestan_campaign_id" to "$campaignId",
                    "ketabestan_message_title" to "کتاب تازه رسید",
                    "ketabestan_message_body" to "فصل نخست را بخوانید",
                    "ketabestan_action_type" to "url",
                    "ketabestan_action_value" to "https://books.example/new",
                )
            ).build()
        )
        // savedIntent is the intent wrapped by the notification's PendingIntent, which is what a
        // tap would send.
        val tap = shadowOf(notification("کتاب تازه رسید").contentIntent).savedIntent
        // The tap lands in PushOpenActivity, which hands the extras on to MainActivity.
        val open = Robolectric.buildActivity(PushOpenActivity::class.java, tap).setup().get()
        // nextStartedActivity is the intent PushOpenActivity started; building MainActivity with
        // it carries the push extras over.
        val main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(open).nextStartedActivity).setup().get()

        // The opened event is written asynchronously. singleOrNull yields null for zero or several
        // rows, so the wait continues until exactly one system row exists.
        await("opened event") { rows("SELECT metadata FROM messaging_campaign_events WHERE campaign_id = ? AND channel = 'system' AND event_type = 'opened'", campaignId).singleOrNull() }
            .let { assertTrue(it.getValue("metadata")!!.contains("fcm_sdk")) }
        // A url action is opened as the data of an intent started from the main screen.
        assertEquals("https://books.example/new", shadowOf(main).nextStartedActivity.dataString)
        // A second delivery of the same occurrence (e.g. by sync) posts nothing new.
        MessagingRuntime.receivePush(AppMessage.fromJson(org.json.JSONObject().put("id", campaignId).put("title", "x")
            .put("channels", org.json.JSONObject().put("system", true))))
        // Counting both titles together proves that the second delivery of the same id posted
        // nothing, whatever title it carried.
        assertEquals(1, notifications().count { it.extras.getString(Notification.EXTRA_TITLE) == "کتاب تازه رسید" || it.extras.getString(Notification.EXTRA_TITLE) == "x" })
    }

    @Test
    fun foregroundSyncShowsInAppMessage() {
        // Both in_app and system are set with bottom placement; while the screen is in front, only
        // the banner may appear.
        db("INSERT INTO messaging_campaigns (id, title, body, in_app, system, placement) VALUES (?, 'جشنوارهٔ پاییز', 'تخفیف ویژه', 1, 1, 'bottom')", campaignId)
        val activity = attachScreen()

        // The banner is found by its view tag under the content view.
        val banner = await("banner") { activity.findViewById<ViewGroup>(android.R.id.content)!!.findViewWithTag<ViewGroup>("ketabestan_in_app") }
        assertTrue(texts(banner).contains("جشنوارهٔ پاییز"))
        // findViewsWithText matches on text, and single() requires exactly one close button.
        ArrayList<View>().also { banner.findViewsWithText(it, "بستن", View.FIND_VIEWS_WITH_TEXT) }.single().performClick()

        // Poll until both in-app events exist; their order is not checked, only the set.
        await("in-app events") { rows("SELECT event_type FROM messaging_campaign_events WHERE campaign_id = ? AND channel = 'in_app'", campaignId).map { it["event_type"] }.takeIf { it.size == 2 } }
            .let { assertEquals(setOf("displayed", "dismissed"), it.toSet()) }
        assertNull(activity.findViewById<ViewGroup>(android.R.id.content)!!.findViewWithTag<View>("ketabestan_in_app"))
        // Shown in the app, so the system channel of the same occurrence stays quiet.
        assertTrue(notifications().none { it.extras.getString(Notification.EXTRA_TITLE) == "جشنوارهٔ پاییز" })
    }

    @Test
    fun foregroundSyncShowsUpdatePrompt() {
        db("INSERT INTO app_releases (version_code, version_name, title, changelog, apk_url, policy, published_at) VALUES (?, '9.0.0', 'نسخهٔ تازه', 'بهبودها', 'https://bookshelf-app.example/app.apk', 'optional', 0)", releaseCode)
        val activity = attachScreen()
        // The prompt is stored as a tag on the decor view, so the test reaches it without
        // ShadowDialog.
        val prompt = await("update prompt") { activity.window.decorView.getTag(R.id.ketabestan_update_dialog_tag) as? AlertDialog }
        val releaseId = rows("SELECT id FROM app_releases WHERE version_code = ?", releaseCode).single().getValue("id")!!
        // An optional release shows the neutral button.
        assertEquals(View.VISIBLE, prompt.getButton(DialogInterface.BUTTON_NEUTRAL).visibility)

        // The negative button is the remind-later choice, as the recorded events below show.
        prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // Events are read in id order: shown must come before remind_later for this installation.
        await("update events") { rows("SELECT event_type FROM messaging_update_events WHERE release_id = ? AND installation_id = ? ORDER BY id", releaseId, MessagingRuntime.client.installationId).map { it["event_type"] }.takeIf { it == listOf("shown", "remind_later") } }
        // Remind later holds the prompt back for the release's interval.
        assertFalse(MessagingRuntime.client.shouldShowUpdate(AppUpdate.fromJson(org.json.JSONObject().put("version_code", releaseCode))))
    }

    @Test
    fun forcedUpdateOffersOnlyTheDownload() {
        db("INSERT INTO app_releases (version_code, version_name, apk_url, policy, published_at) VALUES (?, '9.1.0', 'https://bookshelf-app.example/app.apk', 'forced', 0)", releaseCode)
        val activity = attachScreen()
        val prompt = await("update prompt") { activity.window.decorView.getTag(R.id.ketabestan_update_dialog_tag) as? AlertDialog }
        // A forced release hides both the negative and the neutral button.
        assertEquals(View.GONE, prompt.getButton(DialogInterface.BUTTON_NEGATIVE).visibility)
        assertEquals(View.GONE, prompt.getButton(DialogInterface.BUTTON_NEUTRAL).visibility)
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The positive button starts an intent whose data is the release's apk_url.
        assertEquals("https://bookshelf-app.example/app.apk", shadowOf(activity).nextStartedActivity.dataString)
    }

    @Test
    fun periodicSyncPostsSystemCampaigns() {
        // The periodic job is already scheduled under id 19255 before any sync runs.
        assertTrue(shadowOf(app.getSystemService(android.app.job.JobScheduler::class.java)).getPendingJob(19255) != null)
        db("INSERT INTO messaging_campaigns (id, title, body, in_app, system) VALUES (?, 'حراج آخر هفته', 'همهٔ کتاب‌ها', 0, 1)", campaignId)
        // The returned flag is what would go to jobFinished; false is expected on each run here.
        assertEquals(false, backgroundSync())
        assertEquals(MessagingRuntime.ACTION_OPEN_NOTIFICATION, shadowOf(notification("حراج آخر هفته").contentIntent).savedIntent.action)
        // The next run does not post the same occurrence again.
        assertEquals(false, backgroundSync())
        assertEquals(1, notifications().count { it.extras.getString(Notification.EXTRA_TITLE) == "حراج آخر هفته" })
    }

    @Test
    fun deliveryRemindersPostTheirNotification() {
        val phone = StubServer.newPhone()
        SessionManager.currentPhone = phone
        SessionManager.currentToken = StubServer.signUp(phone, "device-reminder-$campaignId")
        val orderId = Random.nextLong(10_000, 99_999)
        // The notification id is built from the order id, so order 12345 gives n12345.
        db("INSERT INTO delivery_reminders (notification_id, phone, order_id, title, message, created_at) VALUES (?, ?, ?, 'سفارش چاپی رسید', 'کتاب شما تحویل شد؟', 0)", "n$orderId", phone, orderId)

        assertEquals(false, backgroundSync())
        val tap = shadowOf(notification("سفارش چاپی رسید").contentIntent).savedIntent
        // Tapping the notification opens CommerceHubActivity in orders mode for that order.
        assertEquals(CommerceHubActivity::class.java.name, tap.component!!.className)
        assertEquals("orders", tap.getStringExtra("mode"))
        assertEquals("$orderId", tap.getStringExtra("order_id"))
        // The posted reminder is acknowledged, so the next sync does not post it again.
        await("acknowledgement") { rows("SELECT acked_at FROM delivery_reminders WHERE notification_id = ?", "n$orderId").single()["acked_at"] }
        // Clearing the posted notifications lets the last check see only what the next sync posts.
        app.getSystemService(NotificationManager::class.java).cancelAll()
        assertEquals(false, backgroundSync())
        assertTrue(notifications().none { it.extras.getString(Notification.EXTRA_TITLE) == "سفارش چاپی رسید" })
    }

    @Test
    fun logoutReRegistersPushForTheEmptyAccount() {
        val phone = StubServer.newPhone()
        SessionManager.currentPhone = phone
        SessionManager.currentToken = StubServer.signUp(phone, "device-push-$campaignId")
        val installation = MessagingRuntime.client.installationId
        Robolectric.setupService(KetabestanFcmService::class.java).onNewToken("fcm-token-$campaignId")
        // Poll until the row for this installation and token names the signed-in phone.
        await("registration") { rows("SELECT phone FROM messaging_installations WHERE installation_id = ? AND push_token = ?", installation, "fcm-token-$campaignId").singleOrNull()?.takeIf { it["phone"] == phone } }

        SessionManager.logout()
        // After logout, the same installation and token are registered with an empty phone.
        await("re-registration") { rows("SELECT phone FROM messaging_installations WHERE installation_id = ? AND push_token = ?", installation, "fcm-token-$campaignId").singleOrNull()?.takeIf { it["phone"] == "" } }
    }

    /** The main screen, which attaches itself to messaging, resumed (foreground sync). */
    private fun attachScreen(): MainActivity {
        // setup runs create, start and resume, so the foreground sync begins here.
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        screen = controller
        return controller.get()
    }

    /**
     * Turns the callback-based sync into a return value by capturing the flag and polling until it
     * is set.
     */
    private fun backgroundSync(): Boolean {
        var result: Boolean? = null
        // What MessagingJobService.onStartJob runs; the flag is what it passes to jobFinished.
        MessagingRuntime.backgroundSync { result = it }
        return await("background sync") { result }
    }

    private fun notifications() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    /**
     * Waits until exactly one notification has this title; two or more keep the wait going until
     * it times out.
     */
    private fun notification(title: String) = await("notification $title") {
        notifications().singleOrNull { it.extras.getString(Notification.EXTRA_TITLE) == title }
    }

    /**
     * Collects the text of every TextView in the group, depth first; other view types add nothing.
     */
    private fun texts(group: ViewGroup): List<String> = (0 until group.childCount).flatMap {
        when (val child = group.getChildAt(it)) {
            is ViewGroup -> texts(child)
            is TextView -> listOf(child.text.toString())
            else -> emptyList()
        }
    }

    /**
     * Calls probe every 50 ms, draining the main looper before each call, and returns its first
     * non-null value. After 20 seconds of wall time it throws AssertionError naming what.
     */
    private fun <T : Any> await(what: String, probe: () -> T?): T {
        val deadline = System.currentTimeMillis() + 20_000
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            probe()?.let { return it }
            Thread.sleep(50)
        }
        throw AssertionError("timed out waiting for $what")
    }

    // The stand-in server's state; tests write campaigns and releases as an operator would.
    private fun open() = SQLiteDatabase.openDatabase(File(StubServer.dir, "state.db").path, null, SQLiteDatabase.OPEN_READWRITE)

    /**
     * Opens a new connection per call; args bind to the ? placeholders in order.
     */
    private fun db(sql: String, vararg args: Any) = open().use { it.execSQL(sql, args) }

    /**
     * Reads each row as a map from column name to string value; bound args are converted with
     * toString.
     */
    private fun rows(sql: String, vararg args: Any): List<Map<String, String?>> = open().use { db ->
        db.rawQuery(sql, args.map { it.toString() }.toTypedArray()).use { c ->
            generateSequence { if (c.moveToNext()) (0 until c.columnCount).associate { c.getColumnName(it) to c.getString(it) } else null }.toList()
        }
    }
}
