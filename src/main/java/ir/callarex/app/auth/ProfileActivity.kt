/*
 * Shows and manages the signed-in account. It first renders the cached name and phone from the
 * user_session preferences, then on each resume asks the server for the current profile and falls
 * back to an older profile call if that fails. The screen counts as signed in only when both a
 * phone and a session token are stored, and that decides which buttons show and what the login
 * button does. Name, recovery email and phone changes each go dialog, then request, and the email
 * and phone flows add a six-digit code dialog before the confirming request. setBusy disables the
 * account buttons while such a request is running.
 */
package ir.callarex.app.auth

import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.util.Log
import android.util.Patterns
import android.view.View
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import ir.callarex.app.MainActivity
import ir.callarex.app.databinding.ActivityProfileBinding
import ir.callarex.app.network.KetabestanFormClient
import ir.callarex.app.profile.DeviceUtils
import ir.callarex.app.remote.ApiProvider
import ir.callarex.app.remote.apiErrorMessage
import ir.callarex.app.security.DeviceKeyManager
import ir.callarex.app.utils.applySafeContentInsets
import ir.callarex.app.utils.SessionManager
import kotlinx.coroutines.launch
import org.json.JSONObject

class ProfileActivity : AppCompatActivity() {
    private lateinit var binding: ActivityProfileBinding
    /**
     * Single source of identity for this screen; every phone and token read goes through it, and
     * logout clears it completely.
     */
    private val prefs by lazy { getSharedPreferences("user_session", MODE_PRIVATE) }
    private var busy = false
    /**
     * Holds the last email the server reported, set even when email_verified is not true, and
     * prefills the email dialog.
     */
    private var verifiedEmail = ""
    private val baseUrl = "https://app.example/api"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityProfileBinding.inflate(layoutInflater)
        setContentView(binding.root)
        applySafeContentInsets(binding.root)
        // Cached text goes up first so the screen is filled before any network reply;
        // configureSignedInState must come after, because it overwrites txtEmail when signed out.
        renderCachedIdentity()
        bindStaticActions()
        configureSignedInState()
    }

    override fun onResume() {
        super.onResume()
        // Uses the same signed-in test as configureSignedInState, and runs on every resume,
        // including the first one right after onCreate.
        if (!currentPhone().isNullOrBlank() && !currentToken().isNullOrBlank()) refreshAccount()
    }

    private fun renderCachedIdentity() {
        // The fallback is one of the placeholders usableName rejects, so a stored placeholder name
        // shows this same text.
        binding.txtName.text = usableName(prefs.getString("name", null)) ?: "کاربر مهمان"
        binding.txtPhone.text = currentPhone() ?: "شماره ثبت نشده"
        // Interim text: refreshAccount replaces it, or configureSignedInState does when signed
        // out; the legacy fallback never touches it, so it stays if only that path succeeds.
        binding.txtEmail.text = "در حال بررسی ایمیل بازیابی…"
    }

    private fun configureSignedInState() {
        val signedIn = !currentPhone().isNullOrBlank() && !currentToken().isNullOrBlank()
        binding.btnEditName.isVisible = signedIn
        binding.btnManageEmail.isVisible = signedIn
        binding.btnChangePhone.isVisible = signedIn
        binding.btnEmergencyDevice.isVisible = signedIn
        // Register shows only when signed out, while btnLogin serves as both login and logout.
        binding.btnRegister.isVisible = !signedIn

        if (signedIn) {
            binding.btnLogin.text = "خروج"
            binding.btnLogin.setOnClickListener { logout() }
            binding.btnEditName.setOnClickListener { showEditNameDialog() }
            binding.btnManageEmail.setOnClickListener { showEmailDialog() }
            binding.btnChangePhone.setOnClickListener { showChangePhoneDialog() }
            binding.btnEmergencyDevice.setOnClickListener {
                // currentPhone() is read at click time, not when the listener is bound.
                startActivity(Intent(this, EmergencyDeviceChangeActivity::class.java).putExtra("phone", currentPhone()))
            }
        } else {
            binding.txtEmail.text = "برای مدیریت حساب وارد شوید"
            binding.btnLogin.text = "ورود"
            binding.btnLogin.setOnClickListener {
                startActivity(Intent(this, LoginActivity::class.java))
                // finish removes this screen, so back from login does not return to a stale
                // signed-out profile.
                finish()
            }
        }
    }

    private fun bindStaticActions() {
        binding.btnBackToLibrary.setOnClickListener {
            startActivity(Intent(this, MainActivity::class.java)); finish()
        }
        binding.btnRegister.setOnClickListener { startActivity(Intent(this, RegisterActivity::class.java)); finish() }
    }

    private fun refreshAccount() {
        val phone = currentPhone() ?: return
        val token = currentToken() ?: return
        lifecycleScope.launch {
            // The account endpoint with action "profile" is the primary source; the same endpoint
            // takes every other account action through accountFields.
            runCatching { ApiProvider.deviceApi.account(accountFields("profile", phone, token)) }
                .onSuccess { res ->
                    if (!res.success) {
                        // Both a declined reply and a thrown error fall back to the legacy call,
                        // which can update only the name.
                        refreshIdentityLegacy(phone, token)
                        return@onSuccess
                    }
                    usableName(res.name)?.let {
                        prefs.edit().putString("name", it).apply()
                        binding.txtName.text = it
                    }
                    // The role is stored only when non-blank, so an empty value never erases a
                    // role saved earlier.
                    res.profile_type?.takeIf { it.isNotBlank() }?.let { prefs.edit().putString("role", it).apply() }
                    verifiedEmail = res.email.orEmpty().trim()
                    // Only email_verified == true gets the check mark. For example, a non-blank
                    // email with email_verified null lands in the unverified branch.
                    binding.txtEmail.text = when {
                        verifiedEmail.isBlank() -> "ایمیل بازیابی ثبت نشده"
                        res.email_verified == true -> "ایمیل بازیابی: $verifiedEmail ✓"
                        else -> "ایمیل بازیابی تأیید نشده: $verifiedEmail"
                    }
                }.onFailure { refreshIdentityLegacy(phone, token) }
        }
    }

    private fun refreshIdentityLegacy(phone: String, token: String) {
        lifecycleScope.launch {
            runCatching { ApiProvider.deviceApi.profile(phone, DeviceUtils.deviceId(this@ProfileActivity), token) }
                .onSuccess { res ->
                    if (!res.success) return@onSuccess
                    // Takes the first usable candidate in order. If display_name is blank and name
                    // is a placeholder, user.display_name is tried next.
                    val name = usableName(res.display_name) ?: usableName(res.name) ?: usableName(res.user?.display_name) ?: usableName(res.user?.name)
                    if (name != null) {
                        prefs.edit().putString("name", name).apply(); binding.txtName.text = name
                    }
                }
        }
    }

    private fun showEditNameDialog() {
        val input = EditText(this).apply {
            setText(usableName(prefs.getString("name", null)) ?: "")
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PERSON_NAME
            // Puts the cursor after the prefilled name.
            setSelection(text.length)
        }
        MaterialAlertDialogBuilder(this)
            .setTitle("ویرایش نام")
            .setView(input)
            .setNegativeButton("انصراف", null)
            .setPositiveButton("ذخیره") { _, _ ->
                val name = input.text?.toString()?.trim().orEmpty()
                // Names shorter than two characters after trimming are rejected with a toast, but
                // the dialog still closes, so the user must open it again.
                if (name.length < 2) return@setPositiveButton toast("نام معتبر وارد کنید.")
                updateName(name)
            }
            .show()
    }

    private fun updateName(name: String) {
        val phone = currentPhone() ?: return
        val token = currentToken() ?: return
        setBusy(true)
        lifecycleScope.launch {
            // Adding the pair returns a new map with the name field added to the base account
            // fields.
            runCatching { ApiProvider.deviceApi.account(accountFields("update_name", phone, token) + ("name" to name)) }
                .onSuccess {
                    setBusy(false)
                    if (!it.success) return@onSuccess toast(it.message ?: "ویرایش نام ناموفق بود.")
                    // Prefers the name echoed by the server and uses the typed name only when the
                    // reply has none.
                    prefs.edit().putString("name", it.name ?: name).apply()
                    binding.txtName.text = it.name ?: name
                    toast(it.message ?: "نام به‌روزرسانی شد.")
                }
                .onFailure { setBusy(false); toast(it.apiErrorMessage("ارتباط با سرور ممکن نشد.")) }
        }
    }

    private fun showEmailDialog() {
        val input = EditText(this).apply {
            setText(verifiedEmail)
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
            layoutDirection = View.LAYOUT_DIRECTION_LTR
            setSelection(text.length)
        }
        MaterialAlertDialogBuilder(this)
            .setTitle("ایمیل بازیابی")
            .setMessage("کد تأیید به ایمیل جدید ارسال می‌شود. تغییر اضطراری گوشی فقط با ایمیل تأییدشده فعال است.")
            .setView(input)
            .setNegativeButton("انصراف", null)
            .setPositiveButton("ارسال کد") { _, _ ->
                val email = input.text?.toString()?.trim()?.lowercase().orEmpty()
                // The email is trimmed and lowercased before the pattern check, and the same
                // normalized value is sent and later confirmed.
                if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) return@setPositiveButton toast("ایمیل معتبر وارد کنید.")
                requestEmailChange(email)
            }
            .show()
    }

    private fun requestEmailChange(email: String) {
        val phone = currentPhone() ?: return
        val token = currentToken() ?: return
        setBusy(true)
        lifecycleScope.launch {
            runCatching { ApiProvider.deviceApi.account(accountFields("email_change_request", phone, token) + ("email" to email)) }
                .onSuccess {
                    setBusy(false)
                    // The code dialog opens only on success and carries the email forward, so the
                    // confirm request names the same address.
                    if (it.success) showEmailCodeDialog(email) else toast(it.message ?: "ارسال کد ایمیل ناموفق بود.")
                }
                .onFailure { setBusy(false); toast(it.apiErrorMessage("ارتباط با سرویس ایمیل ممکن نشد.")) }
        }
    }

    private fun showEmailCodeDialog(email: String) {
        val input = EditText(this).apply {
            hint = "کد ۶ رقمی ایمیل"
            inputType = InputType.TYPE_CLASS_NUMBER
            layoutDirection = View.LAYOUT_DIRECTION_LTR
        }
        MaterialAlertDialogBuilder(this)
            .setTitle("تأیید ایمیل")
            .setMessage("کد ارسال‌شده به $email را وارد کنید.")
            .setView(input)
            .setNegativeButton("انصراف", null)
            .setPositiveButton("تأیید") { _, _ ->
                val code = input.text?.toString()?.trim().orEmpty()
                // Only the length is checked here; the number input type limits the keyboard.
                if (code.length != 6) return@setPositiveButton toast("کد باید ۶ رقم باشد.")
                confirmEmailChange(email, code)
            }
            .show()
    }

    private fun confirmEmailChange(email: String, code: String) {
        val phone = currentPhone() ?: return
        val token = currentToken() ?: return
        setBusy(true)
        lifecycleScope.launch {
            runCatching {
                ApiProvider.deviceApi.account(accountFields("email_change_confirm", phone, token) + ("email" to email) + ("email_code" to code))
            }.onSuccess {
                setBusy(false)
                if (!it.success) return@onSuccess toast(it.message ?: "تأیید ایمیل ناموفق بود.")
                // After confirmation the line always shows the check mark, using the server's
                // email when it returns one.
                verifiedEmail = it.email ?: email
                binding.txtEmail.text = "ایمیل بازیابی: $verifiedEmail ✓"
                toast(it.message ?: "ایمیل تأیید شد.")
            }.onFailure { setBusy(false); toast(it.apiErrorMessage("ارتباط با سرور ممکن نشد.")) }
        }
    }

    private fun showChangePhoneDialog() {
        val input = EditText(this).apply { hint = "09xxxxxxxxx"; inputType = InputType.TYPE_CLASS_PHONE; layoutDirection = View.LAYOUT_DIRECTION_LTR }
        MaterialAlertDialogBuilder(this)
            .setTitle("تغییر شماره تلفن")
            .setMessage("کد تأیید به شماره جدید ارسال می‌شود. شماره فعلی تا تأیید نهایی تغییر نمی‌کند.")
            .setView(input)
            .setNegativeButton("انصراف", null)
            .setPositiveButton("ارسال کد") { _, _ ->
                val newPhone = input.text?.toString()?.trim().orEmpty()
                // Needs exactly 11 digits starting with 09 and a number different from the stored
                // one. For example, "09123456789" passes unless it is already the current phone.
                if (!Regex("^09\\d{9}$").matches(newPhone) || newPhone == currentPhone()) return@setPositiveButton toast("شماره جدید معتبر و متفاوت وارد کنید.")
                sendPhoneChangeOtp(newPhone)
            }
            .show()
    }

    private fun sendPhoneChangeOtp(newPhone: String) {
        setBusy(true)
        // This request goes through the form client rather than deviceApi, and it sends only the
        // new phone, with no token or device fields.
        KetabestanFormClient.post("$baseUrl/send_otp.php", mapOf("phone" to newPhone)) { result ->
            result.onSuccess { raw ->
                setBusy(false)
                val success = runCatching {
                    // Either success true or status "ok" (any letter case) counts as sent; a body
                    // that is not JSON makes getOrDefault return false.
                    JSONObject(raw).let { it.optBoolean("success", false) || it.optString("status").equals("ok", true) }
                }.getOrDefault(false)
                if (success) showPhoneCodeDialog(newPhone) else toast("ارسال کد به شماره جدید ناموفق بود.")
            }.onFailure {
                setBusy(false); Log.e("ProfileActivity", "send_otp failed", it); toast("ارسال کد به شماره جدید ممکن نشد.")
            }
        }
    }

    private fun showPhoneCodeDialog(newPhone: String) {
        val input = EditText(this).apply { hint = "کد ۶ رقمی پیامک"; inputType = InputType.TYPE_CLASS_NUMBER; layoutDirection = View.LAYOUT_DIRECTION_LTR }
        MaterialAlertDialogBuilder(this)
            .setTitle("تأیید شماره جدید")
            .setMessage("کد ارسال‌شده به $newPhone را وارد کنید.")
            .setView(input)
            .setNegativeButton("انصراف", null)
            .setPositiveButton("تغییر شماره") { _, _ ->
                val code = input.text?.toString()?.trim().orEmpty()
                if (code.length != 6) return@setPositiveButton toast("کد باید ۶ رقم باشد.")
                changePhone(newPhone, code)
            }
            .show()
    }

    private fun changePhone(newPhone: String, smsCode: String) {
        val phone = currentPhone() ?: return
        val token = currentToken() ?: return
        setBusy(true)
        lifecycleScope.launch {
            runCatching {
                ApiProvider.deviceApi.account(accountFields("change_phone", phone, token) + mapOf("new_phone" to newPhone, "sms_code" to smsCode, "device_name" to DeviceUtils.deviceName(), "os_version" to DeviceUtils.osVersion(), "app_version" to DeviceUtils.appVersion(this@ProfileActivity)))
            }.onSuccess { response ->
                setBusy(false)
                val newToken = response.session_token.orEmpty().trim()
                // A token shorter than 32 characters is treated as failure even when success is
                // true, so the old phone and token stay stored.
                if (!response.success || newToken.length < 32) return@onSuccess toast(response.message ?: "تغییر شماره ناموفق بود.")
                // A failed migration does not stop the switch, because the server has already
                // changed the number; the user only gets a warning.
                val migrated = runCatching { DeviceKeyManager(this@ProfileActivity).migrateOwnerPhone(phone, newPhone) }
                if (migrated.isFailure) {
                    toast("شماره روی سرور تغییر کرد، اما مجوزهای آفلاین این گوشی نیاز به دانلود مجدد دارند.")
                }
                // commit writes synchronously, so the new phone, token and a reset login_time are
                // stored before the UI and SessionManager are updated.
                prefs.edit().putString("phone", newPhone).putString("session_token", newToken).putLong("login_time", System.currentTimeMillis()).commit()
                // Keeps SessionManager in step with the preferences so other code sees the new
                // identity.
                SessionManager.currentPhone = newPhone; SessionManager.currentToken = newToken
                binding.txtPhone.text = newPhone
                toast(response.message ?: "شماره تلفن تغییر کرد.")
                // Reloads the profile under the new phone and token, which also refreshes the
                // email and role.
                refreshAccount()
            }.onFailure { setBusy(false); toast(it.apiErrorMessage("ارتباط با سرویس تغییر شماره ممکن نشد.")) }
        }
    }

    private fun logout() {
        val phone = currentPhone()
        val token = currentToken().orEmpty()
        // With no stored phone there is nothing to unbind, so only the local session is cleared.
        if (phone.isNullOrBlank()) {
            clearLocalSessionAndOpenLogin()
            return
        }

        val deviceId = DeviceUtils.deviceId(this)
        lifecycleScope.launch {
            runCatching { ApiProvider.deviceApi.unbind(phone, deviceId, token) }
                .onSuccess { toast(it.message ?: if (it.success) "خروج موفق" else "خروج محلی انجام شد") }
                .onFailure { toast("ارتباط با سرور برقرار نشد؛ نشست محلی پاک شد.") }
            // Runs after the unbind attempt whatever its outcome, because runCatching catches any
            // error.
            clearLocalSessionAndOpenLogin()
        }
    }

    private fun clearLocalSessionAndOpenLogin() {
        // clear removes every key in user_session, including name, role and login_time, not just
        // phone and token.
        prefs.edit().clear().apply()
        SessionManager.logout()
        startActivity(Intent(this, LoginActivity::class.java))
        finish()
    }

    /**
     * Base fields for every account action. Callers add extra fields with +, which returns a new
     * map and leaves these four in place.
     */
    private fun accountFields(action: String, phone: String, token: String): Map<String, String> =
        mapOf("action" to action, "phone" to phone, "device_id" to DeviceUtils.deviceId(this), "session_token" to token)

    /**
     * Trimming plus takeIf turns a blank stored value into null, so the signed-in test treats
     * whitespace as absent.
     */
    private fun currentPhone(): String? = prefs.getString("phone", null)?.trim()?.takeIf { it.isNotBlank() }
    private fun currentToken(): String? = prefs.getString("session_token", null)?.trim()?.takeIf { it.isNotBlank() }
    /**
     * Returns the trimmed name, or null when it is blank or one of the three placeholders. For
     * example, " Ali " gives "Ali" and "کاربر" gives null.
     */
    fun usableName(value: String?): String? {
        val clean = value?.trim().orEmpty()
        return clean.takeIf { it.isNotBlank() && it !in setOf("کاربر", "کاربر مهمان", "کاربر ناشناس") }
    }

    /**
     * btnLogin and btnRegister are not disabled, so logout stays available during a request.
     */
    private fun setBusy(value: Boolean) {
        busy = value
        binding.btnEditName.isEnabled = !value
        binding.btnManageEmail.isEnabled = !value
        binding.btnChangePhone.isEnabled = !value
        binding.btnEmergencyDevice.isEnabled = !value
    }
    /**
     * Every message uses the long duration.
     */
    private fun toast(message: String) = Toast.makeText(this, message, Toast.LENGTH_LONG).show()
}
