/*
 * Runs an emergency device change in two phases that share one busy state. requestCodes validates
 * the phone and email and calls the account API with recovery_request. Only when that succeeds
 * does it post the phone to the SMS OTP endpoint, and it shows the code entry box if that post
 * succeeds too. confirmRecovery sends both codes with this device's identity as recovery_confirm.
 * If the call succeeds with a long enough token, it saves the session, updates SessionManager and
 * opens ProfileActivity on a cleared task.
 */
package ir.callarex.app.auth

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.util.Patterns
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import ir.callarex.app.R
import ir.callarex.app.databinding.ActivityEmergencyDeviceChangeBinding
import ir.callarex.app.network.KetabestanFormClient
import ir.callarex.app.profile.DeviceManagerActivity
import ir.callarex.app.remote.ApiProvider
import ir.callarex.app.remote.apiErrorMessage
import ir.callarex.app.utils.SessionManager
import kotlinx.coroutines.launch
import org.json.JSONObject

class EmergencyDeviceChangeActivity : AppCompatActivity() {
    companion object { const val EXTRA_PHONE = "phone" }

    private lateinit var b: ActivityEmergencyDeviceChangeBinding
    /**
     * True while a request is in flight. Both click handlers check it first, so extra taps are
     * ignored rather than queued.
     */
    private var processing = false
    private val baseUrl = "https://bookstore.example/api"

    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme(R.style.AppTheme_NoActionBar)
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()
        b = ActivityEmergencyDeviceChangeBinding.inflate(layoutInflater)
        setContentView(b.root)
        // Prefills the phone field only when the launching intent carries a non-blank value under
        // EXTRA_PHONE.
        intent.getStringExtra(EXTRA_PHONE)?.takeIf { it.isNotBlank() }?.let { b.emergencyPhone.setText(it) }
        b.emergencyRequestCodes.setOnClickListener { requestCodes() }
        b.emergencyConfirm.setOnClickListener { confirmRecovery() }
        b.emergencyBack.setOnClickListener { finish() }
    }

    private fun requestCodes() {
        if (processing) return
        val phone = b.emergencyPhone.text?.toString().orEmpty().trim()
        val email = b.emergencyEmail.text?.toString().orEmpty().trim()
        // Accepts exactly eleven digits starting with 09, e.g. 09123456789. Both 0912345678 (ten
        // digits) and +989123456789 fail with a toast, and the busy state is never set.
        if (!phone.matches(Regex("^09\\d{9}$"))) { toast("شماره موبایل معتبر وارد کنید."); return }
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) { toast("ایمیل معتبر وارد کنید."); return }
        setBusy(true)

        lifecycleScope.launch {
            val emailResult = runCatching {
                ApiProvider.deviceApi.account(mapOf("action" to "recovery_request", "phone" to phone, "email" to email))
            }
            // A response with success false ends the flow here. A successful email request hands
            // off to sendSmsCode, which clears the busy state itself.
            emailResult.onSuccess { res ->
                if (!res.success) {
                    setBusy(false)
                    toast(res.message ?: "ارسال کد ایمیل ناموفق بود.")
                } else {
                    // Email code was sent; now request the SMS code (stays busy until that finishes)
                    sendSmsCode(phone)
                }
            }.onFailure { e ->
                setBusy(false)
                Log.e("EmergencyDeviceChange", "recovery_request failed", e)
                toast(e.apiErrorMessage("ارتباط با سرویس بازیابی ممکن نشد."))
            }
        }
    }

    private fun sendSmsCode(phone: String) {
        KetabestanFormClient.post("$baseUrl/send_otp.php", mapOf("phone" to phone)) { result ->
            result.onSuccess { body ->
                setBusy(false)
                // The body counts as success if it parses as JSON and has success true, or has
                // status equal to ok in any letter case, such as OK. A non-JSON body is treated as
                // failure instead of throwing.
                val ok = runCatching {
                    val j = JSONObject(body)
                    j.optBoolean("success", false) || j.optString("status").equals("ok", true)
                }.getOrDefault(false)
                if (ok) {
                    b.emergencyCodesBox.visibility = View.VISIBLE
                    toast("کد پیامک و کد ایمیل ارسال شدند.")
                } else {
                    toast("ارسال کد پیامکی ناموفق بود.")
                }
            }.onFailure { e ->
                setBusy(false)
                Log.e("EmergencyDeviceChange", "send_otp failed", e)
                toast("ارسال کد پیامکی ممکن نشد.")
            }
        }
    }

    private fun confirmRecovery() {
        if (processing) return
        val phone = b.emergencyPhone.text?.toString().orEmpty().trim()
        val email = b.emergencyEmail.text?.toString().orEmpty().trim()
        val smsCode = b.emergencySmsCode.text?.toString().orEmpty().trim()
        val emailCode = b.emergencyEmailCode.text?.toString().orEmpty().trim()
        // The email is not rechecked here. Only the phone format and the code lengths are
        // enforced, so a five- or seven-character code is rejected before any request.
        if (!phone.matches(Regex("^09\\d{9}$")) || smsCode.length != 6 || emailCode.length != 6) { toast("شماره و هر دو کد ۶ رقمی را کامل وارد کنید."); return }
        setBusy(true)

        lifecycleScope.launch {
            val result = runCatching {
                ApiProvider.deviceApi.account(mapOf(
                    "action" to "recovery_confirm",
                    "phone" to phone,
                    "email" to email,
                    "sms_code" to smsCode,
                    "email_code" to emailCode,
                    "device_id" to DeviceManagerActivity.deviceId(this@EmergencyDeviceChangeActivity),
                    "device_name" to DeviceManagerActivity.deviceName(),
                    "os_version" to DeviceManagerActivity.osVersion(),
                    "app_version" to DeviceManagerActivity.appVersion(this@EmergencyDeviceChangeActivity)
                ))
            }
            result.onSuccess { res ->
                setBusy(false)
                // A null token becomes empty and fails the length check below, so a success flag
                // without a token is still reported as failure.
                val token = res.session_token?.trim().orEmpty()
                // Only accept a plausibly long session token
                if (res.success && token.length >= 32) {
                    // commit writes synchronously and returns whether the write succeeded, so
                    // memory and navigation change only once the new session is stored.
                    getSharedPreferences("user_session", MODE_PRIVATE).edit()
                        .putString("phone", res.phone ?: phone)
                        .putString("name", res.name ?: "")
                        .putString("role", res.profile_type ?: "reader")
                        .putString("session_token", token)
                        .putLong("login_time", System.currentTimeMillis())
                        .commit().let { saved ->
                            if (!saved) {
                                toast("ذخیره نشست جدید روی گوشی ناموفق بود.")
                            } else {
                                // SessionManager is updated only after the preferences were saved,
                                // which keeps the in-memory session in step with the stored one.
                                SessionManager.currentPhone = res.phone ?: phone
                                SessionManager.currentToken = token
                                toast(res.message ?: "گوشی جدید فعال شد.")
                                // NEW_TASK with CLEAR_TOP, followed by finishAffinity, removes
                                // this screen and the earlier activities of its task, so back does
                                // not return to the recovery flow.
                                startActivity(Intent(this@EmergencyDeviceChangeActivity, ProfileActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK))
                                finishAffinity()
                            }
                        }
                } else {
                    toast(res.message ?: "تغییر اضطراری گوشی ناموفق بود.")
                }
            }.onFailure { e ->
                setBusy(false)
                Log.e("EmergencyDeviceChange", "recovery_confirm failed", e)
                toast(e.apiErrorMessage("ارتباط با سرویس تغییر اضطراری ممکن نشد."))
            }
        }
    }

    /**
     * Sets the flag and both buttons together, so the guard in the click handlers and the enabled
     * state of the buttons always agree.
     */
    private fun setBusy(value: Boolean) {
        processing = value
        b.emergencyProgress.visibility = if (value) View.VISIBLE else View.GONE
        b.emergencyRequestCodes.isEnabled = !value
        b.emergencyConfirm.isEnabled = !value
    }

    private fun toast(message: String) { Toast.makeText(this, message, Toast.LENGTH_LONG).show() }
}
