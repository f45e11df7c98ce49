/*
 * Drives phone-number login in stages. A send click validates the number and posts it to send_otp.
 * A verify click posts the code and device id to verify_otp, and success chains into device_check,
 * then device_bind when needed, then a confirmation dialog that saves the session and opens
 * ProfileActivity. Fields carry state between stages: phone holds the number from the last
 * accepted send click, verifiedSessionToken holds the server token until it is written to
 * preferences, and verifiedRole holds the detected role. isBusy, set through setLoading, blocks
 * both buttons while a chain runs, resendTimer holds a 60-second send cooldown, and an SMS
 * Retriever receiver fills the code field automatically.
 */
package ir.callarex.app.auth

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.CountDownTimer
import android.util.Log
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import ir.callarex.app.R
import ir.callarex.app.databinding.ActivityLoginBinding
import ir.callarex.app.network.KetabestanFormClient
import ir.callarex.app.profile.DeviceManagerActivity
import ir.callarex.app.utils.SessionManager
import org.json.JSONObject
import java.util.Locale
import java.util.regex.Pattern

class LoginActivity : AppCompatActivity() {

    private lateinit var binding: ActivityLoginBinding
    /**
     * Set only through setLoading; both click handlers return early while it is true, so a second
     * tap cannot start an overlapping request.
     */
    private var isBusy = false
    /**
     * Non-null only while a cooldown is counting down; setLoading reads it to decide whether the
     * send button may be enabled.
     */
    private var resendTimer: CountDownTimer? = null
    /**
     * Holds the current SMS receiver so a new one can replace it and onDestroy can unregister it.
     */
    private var smsReceiver: BroadcastReceiver? = null
    /**
     * Filled by verifyOtp after its length check, sent with device_check and device_bind, and
     * cleared by saveSession once written; null means no verified session is pending.
     */
    private var verifiedSessionToken: String? = null
    /**
     * Stays reader until verifyOtp reads a role from the response; saveSession stores it as-is.
     */
    private var verifiedRole: String = "reader"
    /**
     * Each endpoint URL is this prefix plus a script name.
     */
    private val BASE_URL = "https://app.example/api"
    /**
     * Written only by the send click after validation; verify, device check, bind and the conflict
     * dialog all use this value, not whatever is currently typed.
     */
    private var phone: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme(R.style.AppTheme_NoActionBar)
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()

        binding = ActivityLoginBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // ───── Send OTP ─────
        binding.sendOtpButton.setOnClickListener {
            if (isBusy) return@setOnClickListener
            phone = binding.phoneInput.text.toString().trim()
            // Accepts exactly 11 digits starting with 09 after trimming: 09123456789 passes, while
            // 9123456789 or 091234567890 shows a toast.
            if (!phone.matches(Regex("^09\\d{9}$"))) {
                Toast.makeText(this, "شماره معتبر وارد کنید", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            sendOtp(phone)
        }

        // ───── Verify OTP ─────
        binding.verifyOtpButton.setOnClickListener {
            if (isBusy) return@setOnClickListener
            val otp = binding.otpInput.text?.toString()?.trim().orEmpty()
            // Only the trimmed length is checked here. The code is sent with the phone captured by
            // the last successful send click, so editing the phone field afterwards does not
            // change what is verified.
            if (otp.length != 6) {
                Toast.makeText(this, "کد باید ۶ رقم باشد", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            verifyOtp(phone, otp)
        }

        // ───── Registration Link ─────
        binding.registerLinkButton.setOnClickListener {
            startActivity(Intent(this, RegisterActivity::class.java))
        }

        // ───── Emergency Device Change ─────
        binding.emergencyDeviceButton.setOnClickListener {
            val typedPhone = binding.phoneInput.text?.toString()?.trim().orEmpty()
            val intent = Intent(this, EmergencyDeviceChangeActivity::class.java)
            // The typed number is passed along only if it has the format the send click requires;
            // otherwise the emergency screen opens with no phone extra.
            if (typedPhone.matches(Regex("^09\\d{9}$"))) {
                intent.putExtra("phone", typedPhone)
            }
            startActivity(intent)
        }
    }

    // ============================================================
    // 🔹 ارسال OTP
    // ============================================================
    private fun sendOtp(phone: String) {
        val url = "$BASE_URL/send_otp.php"
        // Any response clears loading before parsing. With no timer yet, that re-enables the send
        // button, which stays enabled after a failure.
        setLoading(true)
        KetabestanFormClient.post(url, mapOf("phone" to phone)) { result ->
            result.onSuccess { body ->
                setLoading(false)
                try {
                    val json = JSONObject(body)
                    if (isSuccess(json)) {
                        Toast.makeText(this, "کد ارسال شد", Toast.LENGTH_SHORT).show()
                        // The code field and verify button appear only after the server accepts
                        // the number.
                        binding.otpInput.visibility = View.VISIBLE
                        binding.verifyOtpButton.visibility = View.VISIBLE
                        // Must follow setLoading(false) above: that call re-enabled the send
                        // button, and this disables it for the cooldown.
                        startResendTimer()
                        startSmsRetriever()
                        binding.otpInput.requestFocus()
                    } else {
                        Toast.makeText(this, json.optString("message", "ارسال ناموفق"), Toast.LENGTH_SHORT).show()
                    }
                } catch (e: Exception) {
                    // Malformed JSON lands here; loading was already cleared above.
                    Toast.makeText(this, "پاسخ نامعتبر از سرور", Toast.LENGTH_SHORT).show()
                }
            }
            result.onFailure { e ->
                setLoading(false)
                Log.e("Login", "send_otp failed", e)
                Toast.makeText(this, "خطا در ارتباط: ${e.message ?: ""}", Toast.LENGTH_SHORT).show()
            }
        }
    }

    // ============================================================
    // 🔹 تأیید OTP
    // ============================================================
    private fun verifyOtp(phone: String, otp: String) {
        val url = "$BASE_URL/verify_otp.php"
        // Loading stays on across verify, device_check and device_bind while they succeed; each
        // failure branch in that chain clears it itself.
        setLoading(true)
        KetabestanFormClient.post(
            url,
            mapOf("phone" to phone, "otp" to otp, "device_id" to DeviceManagerActivity.deviceId(this))
        ) { result ->
            result.onSuccess { body ->
                try {
                    val json = JSONObject(body)
                    if (isSuccess(json)) {
                        val sessionToken = json.optString("session_token").trim()
                        // Tokens under 32 characters after trimming are rejected even when success
                        // is reported. A 31-character token shows an error, clears loading and
                        // stops the chain without setting verifiedSessionToken.
                        if (sessionToken.length < 32) {
                            setLoading(false)
                            Log.e("Login", "OTP succeeded without a valid secure session token")
                            showError("ورود تأیید شد، اما نشست امن صادر نشد. لطفاً دوباره تلاش کنید.")
                            return@onSuccess
                        }
                        verifiedSessionToken = sessionToken
                        var name = json.optString("display_name").trim()
                        // display_name wins, then name; if both are blank an empty string is
                        // passed on and later saved.
                        if (name.isBlank()) name = json.optString("name").trim()

                        // Each key is used only when the one before it is absent: with no
                        // profile_type but role=admin the result is admin, and with none of the
                        // four keys it is reader. A key that is present but empty, such as
                        // profile_type="", yields an empty string, which the next line turns into
                        // reader without trying the later keys.
                        val detectedRole = json.optString(
                            "profile_type",
                            json.optString("role", json.optString("user_role", json.optString("account_type", "reader")))
                        )
                        verifiedRole = detectedRole.ifBlank { "reader" }
                        Log.d("Login", "OTP ok. name=$name")

                        // Loading is not cleared here; checkDeviceThenProceed continues the chain.
                        checkDeviceThenProceed(phone, name)
                    } else {
                        setLoading(false)
                        Toast.makeText(this, json.optString("message", "کد نادرست است"), Toast.LENGTH_SHORT).show()
                    }
                } catch (e: Exception) {
                    setLoading(false)
                    Toast.makeText(this, "پاسخ نامعتبر از سرور", Toast.LENGTH_SHORT).show()
                }
            }
            result.onFailure { e ->
                setLoading(false)
                Log.e("Login", "verify_otp failed", e)
                Toast.makeText(this, "خطا در ارتباط یا کد اشتباه: ${e.message ?: ""}", Toast.LENGTH_SHORT).show()
            }
        }
    }

    // ============================================================
    // 🔹 بررسی دستگاه (فقط device_check)
    // ============================================================
    private fun checkDeviceThenProceed(phone: String, nameFromServer: String) {
        // The same device values are forwarded to bindDeviceThenEnter, so both requests describe
        // the device identically.
        val deviceId = DeviceManagerActivity.deviceId(this)
        val deviceName = DeviceManagerActivity.deviceName()
        val osVersion = DeviceManagerActivity.osVersion()
        val appVersion = DeviceManagerActivity.appVersion(this)

        val url = "$BASE_URL/device_check.php"
        Log.d("Login", "→ device_check phone=$phone id=$deviceId name=$deviceName os=$osVersion app=$appVersion")

        // A missing token is sent as an empty string rather than leaving the field out.
        KetabestanFormClient.post(
            url,
            mapOf(
                "phone" to phone,
                "device_id" to deviceId,
                "session_token" to (verifiedSessionToken ?: ""),
                "device_name" to deviceName,
                "os_version" to osVersion,
                "app_version" to appVersion
            )
        ) { result ->
            result.onSuccess { body ->
                Log.d("Login", "✅ device_check resp: $body")
                try {
                    val json = JSONObject(body)
                    val status = json.optString("status", "")
                    val msg = json.optString("message", "")
                    Log.d("Login", "device_check status=${status}, allowed=${json.optBoolean("allowed", false)}, msg=${msg}")
                    Log.d("Login", "device_check status=${status}, msg=${msg}")

                    // The success flag is checked before status, so a response with status ok but
                    // success false or absent still stops here, showing the server message or a
                    // generic one.
                    if (!json.optBoolean("success", false)) {
                        setLoading(false)
                        Toast.makeText(
                            this,
                            msg.ifBlank { "بررسی گوشی ناموفق بود؛ دوباره تلاش کنید." },
                            Toast.LENGTH_LONG
                        ).show()
                        return@onSuccess
                    }

                    // Lowercasing with the root locale lets OK, Bound or MATCH hit the branches
                    // whatever the device language. ok, bound and match enter, empty binds first,
                    // device_taken and conflict offer the emergency path, and anything else is an
                    // error.
                    when (status.lowercase(Locale.ROOT)) {
                        "ok", "bound" -> {
                            // ✅ دستگاه مجاز است؛ بریم داخل
                            onDeviceAuthorizedThenEnter(phone, nameFromServer)
                        }

                        "empty" -> {
                            // هنوز دستگاهی برای حساب ثبت نشده؛ اول bind می‌کنیم
                            bindDeviceThenEnter(phone, nameFromServer, deviceId, deviceName, osVersion, appVersion)
                        }

                        "device_taken" -> {
                            // showDeviceConflictDialog clears loading itself.
                            showDeviceConflictDialog(
                                "این گوشی قبلاً به حساب دیگری متصل شده است. اگر مالک همین حساب هستید، مسیر تغییر اضطراری را اجرا کنید."
                            )
                            Log.w("Login", "device_taken serverMsg='$msg'")
                        }

                        "conflict" -> {
                            showDeviceConflictDialog(
                                "این حساب به گوشی دیگری متصل است. اگر گوشی قبلی در دسترس نیست، از تغییر اضطراری استفاده کنید."
                            )
                            Log.w("Login", "conflict serverMsg='$msg'")
                        }

                        "match" -> {
                            // دستگاه قبلاً ثبت شده و همین تشخیص داده شد؛ ورود مجاز
                            onDeviceAuthorizedThenEnter(phone, nameFromServer)
                        }

                        else -> {
                            // An unknown status, including an empty one, ends the chain here.
                            setLoading(false)
                            Toast.makeText(
                                this,
                                msg.ifBlank { "پاسخ بررسی گوشی معتبر نیست؛ دوباره تلاش کنید." },
                                Toast.LENGTH_LONG
                            ).show()
                        }
                    }
                } catch (e: Exception) {
                    setLoading(false)
                    Log.e("Login", "parse device_check error: ${e.message}")
                    Toast.makeText(this, "پاسخ نامعتبر از سرور (device_check)", Toast.LENGTH_SHORT).show()
                }
            }
            result.onFailure { e ->
                setLoading(false)
                Log.e("Login", "device_check failed", e)
                Toast.makeText(this, "خطا در بررسی دستگاه", Toast.LENGTH_SHORT).show()
            }
        }
    }

    // ============================================================
    // 🔹 تلاش مستقل برای bind کردن دستگاه در سرور
    // فقط وقتی device_check وضعیت "empty" برگرداند
    // ============================================================
    private fun bindDeviceThenEnter(
        phone: String,
        nameFromServer: String,
        deviceId: String,
        deviceName: String,
        osVersion: String,
        appVersion: String
    ) {
        // Reached only from the empty branch of device_check, with loading still on from
        // verifyOtp.
        val url = "$BASE_URL/device_bind.php"
        Log.d("Login", "→ device_bind phone=$phone id=$deviceId name=$deviceName os=$osVersion app=$appVersion")

        KetabestanFormClient.post(
            url,
            mapOf(
                "phone" to phone,
                "device_id" to deviceId,
                "session_token" to (verifiedSessionToken ?: ""),
                "device_name" to deviceName,
                "os_version" to osVersion,
                "app_version" to appVersion
            )
        ) { result ->
            result.onSuccess { body ->
                Log.d("Login", "✅ device_bind resp: $body")
                try {
                    val json = JSONObject(body)
                    // Only a true success flag enters; the server message is logged, but the user
                    // sees a fixed dialog text.
                    if (json.optBoolean("success", false)) {
                        // bind موفق بود؛ بریم داخل
                        onDeviceAuthorizedThenEnter(phone, nameFromServer)
                    } else {
                        setLoading(false)
                        val serverMsg = json.optString("message", "")
                        Log.w("Login", "bind failed: serverMsg='$serverMsg'")
                        AlertDialog.Builder(this)
                            .setTitle("خطا")
                            .setMessage("بایند دستگاه ناموفق بود.")
                            .setPositiveButton("باشه", null)
                            .show()
                    }
                } catch (e: Exception) {
                    setLoading(false)
                    Log.e("Login", "parse bind error: ${e.message}")
                    Toast.makeText(this, "پاسخ نامعتبر از سرور (bind)", Toast.LENGTH_SHORT).show()
                }
            }
            result.onFailure { e ->
                setLoading(false)
                Log.e("Login", "device_bind failed", e)
                Toast.makeText(this, "خطا در ارتباط با سرور (bind)", Toast.LENGTH_SHORT).show()
            }
        }
    }


    // ============================================================
    // 🔹 ورود موفق → نمایش دیالوگ → ذخیره سشن → رفتن به صفحه پروفایل
    // ============================================================
    private fun onDeviceAuthorizedThenEnter(phone: String, nameFromServer: String) {
        // The dialog cannot be cancelled, so the session is saved only through its positive
        // button. Loading stays on while it is shown, keeping both buttons disabled.
        AlertDialog.Builder(this)
            .setTitle("تأیید شد")
            .setMessage("✅ دستگاه مجاز تشخیص داده شد..")
            .setCancelable(false)
            .setPositiveButton("ادامه") { d, _ ->
                d.dismiss()
                // On success this activity finishes, so back does not return to login. On failure
                // saveSession has already shown an error, and only loading needs resetting.
                if (saveSession(phone, nameFromServer)) {
                    startActivity(Intent(this, ProfileActivity::class.java))
                    finish()
                } else {
                    setLoading(false)
                }
            }
            .show()
    }

    private fun saveSession(phone: String, name: String): Boolean {
        // Refuses when no token is pending, for example on a second call after an earlier one
        // cleared it.
        val token = verifiedSessionToken
        if (token.isNullOrBlank()) {
            Log.e("Login", "Refusing to enter without a verified secure session")
            showError("نشست امن ورود ذخیره نشده است. لطفاً دوباره وارد شوید.")
            return false
        }

        val now = System.currentTimeMillis()
        // commit returns whether the write reached storage, which the check below depends on.
        val committed = getSharedPreferences("user_session", Context.MODE_PRIVATE).edit()
            .putString("phone", phone)
            .putString("name", name)
            .putString("role", verifiedRole)
            .putString("session_token", token)
            .putLong("login_time", now)
            .commit()

        if (!committed) {
            Log.e("Login", "SharedPreferences commit failed for secure session")
            showError("ذخیرهٔ نشست امن روی دستگاه ناموفق بود. لطفاً دوباره تلاش کنید.")
            return false
        }

        // Drop the in-memory copy of the token once it has been persisted.
        verifiedSessionToken = null
        // The read-back through SessionManager happens after the in-memory token is cleared; a
        // phone mismatch, a blank token or any exception counts as failure. Since the token is
        // gone, a later saveSession call is refused until verifyOtp stores a new one.
        val persistedSession = runCatching {
            SessionManager.currentPhone == phone && !SessionManager.currentToken.isNullOrBlank()
        }.getOrDefault(false)
        if (!persistedSession) {
            Log.e("Login", "Secure session commit could not be read back")
            showError("نشست امن ذخیره شد اما خواندن دوبارهٔ آن ممکن نبود. برنامه را دوباره اجرا کنید.")
            return false
        }
        Log.i("Login", "Secure session stored successfully; tokenPresent=true")
        return true
    }

    // ============================================================
    // 🔹 دیالوگ تداخل دستگاه (تغییر اضطراری دستگاه)
    // ============================================================
    private fun showDeviceConflictDialog(message: String) {
        // Ends the request chain before the dialog, so the buttons work again whichever choice is
        // made.
        setLoading(false)
        // The emergency screen receives the phone from the last send click, not the current input
        // field.
        AlertDialog.Builder(this)
            .setTitle("هشدار امنیتی")
            .setMessage(message)
            .setCancelable(false)
            .setNegativeButton("انصراف", null)
            .setPositiveButton("تغییر اضطراری گوشی") { _, _ ->
                startActivity(Intent(this, EmergencyDeviceChangeActivity::class.java).putExtra("phone", phone))
            }
            .show()
    }

    private fun showBlockAndExit(msg: String) {
        // Exit calls finishAffinity, closing every activity below this one in the task, not only
        // this screen.
        AlertDialog.Builder(this)
            .setTitle("هشدار امنیتی")
            .setMessage(msg)
            .setCancelable(false)
            .setPositiveButton("خروج") { _, _ -> finishAffinity() }
            .show()
    }

    private fun showError(msg: String) {
        AlertDialog.Builder(this)
            .setTitle("خطا")
            .setMessage(msg)
            .setPositiveButton("باشه", null)
            .show()
    }

    // ============================================================
    // 🔹 تایمر ارسال مجدد OTP
    // ============================================================
    private fun startResendTimer() {
        binding.sendOtpButton.isEnabled = false
        // Cancelling the old timer does not run its onFinish, so the field is simply replaced by
        // the new timer.
        resendTimer?.cancel()
        // Counts down 60 seconds with a tick each second; the label shows whole seconds left, so
        // 45500 ms remaining reads 45.
        resendTimer = object : CountDownTimer(60_000, 1000) {
            override fun onTick(ms: Long) {
                binding.sendOtpButton.text = "ارسال مجدد (${ms / 1000})"
            }
            override fun onFinish() {
                // Clearing the field before enabling lets setLoading enable the send button again
                // from now on.
                resendTimer = null
                binding.sendOtpButton.isEnabled = true
                binding.sendOtpButton.text = "ارسال مجدد کد"
            }
        }.start()
    }

    // ============================================================
    // 🔹 SMS Retriever API (دریافت خودکار کد)
    // ============================================================
    private fun startSmsRetriever() {
        val client = SmsRetriever.getClient(this)
        // The task reports only whether listening started; the code itself arrives later as a
        // broadcast.
        val task = client.startSmsRetriever()
        task.addOnSuccessListener { Log.d("OTP", "SmsRetriever started") }
            .addOnFailureListener { e -> Log.e("OTP", "SmsRetriever failed: ${e.message}") }

        val br = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                // Any retrieved broadcast, success or not, ends with this receiver unregistering
                // itself, so each call handles at most one message.
                if (SmsRetriever.SMS_RETRIEVED_ACTION == intent?.action) {
                    val extras = intent?.extras ?: return
                    val status = extras.getParcelable<Status>(SmsRetriever.EXTRA_STATUS)
                    if (status?.statusCode == CommonStatusCodes.SUCCESS) {
                        val message = extras.getString(SmsRetriever.EXTRA_SMS_MESSAGE) ?: return
                        // Only the first six-digit code in the message is used; the user still has
                        // to press verify.
                        val code = extractSixDigitCode(message)
                        if (code != null) binding.otpInput.setText(code)
                    }
                    // Errors here, for example when the receiver was already removed, are ignored.
                    try { unregisterReceiver(this) } catch (_: Throwable) {}
                }
            }
        }

        // Any previous receiver is removed first, so repeated sends never leave two receivers
        // writing the field; removing one that already unregistered itself throws, and runCatching
        // swallows that.
        smsReceiver?.let { old -> runCatching { unregisterReceiver(old) } }
        smsReceiver = br

        // ثبت گیرنده با فلگ صریح RECEIVER_EXPORTED
        ContextCompat.registerReceiver(
            this,
            br,
            IntentFilter(SmsRetriever.SMS_RETRIEVED_ACTION),
            ContextCompat.RECEIVER_EXPORTED
        )
    }

    /**
     * Returns the first run of exactly six digits with word boundaries on both sides: "code
     * 482913." gives 482913, while "1234567" or "A123456" give null, because digits and letters
     * are both word characters and leave no boundary between them.
     */
    private fun extractSixDigitCode(message: String): String? {
        // ✅ بدون lookbehind/lookahead
        val m = Pattern.compile("\\b(\\d{6})\\b").matcher(message)
        return if (m.find()) m.group(1) else null
    }

    // ============================================================
    // 🔧 Helpers
    // ============================================================
    private fun isSuccess(obj: JSONObject): Boolean {
        // When success is a Boolean, Int or String it decides alone, so success=0 returns false
        // even if status is ok. Only when it is missing or another type are status=ok
        // (case-insensitive) and then verified true or "true" consulted.
        val v = obj.opt("success")
        val status = obj.optString("status", "")
        val verified = obj.opt("verified")
        // Examples: success="1" or "TRUE" gives true, success="yes" gives false, and no success
        // key with status "OK" gives true.
        return when (v) {
            is Boolean -> v
            is Int -> v == 1
            is String -> v.equals("true", true) || v == "1"
            else -> when {
                status.equals("ok", true) -> true
                verified is Boolean && verified -> true
                verified is String && verified.equals("true", true) -> true
                else -> false
            }
        }
    }

    private fun setLoading(busy: Boolean) {
        isBusy = busy
        // The send button needs both no request in flight and no running cooldown, so a failed
        // verify during the countdown brings back only the verify button.
        binding.sendOtpButton.isEnabled = !busy && resendTimer == null
        binding.verifyOtpButton.isEnabled = !busy
        binding.progressBar.isVisible = busy
    }

    /**
     * Stops the countdown so its callbacks no longer update the binding, and unregisters any
     * receiver still held; one that already unregistered itself throws, which runCatching absorbs.
     */
    override fun onDestroy() {
        resendTimer?.cancel()
        smsReceiver?.let { old -> runCatching { unregisterReceiver(old) } }
        smsReceiver = null
        super.onDestroy()
    }
}
