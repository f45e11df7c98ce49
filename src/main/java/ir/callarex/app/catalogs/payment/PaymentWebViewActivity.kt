/*
 * Hosts a gateway payment page in a WebView and turns its outcome into an activity result for the
 * caller. onCreate reads the order details from the intent, loads the payment URL and watches each
 * finished page. When the verify endpoint loads, checkTransactionStatus asks the server for the
 * result. A confirmed payment finishes at once for gift, physical and wallet orders; digital
 * orders go through registerPurchase first. Every path ends in finish(), and the fields set in
 * onCreate are the state that both network calls read.
 */
package ir.callarex.app.catalogs.payment

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.android.volley.Request
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import ir.callarex.app.profile.DeviceUtils
import ir.callarex.app.utils.applySafeContentInsets
import ir.callarex.app.utils.SessionManager
import org.json.JSONObject

class PaymentWebViewActivity : AppCompatActivity() {
    private lateinit var webView: WebView
    private var phone: String = ""
    private var bookId: String = ""
    private var invoiceId: String = ""
    private var orderReference: Long = 0L
    /**
     * Set on the first status check and never cleared, so repeated loads of the verify page
     * trigger at most one status request.
     */
    private var checkingPayment: Boolean = false
    private var orderType: String = ORDER_TYPE_DIGITAL

    companion object {
        const val EXTRA_PAYMENT_URL = "payment_url"
        /**
         * The invoice id arrives under this key and is sent as "id" to the status check and as
         * "id_get" to the purchase call.
         */
        const val EXTRA_INVOICE_ID = "id_get"
        const val EXTRA_PHONE = "phone"
        const val EXTRA_BOOK_ID = "book_id"
        const val EXTRA_ORDER_TYPE = "order_type"
        const val EXTRA_ORDER_REFERENCE = "order_ref"
        private const val ORDER_TYPE_PHYSICAL = "physical"
        private const val ORDER_TYPE_WALLET = "wallet"
        private const val ORDER_TYPE_DIGITAL = "digital"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        webView = WebView(this)
        val container = FrameLayout(this).apply {
            setBackgroundColor(Color.WHITE)
            addView(webView, FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            ))
        }
        setContentView(container)
        applySafeContentInsets(container, true)

        val paymentUrl = intent.getStringExtra(EXTRA_PAYMENT_URL)
        phone = intent.getStringExtra(EXTRA_PHONE) ?: ""
        bookId = intent.getStringExtra(EXTRA_BOOK_ID) ?: ""
        invoiceId = intent.getStringExtra(EXTRA_INVOICE_ID) ?: ""
        // Only physical, wallet or gift are kept. Null, empty or any other value becomes digital;
        // for example, "Physical" becomes digital.
        orderType = intent.getStringExtra(EXTRA_ORDER_TYPE).orEmpty().takeIf {
            it == ORDER_TYPE_PHYSICAL || it == ORDER_TYPE_WALLET || it == "gift"
        } ?: ORDER_TYPE_DIGITAL
        orderReference = intent.getLongExtra(EXTRA_ORDER_REFERENCE, 0L)

        // With no URL there is nothing to load, so the activity closes and the caller gets
        // Android's default RESULT_CANCELED.
        if (paymentUrl.isNullOrEmpty()) {
            Toast.makeText(this, "آدرس پرداخت یافت نشد", Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            allowFileAccess = false
            allowContentAccess = false
            loadsImagesAutomatically = true
            javaScriptCanOpenWindowsAutomatically = true
            useWideViewPort = true
            loadWithOverviewMode = true
            setSupportZoom(true)
        }

        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                // Detection matches host and path only, so any query string on the verify URL does
                // not matter.
                if (url == null) return
                val uri = Uri.parse(url)
                // Reaching the verify endpoint ends the web flow; the result is confirmed with the server
                if (uri.host == "shop.example" &&
                    uri.path == "/api/verify_payment.php"
                ) {
                    // Stopping the load and clearing history keep the verify page from being
                    // navigated back to while the server check runs.
                    webView.stopLoading()
                    webView.clearHistory()
                    Toast.makeText(this@PaymentWebViewActivity, "در حال بررسی وضعیت پرداخت...", Toast.LENGTH_SHORT).show()
                    checkTransactionStatus()
                }
            }
        }

        val headers = hashMapOf("Referer" to "https://shop.example/")
        webView.loadUrl(paymentUrl, headers)
    }

    private fun checkTransactionStatus() {
        if (checkingPayment) return
        checkingPayment = true
        // Uri.Builder percent-encodes each value. A missing session token is sent as an empty
        // parameter rather than being left out.
        val statusUrl = Uri.parse("https://shop.example/api/get_transaction_status.php")
            .buildUpon()
            .appendQueryParameter("id", invoiceId)
            .appendQueryParameter("phone", phone)
            .appendQueryParameter("session_token", SessionManager.currentToken.orEmpty())
            .appendQueryParameter("device_id", DeviceUtils.deviceId(this))
            .build()
            .toString()

        val request = StringRequest(Request.Method.GET, statusUrl,
            { response ->
                try {
                    val json = JSONObject(response)
                    // Success needs both status true and trx_result exactly 1. A missing status
                    // reads as false and a missing trx_result as -1, so either one missing counts
                    // as failure.
                    val status = json.optBoolean("status", false)
                    val trxResult = json.optInt("trx_result", -1)
                    if (status && trxResult == 1) {
                        Toast.makeText(this, "✅ پرداخت با موفقیت تایید شد", Toast.LENGTH_LONG).show()
                        if (orderType == "gift") {
                            // check throws IllegalStateException when the gift link is blank or
                            // absent. The catch below treats that like a bad response and returns
                            // RESULT_CANCELED; otherwise the link goes back under "gift_url".
                            val giftUrl = json.optJSONObject("gift")?.optString("gift_url").orEmpty()
                            check(giftUrl.isNotBlank()) {
                                "لینک هدیه هنوز آماده نیست؛ از هدیه‌های ارسال‌شده دریافت کنید."
                            }
                            setResult(Activity.RESULT_OK, Intent().putExtra("gift_url", giftUrl))
                            finish()
                            return@StringRequest
                        }
                        if (orderType == ORDER_TYPE_PHYSICAL || orderType == ORDER_TYPE_WALLET) {
                            setResult(Activity.RESULT_OK)
                            finish()
                            return@StringRequest
                        }
                        // Digital orders must also be recorded on the server before the activity
                        // reports success. It stays open until that request answers.
                        registerPurchase()
                    } else {
                        Toast.makeText(this, "❌ پرداخت ناموفق بود یا لغو شد", Toast.LENGTH_LONG).show()
                        setResult(Activity.RESULT_CANCELED)
                        finish()
                    }
                } catch (e: Exception) {
                    Toast.makeText(this, "❌ خطا در پاسخ سرور", Toast.LENGTH_LONG).show()
                    Log.e("💳 PaymentCheck", "❌ خطا در پردازش JSON: ${e.message}")
                    setResult(Activity.RESULT_CANCELED)
                    finish()
                }
            },
            { error ->
                Toast.makeText(this, "❌ خطا در ارتباط با سرور", Toast.LENGTH_LONG).show()
                Log.e("💳 PaymentCheck", "❌ خطای شبکه: ${error.message}")
                setResult(Activity.RESULT_CANCELED)
                finish()
            })

        Volley.newRequestQueue(this).add(request)
    }

    private fun registerPurchase() {
        val purchaseUrl = "https://shop.example/api/purchase.php"
        // Any successful response is taken as success without reading its body; only a Volley
        // error gives RESULT_CANCELED.
        val request = object : StringRequest(Request.Method.POST, purchaseUrl,
            { response ->
                Log.d("💳 Purchase", "📨 پاسخ purchase.php: $response")
                Toast.makeText(this@PaymentWebViewActivity, "خرید ثبت شد ✅", Toast.LENGTH_SHORT).show()
                setResult(Activity.RESULT_OK)
                finish()
            },
            { error ->
                Log.e("💳 Purchase", "❌ خطای ثبت خرید: ${error.message}")
                Toast.makeText(this@PaymentWebViewActivity, "❌ خطا در ثبت خرید", Toast.LENGTH_LONG).show()
                setResult(Activity.RESULT_CANCELED)
                finish()
            }
        ) {
            // Volley form-encodes these fields into the POST body, using the values captured in
            // onCreate.
            override fun getParams(): MutableMap<String, String> {
                return hashMapOf(
                    "phone" to phone,
                    "book_id" to bookId,
                    "id_get" to invoiceId
                )
            }
        }
        Volley.newRequestQueue(this).add(request)
    }
}
