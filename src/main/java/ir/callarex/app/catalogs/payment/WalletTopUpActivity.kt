/*
 * Builds a wallet top-up screen in code, checks the entered amount, asks a server to start a
 * payment, and opens PaymentWebViewActivity with the payment URL that comes back. page() creates
 * the views and stores the amount field, pay button and progress bar in lateinit fields that
 * startPayment and setBusy use later, so it must run in onCreate before any click. startPayment
 * sends the request on the IO dispatcher, then on the main thread either opens the gateway or
 * unlocks the form. The gateway callback closes the screen with RESULT_OK on success, or unlocks
 * the form otherwise.
 */
package ir.callarex.app.catalogs.payment

import android.content.Intent
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import ir.callarex.app.profile.DeviceUtils
import ir.callarex.app.utils.SessionManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

class WalletTopUpActivity : AppCompatActivity() {
    private lateinit var amount: EditText
    private lateinit var pay: TextView
    private lateinit var progress: ProgressBar

    /**
     * Registered as a property initializer so it exists before the activity starts, as the result
     * API requires. Any result code other than RESULT_OK, including backing out, only unlocks the
     * form for another try.
     */
    private val gateway = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == RESULT_OK) {
            Toast.makeText(this, "کیف پول با موفقیت شارژ شد.", Toast.LENGTH_LONG).show()
            setResult(RESULT_OK)
            finish()
        } else {
            setBusy(false)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()
        setContentView(page())
    }

    /**
     * The layout is built without XML; in LayoutParams, -1 is MATCH_PARENT and -2 is WRAP_CONTENT.
     */
    private fun page() = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        gravity = Gravity.RIGHT
        setPadding(dp(20), dp(54), dp(20), dp(20))
        setBackgroundColor(0xFF080E18.toInt())
        addView(label("شارژ کیف پول", 25f, 0xFFFFFFFF.toInt(), true))
        addView(label("مبلغ دلخواه را به تومان وارد کنید. پس از تأیید درگاه، موجودی خودکار افزایش می\u200cیابد.", 14f, 0xFFAAB4C5.toInt(), false).apply {
            layoutParams = LinearLayout.LayoutParams(-1, -2).apply { setMargins(0, dp(12), 0, dp(18)) }
        })
        amount = EditText(this@WalletTopUpActivity).apply {
            hint = "مثلاً ۱۰۰٬۰۰۰ تومان"
            setHintTextColor(0xFF78859A.toInt())
            setTextColor(0xFFFFFFFF.toInt())
            textSize = 18f
            inputType = InputType.TYPE_CLASS_NUMBER
            background = round(0xFF141F32.toInt(), 0xFFD7B76D.toInt()); setPadding(dp(15), 0, dp(15), 0)
        }
        addView(amount, LinearLayout.LayoutParams(-1, dp(58)))
        addView(LinearLayout(this@WalletTopUpActivity).apply {
            orientation = LinearLayout.HORIZONTAL
            // Each preset fills the field with the raw number, e.g. 250000 gives the label "250
            // هزار" (250000 / 1000) and the text "250000".
            listOf(50_000L, 100_000L, 250_000L).forEach { v ->
                addView(button("${v / 1000} هزار") { amount.setText(v.toString()) }, LinearLayout.LayoutParams(0, dp(46), 1f).apply { setMargins(dp(3), dp(10), dp(3), 0) })
            }
        })
        progress = ProgressBar(this@WalletTopUpActivity).apply { visibility = View.GONE }
        addView(progress, LinearLayout.LayoutParams(-1, dp(5)).apply { topMargin = dp(16) })
        pay = button("پرداخت و شارژ کیف پول") { startPayment() }
        addView(pay, LinearLayout.LayoutParams(-1, dp(54)).apply { topMargin = dp(12) })
        addView(button("انصراف") { finish() }, LinearLayout.LayoutParams(-1, dp(50)).apply { topMargin = dp(8) })
    }

    private fun startPayment() {
        // Commas are removed, so "100,000" parses to 100000. Empty, non-numeric or
        // Long-overflowing input gives null, becomes 0, and fails the range check below.
        val amountToman = amount.text.toString().replace(",", "").toLongOrNull() ?: 0L
        // Bounds are inclusive: 9999 is rejected and 10000 passes.
        if (amountToman !in 10_000..100_000_000) {
            Toast.makeText(this, "مبلغ باید بین ۱۰ هزار تا ۱۰۰ میلیون تومان باشد.", Toast.LENGTH_LONG).show()
            return
        }
        val prefs = getSharedPreferences("user_session", MODE_PRIVATE)
        // A blank phone means no session is stored, so the request is not sent.
        val phone = prefs.getString("phone", "").orEmpty()
        if (phone.isBlank()) {
            Toast.makeText(this, "ابتدا وارد حساب شوید.", Toast.LENGTH_LONG).show(); return
        }

        // Controls are locked before the coroutine starts, so a second tap cannot start a second
        // payment while the request runs.
        setBusy(true)
        lifecycleScope.launch {
            // runCatching turns any exception (timeout, bad JSON, or error() below) into a failed
            // Result, which is handled back on the main thread.
            val result = withContext(Dispatchers.IO) {
                runCatching {
                    // amount is sent in rials (toman * 10)
                    val body = "mobile=${URLEncoder.encode(phone, "UTF-8")}" +
                        "&book_id=wallet&amount=${amountToman * 10}&order_type=wallet&order_ref=0" +
                        "&session_token=${URLEncoder.encode(SessionManager.currentToken.orEmpty(), "UTF-8")}" +
                        "&device_id=${URLEncoder.encode(DeviceUtils.deviceId(this@WalletTopUpActivity), "UTF-8")}"
                    val connection = (URL("https://bookstore.example/api/initiate_payment.php").openConnection() as HttpURLConnection).apply {
                        requestMethod = "POST"; doOutput = true
                        connectTimeout = 12_000; readTimeout = 25_000
                        setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                    }
                    val text = try {
                        connection.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
                        // Non-2xx replies are read from errorStream, so a JSON error body can
                        // still supply its message.
                        val stream = if (connection.responseCode in 200..299) connection.inputStream else connection.errorStream
                        stream.bufferedReader(Charsets.UTF_8).use { it.readText() }
                    } finally {
                        // Runs in finally, so the connection is released whether the read succeeds
                        // or throws.
                        connection.disconnect()
                    }
                    // A reply whose status is not 1 becomes an exception with the server's
                    // message, or with the default text when the message is missing.
                    JSONObject(text).also { if (it.optInt("status") != 1) error(it.optString("message", "شروع پرداخت ناموفق بود")) }
                }
            }
            // On success the form stays locked while the gateway screen is open; its result
            // callback then finishes or unlocks. optString gives "" for a missing payment_url or
            // id_get.
            result.onSuccess { json ->
                gateway.launch(Intent(this@WalletTopUpActivity, PaymentWebViewActivity::class.java)
                    .putExtra("payment_url", json.optString("payment_url"))
                    .putExtra("phone", phone).putExtra("book_id", "wallet")
                    .putExtra("id_get", json.optString("id_get"))
                    .putExtra("order_type", "wallet"))
            }.onFailure { setBusy(false); Toast.makeText(this@WalletTopUpActivity, it.message, Toast.LENGTH_LONG).show() }
        }
    }

    /**
     * Switches all three controls together and relies on page() having set the lateinit fields.
     */
    private fun setBusy(v: Boolean) { progress.visibility = if (v) View.VISIBLE else View.GONE; pay.isEnabled = !v; amount.isEnabled = !v }
    private fun label(v: String, s: Float, c: Int, b: Boolean) = TextView(this).apply { text = v; textSize = s; setTextColor(c); gravity = Gravity.RIGHT; if (b) setTypeface(typeface, Typeface.BOLD) }
    /**
     * Reuses the label styling, then centres the text; a runs on each click.
     */
    private fun button(v: String, a: () -> Unit) = label(v, 14f, 0xFFFFFFFF.toInt(), true).apply { gravity = Gravity.CENTER; background = round(0xFF8D6B31.toInt(), 0xFFD7B76D.toInt()); setOnClickListener { a() } }
    private fun round(f: Int, s: Int) = GradientDrawable().apply { cornerRadius = dp(13).toFloat(); setColor(f); setStroke(dp(1), s) }
    /**
     * Converts dp to pixels and truncates, e.g. dp(20) at density 2.75 gives 55.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()
}
