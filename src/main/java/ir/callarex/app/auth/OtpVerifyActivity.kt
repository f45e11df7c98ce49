/*
 * Runs the phone-verification screen: six single-digit boxes are read, normalized to ASCII digits
 * and posted with the device id to the verify endpoint. A successful reply must carry a session
 * token of at least 32 characters, which is held in verifiedSessionToken together with the role
 * and reused by every later call. Registrations that have an email add a second step, confirming
 * an emailed code through ApiProvider before going on. Both paths then run the device check, bind
 * this device if needed and show a confirmation dialog. ProfileActivity opens only after the
 * session is committed to SharedPreferences and read back through SessionManager, while isBusy and
 * a 60-second CountDownTimer control when verify and resend may fire.
 */
package ir.callarex.app.auth

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import ir.callarex.app.R
import ir.callarex.app.databinding.ActivityOtpVerifyBinding
import ir.callarex.app.network.KetabestanFormClient
import ir.callarex.app.profile.DeviceManagerActivity
import ir.callarex.app.remote.ApiProvider
import ir.callarex.app.remote.apiErrorMessage
import ir.callarex.app.utils.SessionManager
import java.util.Locale
import kotlinx.coroutines.launch
import org.json.JSONObject

class OtpVerifyActivity : AppCompatActivity() {

    private lateinit var binding: ActivityOtpVerifyBinding

    /**
     * True while a verify, device or resend request is running; submitIfReady and the resend click
     * return early while it is set, so the last-box auto-submit and a button tap cannot both post.
     */
    private var isBusy = false
    private var resendTimer: CountDownTimer? = null
    /**
     * Set only after verify_otp returns a token of at least 32 characters; sent as session_token
     * to the email-confirm, device_check and device_bind calls, and cleared by saveSession once
     * committed.
     */
    private var verifiedSessionToken: String? = null
    /**
     * Replaced from the verify reply, falling back to reader when no role key is present or its
     * value is blank; stored as role by saveSession.
     */
    private var verifiedRole: String = "reader"

    private var phone: String = ""
    private var name: String = ""
    private var email: String = ""
    private var password: String = ""
    /**
     * Either login or register; only register with a non-blank email adds the email-code step
     * after the OTP and on resend.
     */
    private var mode: String = "login"

    /**
     * Shared prefix for the verify, resend, device_check and device_bind endpoints.
     */
    private val BASE_URL = "https://app.example/api"

    /* ---------- Helper: پذیرش جواب‌های مختلف سرور ---------- */
    private fun isSuccess(obj: JSONObject): Boolean {
        // Accepts any of four reply shapes, e.g. {"status":"OK"} or {"verified":true} both count
        // as success; a reply with none of these keys is a failure.
        return obj.optBoolean("success", false) ||
                obj.optString("status").equals("ok", ignoreCase = true) ||
                obj.optString("status").equals("success", ignoreCase = true) ||
                obj.optString("verified").equals("true", ignoreCase = true)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is set before super.onCreate so the window and the inflated views use it.
        setTheme(R.style.AppTheme_NoActionBar)
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()
        binding = ActivityOtpVerifyBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // دریافت داده‌ها
        phone = intent.getStringExtra("phone") ?: ""
        name = intent.getStringExtra("name") ?: ""
        email = intent.getStringExtra("email") ?: ""
        password = intent.getStringExtra("password") ?: ""
        // An explicit mode extra wins; otherwise a blank name and password mean login, and either
        // one being present means register.
        mode = intent.getStringExtra("mode") ?: if (name.isBlank() && password.isBlank()) "login" else "register"

        // نمایش شماره
        binding.textPhone.text = "کد برای شماره $phone ارسال شد"

        // فوکوس اتو و حرکت خودکار
        setupOtpInputs()

        // تایمر ارسال مجدد
        startResendTimer()

        // کلیک ورود
        binding.btnVerify.setOnClickListener { submitIfReady() }

        // کلیک ارسال مجدد
        binding.btnResend.setOnClickListener { if (!isBusy && phone.isNotBlank()) resendOtp(phone) }
    }

    /* ---------- Focus هوشمند OTP ---------- */
    private fun setupOtpInputs() {
        // Order matters: the index drives forward and backward focus moves and decides which box
        // triggers auto-submit.
        val inputs = listOf(binding.otp1, binding.otp2, binding.otp3, binding.otp4, binding.otp5, binding.otp6)

        inputs.forEachIndexed { index, editText ->
            // انتخاب متن هنگام فوکوس
            editText.setOnFocusChangeListener { v, hasFocus ->
                if (hasFocus) (v as? EditText)?.selectAll()
            }

            // خروجیِ رقم: جابه‌جایی خودکار و submit هنگام تایپ آخرین رقم
            editText.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                override fun afterTextChanged(s: Editable?) {
                    val text = s?.toString() ?: ""
                    // Only a text of exactly one character advances focus; emptying a box leaves
                    // focus where it is.
                    if (text.length == 1 && index < inputs.lastIndex) {
                        inputs[index + 1].requestFocus()
                    }
                    // Typing into the sixth box submits even if earlier boxes are empty;
                    // submitIfReady then rejects anything other than exactly six digits.
                    if (index == inputs.lastIndex && text.length == 1) {
                        submitIfReady()
                    }
                }
            })

            // Backspace به خانه قبلی
            editText.setOnKeyListener { _, keyCode, event ->
                if (keyCode == KeyEvent.KEYCODE_DEL && event.action == KeyEvent.ACTION_DOWN) {
                    // Only an empty box moves back; in a filled box the key falls through and
                    // deletes the digit normally.
                    if (editText.text.isNullOrEmpty() && index > 0) {
                        inputs[index - 1].apply {
                            requestFocus()
                            // Puts the cursor after the previous digit so the next backspace
                            // deletes it.
                            setSelection(text?.length ?: 0)
                        }
                        // Consuming the event keeps this press from also deleting the previous
                        // box's digit.
                        true
                    } else false
                } else false
            }
        }

        // فوکوس اولیه
        inputs.first().requestFocus()
    }

    /* ---------- خواندن و نرمال‌سازی OTP ---------- */
    private fun getOtpRaw(): String {
        val t1 = binding.otp1.text?.toString()
        val t2 = binding.otp2.text?.toString()
        val t3 = binding.otp3.text?.toString()
        val t4 = binding.otp4.text?.toString()
        val t5 = binding.otp5.text?.toString()
        val t6 = binding.otp6.text?.toString()
        // Each box is trimmed and a null Editable counts as empty, so blank boxes simply shorten
        // the result.
        return listOf(t1, t2, t3, t4, t5, t6).joinToString("") { it?.trim() ?: "" }
    }

    // اعداد فارسی/عربی → لاتین + پاک کردن فاصله و کاراکترهای عجیب
    private fun normalizeDigits(input: String): String {
        val map = mapOf(
            // Persian ۰-۹
            '۰' to '0', '۱' to '1', '۲' to '2', '۳' to '3', '۴' to '4',
            '۵' to '5', '۶' to '6', '۷' to '7', '۸' to '8', '۹' to '9',
            // Arabic ٠-٩
            '٠' to '0', '١' to '1', '٢' to '2', '٣' to '3', '٤' to '4',
            '٥' to '5', '٦' to '6', '٧' to '7', '٨' to '8', '٩' to '9'
        )
        // Maps Persian and Arabic-Indic digits to ASCII first, then drops everything that is not a
        // digit; e.g. "۱۲ ۳-4" becomes "1234".
        return input.map { map[it] ?: it }
            .joinToString("")
            .filter { it.isDigit() } // فقط ارقام بمانند
    }

    private fun getOtpNormalized(): String {
        val raw = getOtpRaw()
        val norm = normalizeDigits(raw)
        // Logs only the length, not the code.
        Log.d("OtpVerify", "OTP len=${norm.length}")
        return norm
    }

    /* ---------- ارسال OTP ---------- */
    private fun submitIfReady() {
        // Guards against the last-box auto-submit and a button tap both firing.
        if (isBusy) return
        val otp = getOtpNormalized()
        if (otp.length != 6) {
            Toast.makeText(this, "کد باید ۶ رقم باشد", Toast.LENGTH_SHORT).show()
            return
        }
        verifyOtp(phone, otp)
    }

    private fun verifyOtp(phone: String, otp: String) {
        val url = "$BASE_URL/verify_otp.php"
        setLoading(true)

        // Name and email are sent even on login; the callback's Result chooses between the parse
        // path and the network-failure toast.
        KetabestanFormClient.post(url, mapOf("phone" to phone, "otp" to otp, "name" to name, "email" to email, "device_id" to DeviceManagerActivity.deviceId(this))) { result ->
            result.onSuccess { response ->
                try {
                    Log.d("OtpVerify", "verify_otp response received")
                    val obj = JSONObject(response)

                    if (isSuccess(obj)) {
                        val serverToken = obj.optString("session_token").trim()
                        // A success flag alone is not enough: without a token of at least 32
                        // characters nothing is stored and the user must retry.
                        if (serverToken.length < 32) {
                            setLoading(false)
                            Log.e("OtpVerify", "OTP succeeded without a valid secure session token")
                            showError("ورود تأیید شد، اما نشست امن صادر نشد. لطفاً دوباره تلاش کنید.")
                            return@onSuccess
                        }
                        verifiedSessionToken = serverToken
                        // The display name falls back from display_name to name to the locally
                        // typed name.
                        val displayNameFromServer = obj.optString("display_name").trim()
                            .ifBlank { obj.optString("name").trim() }
                            .ifBlank { name.trim() }
                        // Each nested fallback applies only when its key is absent, e.g.
                        // {"role":"author"} gives author; a present but empty profile_type gives
                        // an empty string, which the next line turns into reader.
                        val roleFromServer = obj.optString("profile_type", obj.optString("role", obj.optString("user_role", obj.optString("account_type", "reader"))))
                        verifiedRole = roleFromServer.ifBlank { "reader" }

                        // Loading is cleared before the dialog so code entry is not blocked; the
                        // token stays held for the email confirmation.
                        if (mode == "register" && email.isNotBlank()) {
                            setLoading(false)
                            promptRegistrationEmailCode(phone, displayNameFromServer)
                            return@onSuccess
                        }

                        checkDeviceThenProceed(phone, displayNameFromServer)
                    } else {
                        setLoading(false)
                        Toast.makeText(this, obj.optString("message", "کد نادرست است"), Toast.LENGTH_SHORT).show()
                    }
                } catch (e: Exception) {
                    setLoading(false)
                    Log.e("OtpVerify", "parse verify_otp error: ${e.message}")
                    Toast.makeText(this, "پاسخ نامعتبر از سرور", Toast.LENGTH_SHORT).show()
                }
            }
            result.onFailure { e ->
                setLoading(false)
                Log.e("OtpVerify", "verify_otp failed", e)
                Toast.makeText(this, "خطا در ارتباط یا کد اشتباه", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /* ===== ثبت‌نام دارای دو تأیید مستقل: SMS + Email ===== */
    private fun promptRegistrationEmailCode(phone: String, nameFromServer: String) {
        // setMaxEms caps only the field width; the six-digit length is enforced after normalizing
        // on confirm.
        val input = EditText(this).apply {
            hint = "کد ۶ رقمی ایمیل"
            inputType = android.text.InputType.TYPE_CLASS_NUMBER
            setMaxEms(6)
            layoutDirection = android.view.View.LAYOUT_DIRECTION_LTR
        }

        // Not cancelable: the user either confirms a code or leaves the activity through finish().
        AlertDialog.Builder(this)
            .setTitle("تأیید ایمیل")
            .setMessage("کدی که به $email ارسال شد را وارد کنید. این ایمیل برای بازیابی اضطراری گوشی استفاده می‌شود.")
            .setView(input)
            .setCancelable(false)
            .setNegativeButton("بازگشت") { _, _ -> finish() }
            .setPositiveButton("تأیید") { _, _ ->
                val code = normalizeDigits(input.text?.toString().orEmpty())
                if (code.length != 6) {
                    Toast.makeText(this, "کد ایمیل باید ۶ رقم باشد", Toast.LENGTH_SHORT).show()
                    // The dialog closes after a button press, so a wrong-length code re-opens a
                    // fresh one with the same arguments.
                    promptRegistrationEmailCode(phone, nameFromServer)
                    return@setPositiveButton
                }
                verifyRegistrationEmail(phone, nameFromServer, code)
            }
            .show()
    }

    private fun verifyRegistrationEmail(phone: String, nameFromServer: String, code: String) {
        val token = verifiedSessionToken.orEmpty()
        // Same 32-character minimum as verifyOtp; without such a token the email step cannot
        // proceed and the user must register again.
        if (token.length < 32) {
            showError("نشست امن ثبت‌نام در دسترس نیست. دوباره ثبت‌نام کنید.")
            return
        }
        setLoading(true)
        // Runs in lifecycleScope, so it is cancelled when the activity is destroyed; runCatching
        // turns any thrown error into the onFailure branch.
        lifecycleScope.launch {
            runCatching {
                ApiProvider.deviceApi.account(
                    mapOf(
                        "action" to "registration_email_confirm",
                        "phone" to phone,
                        "email" to email,
                        "email_code" to code,
                        "session_token" to token,
                        "device_id" to DeviceManagerActivity.deviceId(this@OtpVerifyActivity)
                    )
                )
            }.onSuccess { response ->
                if (response.success) {
                    // Loading stays on here; the device_check callbacks clear it.
                    checkDeviceThenProceed(phone, nameFromServer)
                } else {
                    setLoading(false)
                    Toast.makeText(this@OtpVerifyActivity, response.message ?: "تأیید ایمیل ناموفق بود", Toast.LENGTH_LONG).show()
                    promptRegistrationEmailCode(phone, nameFromServer)
                }
            }.onFailure { e ->
                setLoading(false)
                Toast.makeText(
                    this@OtpVerifyActivity,
                    e.apiErrorMessage("ارتباط با سرویس تأیید ایمیل ممکن نشد"),
                    Toast.LENGTH_LONG
                ).show()
                // Every failure re-opens the code dialog so the user can retry without redoing the
                // SMS step.
                promptRegistrationEmailCode(phone, nameFromServer)
            }
        }
    }

    /** بررسی مجوز دستگاه بعد از OTP */
    private fun checkDeviceThenProceed(phone: String, nameFromServer: String) {
        // 1) شناسهٔ دستگاه
        val deviceId = DeviceManagerActivity.deviceId(this)
        val deviceName = DeviceManagerActivity.deviceName()
        val osVersion = DeviceManagerActivity.osVersion()
        val appVersion = DeviceManagerActivity.appVersion(this)

        // 2) فراخوانی device_check.php
        val url = "$BASE_URL/device_check.php"
        Log.d("OtpVerify", "→ device_check phone=$phone id=$deviceId name=$deviceName os=$osVersion app=$appVersion")

        // Sends the held token, or an empty string, with the device metadata; the reply's success
        // flag and status together pick the next step.
        KetabestanFormClient.post(url, mapOf("phone" to phone, "device_id" to deviceId, "session_token" to (verifiedSessionToken ?: ""), "device_name" to deviceName, "os_version" to osVersion, "app_version" to appVersion)) { checkResult ->
            checkResult.onSuccess { checkResp ->
                var bindStarted = false
                try {
                    Log.d("OtpVerify", "✅ device_check resp: $checkResp")
                    val r1 = JSONObject(checkResp)
                    val status = r1.optString("status", "")
                    val message = r1.optString("message", "")
                    val ok     = r1.optBoolean("success", false) // پاسخ سرور موفقیت آمیز

                    // A false success flag stops here whatever the status says.
                    if (!ok) {
                        setLoading(false)
                        Toast.makeText(this, message.ifBlank { "بررسی گوشی ناموفق بود؛ دوباره تلاش کنید." }, Toast.LENGTH_LONG).show()
                        return@onSuccess
                    }

                    // Status is lowercased, so "OK" and "ok" match; ok, bound and match go
                    // straight to the confirmation dialog, empty binds this device first, and an
                    // unknown or empty status shows an error.
                    when (status.lowercase(Locale.ROOT)) {
                        "ok" -> {
                            onDeviceAuthorizedThenEnter(phone, nameFromServer)
                        }
                        "conflict" -> {
                            // conflict offers the emergency device-change screen with the phone
                            // number; Back finishes this activity.
                            AlertDialog.Builder(this)
                                .setTitle("هشدار امنیتی")
                                .setMessage(message.ifBlank { "این حساب کاربری با دستگاه دیگری درحال استفاده است. لطفاً ابتدا از آن حساب خارج شده و مجدداً تلاش نمایید.." })
                                .setCancelable(false)
                                .setPositiveButton("بازیابی امن گوشی") { _, _ ->
                                    startActivity(Intent(this, EmergencyDeviceChangeActivity::class.java).putExtra("phone", phone))
                                }
                                .setNegativeButton("بازگشت") { _, _ -> finish() }
                                .show()
                        }
                        "empty" -> {
                            // دستگاهی به حساب وصل نیست؛ بایند همین دستگاه
                            bindStarted = true
                            // bindStarted keeps the finally block from clearing loading while
                            // device_bind is still running; bindDeviceThenEnter clears it itself.
                            bindDeviceThenEnter(phone, nameFromServer, deviceId, deviceName, osVersion, appVersion)
                        }
                        "bound" -> {
                            onDeviceAuthorizedThenEnter(phone, nameFromServer)
                        }
                        "match" -> {
                            onDeviceAuthorizedThenEnter(phone, nameFromServer)
                        }
                        "device_taken" -> {
                            // finishAffinity closes this activity and those below it in the task
                            // that share its affinity.
                            AlertDialog.Builder(this)
                                .setTitle("هشدار امنیتی")
                                .setMessage("این دستگاه قبلاً به حساب دیگری متصل شده است.")
                                .setCancelable(false)
                                .setPositiveButton("خروج") { _, _ -> finishAffinity() }
                                .show()
                        }
                        else -> {
                            setLoading(false)
                            Toast.makeText(this, message.ifBlank { "پاسخ بررسی گوشی معتبر نیست؛ دوباره تلاش کنید." }, Toast.LENGTH_LONG).show()
                        }
                    }
                } catch (e: Exception) {
                    Log.e("OtpVerify", "parse device_check error: ${e.message}")
                    Toast.makeText(this, "پاسخ نامعتبر از سرور (device_check)", Toast.LENGTH_SHORT).show()
                } finally {
                    // Runs after every branch, including the early return and a parse error,
                    // unless a bind was started.
                    if (!bindStarted) setLoading(false)
                }
            }
            checkResult.onFailure { e ->
                setLoading(false)
                Log.e("OtpVerify", "device_check failed", e)
                Toast.makeText(this, "خطا در بررسی دستگاه", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun bindDeviceThenEnter(
        phone: String,
        nameFromServer: String,
        deviceId: String,
        deviceName: String,
        osVersion: String,
        appVersion: String
    ) {
        val url = "$BASE_URL/device_bind.php"
        Log.d("OtpVerify", "→ device_bind phone=$phone id=$deviceId name=$deviceName os=$osVersion app=$appVersion")

        // Same payload as device_check; only the success flag and message are read from the reply.
        KetabestanFormClient.post(url, mapOf("phone" to phone, "device_id" to deviceId, "session_token" to (verifiedSessionToken ?: ""), "device_name" to deviceName, "os_version" to osVersion, "app_version" to appVersion)) { bindResult ->
            bindResult.onSuccess { br ->
                try {
                    Log.d("OtpVerify", "✅ device_bind resp: $br")
                    val r2 = JSONObject(br)
                    if (r2.optBoolean("success", false)) {
                        onDeviceAuthorizedThenEnter(phone, nameFromServer)
                    } else {
                        val msg = r2.optString("message", "")
                        AlertDialog.Builder(this)
                            .setTitle("خطا")
                            .setMessage(if (msg.isBlank()) "بایند دستگاه ناموفق بود." else msg)
                            .setPositiveButton("باشه", null)
                            .show()
                    }
                } catch (e: Exception) {
                    Log.e("OtpVerify", "parse bind error: ${e.message}")
                    Toast.makeText(this, "پاسخ نامعتبر از سرور (bind)", Toast.LENGTH_SHORT).show()
                } finally {
                    // Clears loading for every outcome of the bind reply, including a parse error.
                    setLoading(false)
                }
            }
            bindResult.onFailure { e ->
                setLoading(false)
                Log.e("OtpVerify", "device_bind failed", e)
                Toast.makeText(this, "خطا در ارتباط با سرور (bind)", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun onDeviceAuthorizedThenEnter(phone: String, nameFromServer: String) {
        // Not cancelable, so Continue is the only way on; the next screen opens only if
        // saveSession returns true, otherwise its error dialog is left showing.
        androidx.appcompat.app.AlertDialog.Builder(this)
            .setTitle("تأیید شد")
            .setMessage("✅ دستگاه مجاز تشخیص داده شد..")
            .setCancelable(false)
            .setPositiveButton("ادامه") { d, _ ->
                d.dismiss()
                if (saveSession(phone, nameFromServer)) {
                    startActivity(Intent(this, ProfileActivity::class.java))
                    finish()
                }
            }
            .show()
    }

    private fun saveSession(phone: String, name: String): Boolean {
        val token = verifiedSessionToken
        if (token.isNullOrBlank()) {
            Log.e("OtpVerify", "Refusing to enter without a verified secure session")
            showError("نشست امن ورود ذخیره نشده است. لطفاً دوباره وارد شوید.")
            return false
        }
        // commit() writes synchronously and reports whether it worked, which lets a failed write
        // stop the login.
        val committed = getSharedPreferences("user_session", Context.MODE_PRIVATE).edit()
            .putString("phone", phone)
            .putString("name", name)
            .putString("role", verifiedRole)
            .putString("session_token", token)
            .putLong("login_time", System.currentTimeMillis())
            .commit()
        if (!committed) {
            Log.e("OtpVerify", "SharedPreferences commit failed for secure session")
            showError("ذخیرهٔ نشست امن روی دستگاه ناموفق بود. لطفاً دوباره تلاش کنید.")
            return false
        }
        // Cleared once committed, so the stored copy is the only one left and a failed read-back
        // below needs a new verification.
        verifiedSessionToken = null
        // اطمینان از خوانده‌شدن نشست ذخیره‌شده
        val verified = runCatching {
            // The read-back goes through SessionManager; any exception there counts as not
            // verified.
            SessionManager.currentPhone == phone && !SessionManager.currentToken.isNullOrBlank()
        }.getOrDefault(false)
        if (!verified) {
            Log.e("OtpVerify", "Secure session commit could not be read back")
            showError("نشست امن ذخیره شد اما خواندن دوبارهٔ آن ممکن نبود. برنامه را دوباره اجرا کنید.")
            return false
        }
        Log.i("OtpVerify", "Secure session stored successfully; tokenPresent=true")
        return true
    }

    private fun showError(message: String) {
        AlertDialog.Builder(this)
            .setTitle("خطا")
            .setMessage(message)
            .setPositiveButton("باشه", null)
            .show()
    }

    /* ---------- ارسال مجدد OTP ---------- */
    private fun resendOtp(phone: String) {
        val url = "$BASE_URL/send_otp.php"
        setLoading(true)
        KetabestanFormClient.post(url, mapOf("phone" to phone)) { result ->
            result.onSuccess { resp ->
                Log.d("OtpVerify", "resend resp: $resp")
                // Loading is cleared before the reply is parsed, so a failed parse still
                // re-enables the buttons.
                setLoading(false)
                // A reply that is not JSON counts as a failed send.
                val ok = runCatching { isSuccess(JSONObject(resp)) }.getOrDefault(false)
                if (ok) {
                    Toast.makeText(this, "کد ارسال شد", Toast.LENGTH_SHORT).show()
                    // Restarts the 60-second lock only after a confirmed send.
                    startResendTimer()
                    if (mode == "register" && email.isNotBlank()) {
                        // Fire-and-forget: the email resend's result and any error are ignored.
                        lifecycleScope.launch {
                            runCatching {
                                ApiProvider.deviceApi.account(mapOf("action" to "registration_email_send", "phone" to phone, "email" to email))
                            }
                        }
                    }
                } else {
                    // Falls back to a generic message when the reply is not JSON or has no
                    // message.
                    val msg = runCatching { JSONObject(resp).optString("message") }.getOrNull()
                    Toast.makeText(this, msg?.takeIf { it.isNotBlank() } ?: "ارسال ناموفق", Toast.LENGTH_SHORT).show()
                }
            }
            result.onFailure { e ->
                setLoading(false)
                Log.e("OtpVerify", "resend failed", e)
                Toast.makeText(this, "خطا در ارسال", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /* ---------- تایمر/لودینگ ---------- */
    private fun startResendTimer() {
        // The button stays disabled until onFinish re-enables it.
        binding.btnResend.isEnabled = false
        // Cancelling first keeps two timers from updating the label at once.
        resendTimer?.cancel()
        resendTimer = object : CountDownTimer(60000, 1000) {
            override fun onTick(ms: Long) {
                // Integer division, e.g. 45500 ms remaining shows 45.
                binding.tvTimer.text = "ارسال مجدد تا ${ms / 1000} ثانیه"
            }
            override fun onFinish() {
                binding.btnResend.isEnabled = true
                binding.tvTimer.text = "می‌توانید دوباره درخواست کنید"
            }
        }.start()
    }

    private fun setLoading(busy: Boolean) {
        isBusy = busy
        binding.progressBar.visibility = if (busy) View.VISIBLE else View.GONE
        // Only the verify button is disabled; the resend click checks isBusy itself.
        binding.btnVerify.isEnabled = !busy
    }

    override fun onDestroy() {
        // Stops further ticks from touching the binding after the activity is gone.
        resendTimer?.cancel()
        super.onDestroy()
    }
}
