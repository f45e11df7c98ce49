/*
 * Chooses the next screen once the splash headline has finished typing. onCreate inflates the
 * layout, initializes SessionManager and starts the animation, whose callback calls routeNext.
 * routeNext opens ProfileActivity when no phone or token is stored. Otherwise it asks the device
 * API whether this device may use the session, binds the device when the status is "empty", and
 * opens MainActivity or ProfileActivity depending on the answer. A 401 or 403 leads to
 * ProfileActivity, while other HTTP errors and other exceptions still open MainActivity.
 */
package ir.callarex.app.ui

import android.content.Intent
import android.os.Bundle
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope

import ir.callarex.app.MainActivity
import ir.callarex.app.R
import ir.callarex.app.auth.ProfileActivity
import ir.callarex.app.databinding.ActivitySplashBinding
import ir.callarex.app.profile.DeviceManagerActivity
import ir.callarex.app.remote.ApiProvider
import ir.callarex.app.utils.SessionManager

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

import retrofit2.HttpException

/**
 * SplashActivity:
 * - برند را با تایپ‌انیمیشنِ خوانا نمایش می‌دهد.
 * - مسیر حرکت کاربر:
 *   1) اگر شماره یا توکن نشست نبود → ProfileActivity
 *   2) اگر دستگاه کنونی مجاز بود → MainActivity
 *   3) اگر هیچ دستگاهی ثبت نشده بود (empty) → BIND؛ در صورت موفقیت MainActivity، وگرنه ProfileActivity
 *   4) اگر دستگاه دیگری ثبت شده (conflict/device_taken) → ProfileActivity برای بازیابی
 *   5) سایر پاسخ‌ها → ProfileActivity
 *   6) خطای 401/403 → ProfileActivity
 *   7) آفلاین/خطای شبکه یا سرور → MainActivity؛ اطلاعات ورود حفظ می‌شود.
 */
class SplashActivity : AppCompatActivity() {

    private lateinit var binding: ActivitySplashBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivitySplashBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // This runs before the animation starts, so it has already run by the time routeNext reads
        // currentToken.
        SessionManager.init(this)

        val headline = getString(R.string.app_name) + "…"
        // For a headline of n characters at 80 ms each, routeNext runs about (n + 1) × 80 ms
        // later.
        binding.typeText.typeText(headline, 80L) {
            routeNext()
        }
    }

    private fun routeNext() {
        // Blank values count as missing.
        val phone = getSharedPreferences("user_session", MODE_PRIVATE).getString("phone", null)?.takeIf { it.isNotBlank() }
        val sessionToken = SessionManager.currentToken?.takeIf { it.isNotBlank() }
        // Without both values, no network call is made.
        if (phone.isNullOrBlank() || sessionToken.isNullOrBlank()) {
            startActivity(Intent(this, ProfileActivity::class.java))
            finish()
            return
        }

        // lifecycleScope cancels this check if the activity is destroyed first.
        lifecycleScope.launch {
            try {
                val check = ApiProvider.deviceApi.check(
                    phone = phone,
                    deviceId = DeviceManagerActivity.deviceId(this@SplashActivity),
                    sessionToken = sessionToken
                )
                // allowed is tested first, so a successful allowed response opens MainActivity
                // whatever its status. Any response with success false reaches the final else.
                if (check.success && check.allowed) {
                    startActivity(Intent(this@SplashActivity, MainActivity::class.java))
                } else if (check.success && check.status == "empty") {
                    // Binding reuses the same phone, token and device id as the check.
                    val bind = ApiProvider.deviceApi.bind(
                        phone = phone,
                        deviceId = DeviceManagerActivity.deviceId(this@SplashActivity),
                        deviceName = DeviceManagerActivity.deviceName(),
                        osVersion = DeviceManagerActivity.osVersion(),
                        appVersion = DeviceManagerActivity.appVersion(this@SplashActivity),
                        sessionToken = sessionToken
                    )
                    if (bind.success) {
                        startActivity(Intent(this@SplashActivity, MainActivity::class.java))
                    } else {
                        // A server message, when present, replaces the built-in text.
                        Toast.makeText(this@SplashActivity, bind.message ?: "ثبت دستگاه انجام نشد؛ دوباره تلاش کنید.", Toast.LENGTH_LONG).show()
                        startActivity(Intent(this@SplashActivity, ProfileActivity::class.java))
                    }
                } else if (check.success && (check.status == "conflict" || check.status == "device_taken")) {
                    Toast.makeText(
                        this@SplashActivity,
                        check.message ?: "دستگاه ثبت‌شده با این گوشی متفاوت است؛ بازیابی امن لازم است.",
                        Toast.LENGTH_LONG
                    ).show()
                    startActivity(Intent(this@SplashActivity, ProfileActivity::class.java))
                } else {
                    Toast.makeText(
                        this@SplashActivity,
                        check.message ?: "بررسی نشست کامل نشد؛ اطلاعات ورود حذف نشده است.",
                        Toast.LENGTH_LONG
                    ).show()
                    startActivity(Intent(this@SplashActivity, ProfileActivity::class.java))
                }
            } catch (e: HttpException) {
                // Only 401 and 403 go to ProfileActivity; any other status, such as 500, opens
                // MainActivity.
                if (e.code() == 401 || e.code() == 403) {
                    Toast.makeText(
                        this@SplashActivity,
                        "نشست تأیید نشد؛ از بخش حساب، ورود مجدد یا بازیابی دستگاه را انجام دهید.",
                        Toast.LENGTH_LONG
                    ).show()
                    startActivity(Intent(this@SplashActivity, ProfileActivity::class.java))
                } else {
                    Toast.makeText(
                        this@SplashActivity,
                        "بررسی آنلاین موقتاً ممکن نشد؛ اطلاعات ورود حفظ شد.",
                        Toast.LENGTH_SHORT
                    ).show()
                    startActivity(Intent(this@SplashActivity, MainActivity::class.java))
                }
            } catch (e: CancellationException) {
                // This is rethrown so that cancellation is not caught by the generic branch below,
                // which would start MainActivity. In that case finish is skipped.
                throw e
            } catch (e: Exception) {
                // Any other failure, such as a network error, leaves the stored phone and token
                // untouched and opens MainActivity.
                Toast.makeText(
                    this@SplashActivity,
                    "ارتباط برای بررسی گوشی برقرار نشد؛ اطلاعات ورود حفظ شد.",
                    Toast.LENGTH_SHORT
                ).show()
                startActivity(Intent(this@SplashActivity, MainActivity::class.java))
            }
            // Each completed path starts one activity and then closes the splash.
            finish()
        }
    }
}
