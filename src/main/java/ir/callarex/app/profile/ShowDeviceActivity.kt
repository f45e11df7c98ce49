/*
 * Shows the signed-in user's phone and this device's details, but only after the server confirms
 * that the device is allowed. It reads the phone from session preferences and takes the local id
 * from DeviceUtils. It then queries the device API inside a lifecycle coroutine. Approval fills
 * the text views, while refusal or any exception shows a toast and closes the screen.
 */
package ir.callarex.app.profile

import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import ir.callarex.app.databinding.ActivityShowDeviceBinding
import ir.callarex.app.remote.ApiProvider
import ir.callarex.app.utils.SessionManager
import ir.callarex.app.utils.applySafeContentInsets
import kotlinx.coroutines.launch

class ShowDeviceActivity : AppCompatActivity() {

    lateinit var binding: ActivityShowDeviceBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityShowDeviceBinding.inflate(layoutInflater)
        setContentView(binding.root)
        applySafeContentInsets(binding.root, true)

        val prefs = getSharedPreferences("user_session", MODE_PRIVATE)
        val phone = prefs.getString("phone", null)
        val deviceId = DeviceUtils.deviceId(this)

        // Without a stored phone there is nothing to check, so the screen closes before any
        // network call.
        if (phone == null) {
            Toast.makeText(this, "ابتدا وارد حساب شوید", Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        // lifecycleScope cancels the request if the activity is destroyed first.
        lifecycleScope.launch {
            try {
                // A missing session token is sent as an empty string rather than skipping the
                // request.
                val res = ApiProvider.deviceApi.check(phone, deviceId, SessionManager.currentToken ?: "")
                // Both flags must be true; a successful response with allowed false is treated
                // like a refusal.
                if (res.success && res.allowed) {
                    binding.txtPhone.text = "📱 شماره کاربر: $phone"
                    // Prefers the id the server reports as bound, falling back to the local id
                    // when it is null.
                    binding.txtDeviceId.text = "🆔 شناسه دستگاه: ${res.bound_device_id ?: deviceId}"
                    binding.txtDeviceName.text = "🔧 نام دستگاه: ${DeviceUtils.deviceName()}"
                    binding.txtOsVersion.text = "💻 نسخه سیستم\u200cعامل: ${DeviceUtils.osVersion()}"
                    binding.txtAppVersion.text = "📦 نسخه اپ: ${DeviceUtils.appVersion(this@ShowDeviceActivity)}"
                } else {
                    Toast.makeText(this@ShowDeviceActivity, "این دستگاه مجاز نیست", Toast.LENGTH_LONG).show()
                    finish()
                }
            } catch (_: Exception) {
                Toast.makeText(this@ShowDeviceActivity, "خطا در ارتباط با سرور", Toast.LENGTH_SHORT).show()
                finish()
            }
        }
    }
}
