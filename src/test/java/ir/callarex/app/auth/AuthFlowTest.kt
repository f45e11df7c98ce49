/*
 * Drives the sign-in, registration, recovery, account, log-out and device screens under
 * Robolectric against the stub server, and checks results both in the UI and by posting to the
 * server directly. Each test starts from setUp, which sets a new device id, clears the
 * "user_session" preferences and initialises SessionManager. The helpers poll through
 * Screen.waitFor. dialog and answer find a shown AlertDialog by a title text and press its
 * positive button. started takes the next activity the screen launched and checks its class.
 * signedIn creates a signed-up, device-bound account and writes its phone and token into the
 * preferences, so that tests can skip the login UI.
 */
package ir.callarex.app.auth

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import ir.callarex.app.AppTestRunner
import ir.callarex.app.R
import ir.callarex.app.Screen
import ir.callarex.app.StubServer
import ir.callarex.app.databinding.ActivityEmergencyDeviceChangeBinding
import ir.callarex.app.messaging.MessagingRuntime
import ir.callarex.app.profile.DeviceUtils
import ir.callarex.app.profile.ShowDeviceActivity
import ir.callarex.app.utils.SessionManager
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(AppTestRunner::class)
class AuthFlowTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val session get() = app.getSharedPreferences("user_session", 0)
    /**
     * Set again in every setUp. The emergency test calls setUp a second time to act as a different
     * device.
     */
    private lateinit var device: String

    @Before
    fun setUp() {
        // A fresh device id per test (the server keeps its bindings); DeviceUtils caches it per process.
        device = "dev-" + UUID.randomUUID()
        // DeviceUtils is a Kotlin object, so the field is set on its single instance. This makes
        // the app report the test's id instead of the one it cached earlier in the process.
        DeviceUtils::class.java.getDeclaredField("cachedId").apply { isAccessible = true }.set(DeviceUtils, device)
        // The preferences are cleared after SessionManager.init, so each test begins signed out.
        SessionManager.init(app)
        session.edit().clear().commit()
    }

    private fun dialog(title: String): AlertDialog {
        var found: AlertDialog? = null
        // Takes the most recent AlertDialog that is still showing and has a TextView whose text
        // equals the title exactly. This lets an old, dismissed dialog with the same title be
        // skipped.
        Screen.waitFor("dialog $title") {
            found = ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>().lastOrNull { d ->
                d.isShowing && Screen.views(d.window!!.decorView).any { it is TextView && it.text.toString() == title }
            }
            found != null
        }
        return found!!
    }

    /** Types [text] (read once the dialog is up) into the dialog's own field and presses its positive button. */
    private fun answer(title: String, text: (() -> String)? = null) {
        val d = dialog(title)
        // The text lambda runs only after the dialog is up, because some codes exist only after
        // the server sends them as that dialog opens.
        if (text != null) Screen.views(d.window!!.decorView).filterIsInstance<EditText>().first().setText(text())
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }

    private fun started(a: Activity, cls: Class<*>): Intent {
        var next: Intent? = null
        // Robolectric's nextStartedActivity removes the intent from the queue, so each launch can
        // be taken only once. The intent is not started for real.
        Screen.waitFor("start of ${cls.simpleName}") { next = shadowOf(a).nextStartedActivity; next != null }
        assertEquals(cls.name, next!!.component!!.className)
        return next!!
    }

    private fun toast(text: String) = Screen.waitFor("toast $text") { ShadowToast.getTextOfLatestToast() == text }

    private fun sendCode(phone: String): LoginActivity {
        val login = Screen.start(LoginActivity::class.java)
        login.findViewById<EditText>(R.id.phoneInput).setText(phone)
        login.findViewById<View>(R.id.sendOtpButton).performClick()
        Screen.waitFor("code field") { otp(login).isShown }
        return login
    }

    private fun otp(a: Activity) = a.findViewById<EditText>(R.id.otpInput)

    /**
     * The device_bind call binds the new phone to this test's device id, as the app's device check
     * expects for a signed-in account.
     */
    private fun signedIn(): Pair<String, String> {
        val phone = StubServer.newPhone()
        val token = StubServer.signUp(phone, device)
        StubServer.post("https://app.example/api/device_bind.php", mapOf("phone" to phone, "device_id" to device, "session_token" to token))
        session.edit().putString("phone", phone).putString("session_token", token).commit()
        return phone to token
    }

    @Test
    fun logInWithPhoneAndSmsCodeLandsOnAccountScreen() {
        val phone = StubServer.newPhone()
        val login = sendCode(phone)
        // Play services hands the SMS over as this broadcast; the screen picks the code out of it.
        app.sendBroadcast(Intent(SmsRetriever.SMS_RETRIEVED_ACTION).putExtras(Bundle().apply {
            putParcelable(SmsRetriever.EXTRA_STATUS, Status(CommonStatusCodes.SUCCESS))
            putString(SmsRetriever.EXTRA_SMS_MESSAGE, "<#> کد ورود شما: ${StubServer.lastCode(phone)}\nFA+9qCX9VSu")
        }))
        // The expected code is read again from the outbox, because the screen fills the field
        // asynchronously from the broadcast.
        Screen.waitFor("code filled in") { otp(login).text.toString() == StubServer.lastCode(phone) }
        login.findViewById<View>(R.id.verifyOtpButton).performClick()
        // Called without text, so it only presses the positive button of the confirmation dialog.
        answer("تأیید شد")
        val next = started(login, ProfileActivity::class.java)
        assertEquals(phone, SessionManager.currentPhone)
        assertTrue(SessionManager.currentToken!!.length >= 32)

        // Robolectric does not launch the intent, so the test starts the profile screen itself
        // with the intent that was captured.
        val profile = Screen.start(ProfileActivity::class.java, next)
        assertTrue(Screen.has(profile, phone) && Screen.has(profile, "خروج"))
        // The device check bound this phone to this device.
        val check = StubServer.post("https://app.example/api/device_check.php",
            mapOf("phone" to phone, "device_id" to device, "session_token" to SessionManager.currentToken!!))
        assertEquals("ok", check.getString("status"))
    }

    @Test
    fun wrongOrShortCodeIsRefused() {
        val phone = StubServer.newPhone()
        val login = sendCode(phone)
        // A three-digit code is refused on the screen itself, with no request. That is why the
        // toast is read at once, without waiting.
        otp(login).setText("123")
        login.findViewById<View>(R.id.verifyOtpButton).performClick()
        assertEquals("کد باید ۶ رقم باشد", ShadowToast.getTextOfLatestToast())
        // Each digit is moved up by one, with 9 wrapping to 0. For example, 482907 becomes 593018.
        // Every digit differs, but the code stays six digits, so it passes the length check and
        // reaches the server.
        val wrong = StubServer.lastCode(phone).map { '0' + (it - '0' + 1) % 10 }.joinToString("")
        otp(login).setText(wrong)
        login.findViewById<View>(R.id.verifyOtpButton).performClick()
        toast("کد نادرست است.")
        assertEquals(null, session.getString("session_token", null))
    }

    @Test
    fun registerWithEmailCodeAndSmsCode() {
        val phone = StubServer.newPhone()
        val email = "r$phone@mail.example"
        val reg = Screen.start(RegisterActivity::class.java)
        fun field(id: Int) = reg.findViewById<EditText>(id)
        field(R.id.editPhone).setText(phone)
        field(R.id.editName).setText("نگار")
        // The e-mail is typed in upper case. The later check against the lower-case address shows
        // it is normalised before it is stored.
        field(R.id.editEmail).setText(email.uppercase())
        field(R.id.editPassword).setText("secret")
        reg.findViewById<View>(R.id.btnSendOtp).performClick()
        val verify = Screen.start(OtpVerifyActivity::class.java, started(reg, OtpVerifyActivity::class.java))
        // Typing the last box submits the code.
        val boxes = listOf(R.id.otp1, R.id.otp2, R.id.otp3, R.id.otp4, R.id.otp5, R.id.otp6)
        // Each character goes into its own box in order. Filling the sixth box submits the code.
        StubServer.lastCode(phone).forEachIndexed { i, c -> verify.findViewById<EditText>(boxes[i]).setText("$c") }
        answer("تأیید ایمیل") { StubServer.lastCode(email) }
        answer("تأیید شد")
        started(verify, ProfileActivity::class.java)
        assertEquals(phone, SessionManager.currentPhone)
        assertEquals("نگار", session.getString("name", null))
        val res = StubServer.post("https://app-backend.example/api/account_security.php",
            mapOf("action" to "profile", "phone" to phone, "session_token" to SessionManager.currentToken!!))
        assertEquals(email, res.getString("email"))
        assertTrue(res.getBoolean("email_verified"))
    }

    @Test
    fun emergencyDeviceChangeMovesTheAccountToThisDevice() {
        val (phone, oldToken) = signedIn()
        val email = "e$phone@mail.example"
        val auth = mapOf("phone" to phone, "session_token" to oldToken, "email" to email)
        // The request and then the confirmation with the mailed code give the account a verified
        // recovery address, which the emergency flow needs.
        StubServer.post("https://app-backend.example/api/account_security.php", auth + ("action" to "email_change_request"))
        StubServer.post("https://app-backend.example/api/account_security.php",
            auth + mapOf("action" to "email_change_confirm", "email_code" to StubServer.lastCode(email)))
        session.edit().clear().commit()
        // The old phone is lost: a new device asks for recovery.
        setUp()
        val screen = Screen.start(EmergencyDeviceChangeActivity::class.java,
            Intent(app, EmergencyDeviceChangeActivity::class.java).putExtra(EmergencyDeviceChangeActivity.EXTRA_PHONE, phone))
        // The binding is attached to the activity's existing root view, the first child of the
        // content frame, so its fields are the ones on screen.
        val b = ActivityEmergencyDeviceChangeBinding.bind((screen.findViewById<ViewGroup>(android.R.id.content)).getChildAt(0))
        b.emergencyEmail.setText(email)
        b.emergencyRequestCodes.performClick()
        Screen.waitFor("code boxes") { b.emergencyCodesBox.isShown }
        b.emergencySmsCode.setText(StubServer.lastCode(phone))
        b.emergencyEmailCode.setText(StubServer.lastCode(email))
        b.emergencyConfirm.performClick()
        started(screen, ProfileActivity::class.java)
        val token = SessionManager.currentToken!!
        // Recovery must issue a new token, not reuse the one from the lost device.
        assertNotEquals(oldToken, token)
        val check = StubServer.post("https://app.example/api/device_check.php",
            mapOf("phone" to phone, "device_id" to device, "session_token" to token))
        assertEquals("ok", check.getString("status"))
    }

    @Test
    fun accountScreenEditsNameEmailAndPhone() {
        val (phone, _) = signedIn()
        val profile = Screen.start(ProfileActivity::class.java)
        Screen.waitFor("account loaded") { Screen.has(profile, "ایمیل بازیابی ثبت نشده") }
        Screen.click(profile, "ویرایش نام")
        answer("ویرایش نام") { "مریم" }
        Screen.waitFor("new name") { Screen.has(profile, "مریم") }

        val email = "m$phone@mail.example"
        Screen.click(profile, "ایمیل بازیابی")
        answer("ایمیل بازیابی") { email }
        answer("تأیید ایمیل") { StubServer.lastCode(email) }
        // The tick at the end of the shown line is checked as part of the text, so this wait also
        // confirms the address was verified.
        Screen.waitFor("verified e-mail") { Screen.has(profile, "ایمیل بازیابی: $email ✓") }

        val newPhone = StubServer.newPhone()
        Screen.click(profile, "تغییر شماره")
        answer("تغییر شماره تلفن") { newPhone }
        answer("تأیید شماره جدید") { StubServer.lastCode(newPhone) }
        Screen.waitFor("new phone") { Screen.has(profile, newPhone) }
        assertEquals(newPhone, SessionManager.currentPhone)
        assertEquals("مریم", session.getString("name", null))
    }

    @Test
    fun logOutUnbindsClearsSessionAndTellsMessaging() {
        val (phone, token) = signedIn()
        MessagingRuntime.init(app)
        // A non-zero value is set, so that the reset to 0 by log-out can be seen.
        MessagingRuntime.lastSyncAt = 42L
        val profile = Screen.start(ProfileActivity::class.java)
        Screen.click(profile, "خروج")
        started(profile, LoginActivity::class.java)
        assertTrue(session.all.isEmpty())
        assertEquals(0L, MessagingRuntime.lastSyncAt)
        // The device is free again and the old session is gone.
        val fresh = StubServer.signUp(phone, device)
        val check = StubServer.post("https://app.example/api/device_check.php",
            mapOf("phone" to phone, "device_id" to device, "session_token" to fresh))
        assertEquals("empty", check.getString("status"))
        // The old token must now be refused. Any failure counts, whether an error result or a
        // reply that isn't JSON.
        assertTrue(runCatching { StubServer.post("https://app.example/api/device_check.php",
            mapOf("phone" to phone, "device_id" to device, "session_token" to token)) }.isFailure)
    }

    @Test
    fun showsTheBoundDeviceAndRefusesWithoutSession() {
        val (phone, _) = signedIn()
        val screen = Screen.start(ShowDeviceActivity::class.java)
        Screen.waitFor("device shown") { Screen.has(screen, "🆔 شناسه دستگاه: $device") }
        assertTrue(Screen.has(screen, "📱 شماره کاربر: $phone"))

        // A stale token: the server refuses and the screen closes.
        session.edit().putString("session_token", "x".repeat(64)).commit()
        val refused = Screen.start(ShowDeviceActivity::class.java)
        Screen.waitFor("screen closed") { refused.isFinishing }
        assertEquals("خطا در ارتباط با سرور", ShadowToast.getTextOfLatestToast())
        // Signed out: closed at once.
        session.edit().clear().commit()
        // With no session, the screen finishes while it is being started, so isFinishing is true
        // without waiting.
        assertTrue(Screen.start(ShowDeviceActivity::class.java).isFinishing)
        assertEquals("ابتدا وارد حساب شوید", ShadowToast.getTextOfLatestToast())
    }
}
