/*
 * Registers a new account in two server steps before handing off to code verification. A button
 * tap validates the form and sets the busy state. It then asks the account API to email a code,
 * and only if that succeeds does it post the phone number to the OTP endpoint. A positive OTP
 * reply opens OtpVerifyActivity with every form value and closes this screen. The busy flag and
 * setBusy tie these steps together so only one request chain runs at a time.
 */
package ir.callarex.app.auth

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import ir.callarex.app.R
import ir.callarex.app.databinding.ActivityRegisterBinding
import ir.callarex.app.network.KetabestanFormClient
import ir.callarex.app.remote.ApiProvider
import ir.callarex.app.remote.apiErrorMessage
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.util.Locale

class RegisterActivity : AppCompatActivity() {

    private lateinit var binding: ActivityRegisterBinding
    /**
     * Set by setBusy; a tap is ignored while true, so repeated taps cannot start parallel request
     * chains.
     */
    private var busy = false
    private val baseUrl = "https://books-app.example/api"

    override fun onCreate(savedInstanceState: Bundle?) {
        // Must come before super.onCreate for the theme to apply to this activity's views.
        setTheme(R.style.AppTheme_NoActionBar)
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()
        binding = ActivityRegisterBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.btnSendOtp.setOnClickListener {
            if (busy) return@setOnClickListener
            val phone = binding.editPhone.text.toString().trim()
            val name = binding.editName.text.toString().trim()
            // Lowercased with Locale.ROOT so the address sent to both steps does not depend on the
            // device locale.
            val email = binding.editEmail.text.toString().trim().lowercase(Locale.ROOT)
            val password = binding.editPassword.text.toString().trim()
            // Accepts exactly 11 digits starting with 09, e.g. 09123456789; 9123456789 or
            // +989123456789 is rejected.
            if (!phone.matches(Regex("^09\\d{9}$"))) {
                toast("شماره معتبر وارد کنید")
                return@setOnClickListener
            }
            if (name.length < 2) {
                toast("نام را وارد کنید")
                return@setOnClickListener
            }
            if (!android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                toast("ایمیل معتبر وارد کنید")
                return@setOnClickListener
            }
            // Length is checked after trimming, so surrounding spaces do not count toward the
            // minimum of 4.
            if (password.length < 4) {
                toast("رمز عبور حداقل ۴ کاراکتر")
                return@setOnClickListener
            }
            sendRegistrationCodes(phone, name, email, password)
        }

        binding.loginLinkButton.setOnClickListener {
            // Closes this screen and returns to the activity that opened it, rather than starting
            // a new login screen.
            finish()
        }
    }

    private fun sendRegistrationCodes(phone: String, name: String, email: String, password: String) {
        setBusy(true)
        lifecycleScope.launch {
            // runCatching turns a thrown network or parsing error into onFailure, which clears the
            // busy state so the button works again.
            runCatching {
                ApiProvider.deviceApi.account(
                    mapOf(
                        "action" to "registration_email_send",
                        "phone" to phone,
                        "email" to email
                    )
                )
            }.onSuccess { res ->
                if (!res.success) {
                    setBusy(false)
                    toast(res.message ?: "ارسال کد ایمیل ناموفق بود")
                    return@launch
                }
                // Busy stays on here; sendPhoneOtp's callback clears it.
                sendPhoneOtp(phone, name, email, password)
            }.onFailure { e ->
                setBusy(false)
                Log.e("RegisterActivity", "email code request failed", e)
                toast(e.apiErrorMessage("ارتباط با سرویس تأیید ایمیل ممکن نشد"))
            }
        }
    }

    private fun sendPhoneOtp(phone: String, name: String, email: String, password: String) {
        KetabestanFormClient.post(
            "$baseUrl/send_otp.php",
            mapOf("phone" to phone)
        ) { result ->
            result.onSuccess { raw ->
                setBusy(false)
                try {
                    val json = JSONObject(raw)
                    // opt returns null for a missing key, which falls to the status check. For
                    // example, success 0 with status "ok" counts as success.
                    val success = json.opt("success")
                    val status = json.optString("status", "")
                    // A non-boolean "success" falls back to status == "ok"
                    val ok = when (success) {
                        is Boolean -> success
                        is Int -> success == 1 || status.equals("ok", true)
                        is String -> success.equals("true", true) || success == "1" || status.equals("ok", true)
                        else -> status.equals("ok", true)
                    }
                    if (!ok) {
                        toast(json.optString("message", "ارسال پیامک ناموفق بود"))
                        // Leaves the user on the form with inputs kept so they can retry.
                        return@onSuccess
                    }
                    toast("کد پیامک و کد ایمیل ارسال شدند")
                    val intent = Intent(this, OtpVerifyActivity::class.java)
                        .putExtra("phone", phone)
                        .putExtra("name", name)
                        .putExtra("email", email)
                        .putExtra("password", password)
                        .putExtra("mode", "register")
                    startActivity(intent)
                    // Removes this screen from the back stack, so Back from verification does not
                    // return to the filled-in form.
                    finish()
                } catch (e: Exception) {
                    Log.e("RegisterActivity", "invalid otp response", e)
                    toast("پاسخ نامعتبر از سرور")
                }
            }
            result.onFailure { e ->
                setBusy(false)
                Log.e("RegisterActivity", "send_otp failed", e)
                toast("خطا در ارسال پیامک")
            }
        }
    }

    /**
     * Only place that changes the busy state; it keeps the flag, the button and the spinner in
     * step.
     */
    private fun setBusy(value: Boolean) {
        busy = value
        binding.btnSendOtp.isEnabled = !value
        binding.progressBar.visibility = if (value) View.VISIBLE else View.GONE
    }

    private fun toast(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show()
    }
}
