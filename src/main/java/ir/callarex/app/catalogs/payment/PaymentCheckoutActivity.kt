/*
 * Runs a checkout screen that checks the order details passed in the launching Intent, shows the
 * listed, discount and payable prices in toman, and starts payment through a server call. Prices
 * live in shared fields that the coupon paths rewrite and renderPrice redraws. appliedRewardCoupon
 * marks a reward code the server accepted, and requestInFlight blocks overlapping requests; only
 * setLoading changes it. Pay calls startPayment, which posts the order and then either finishes at
 * once, opens a gateway web view through gatewayLauncher, or shows an error. The card button hands
 * the order to a separate card checkout through cardCheckoutLauncher.
 */
package ir.callarex.app.catalogs.payment

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import ir.callarex.app.R
import ir.callarex.app.commerce.GiftActivity
import ir.callarex.app.databinding.ActivityPaymentCheckoutBinding
import ir.callarex.app.profile.DeviceUtils
import ir.callarex.app.utils.SessionManager
import java.io.IOException
import java.text.NumberFormat
import java.util.Locale
import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject

/**
 * Checkout for standalone ebook purchases and physical/gift book orders.
 */
class PaymentCheckoutActivity : AppCompatActivity() {

    private lateinit var binding: ActivityPaymentCheckoutBinding
    /**
     * One client per screen; onDestroy cancels its queued and running calls when the screen is
     * destroyed.
     */
    private val client = OkHttpClient()

    private lateinit var bookId: String
    private lateinit var bookTitle: String
    private lateinit var phone: String
    /**
     * Always one of the three ORDER_TYPE constants; onCreate maps any other or missing extra value
     * to digital.
     */
    private var orderType: String = ORDER_TYPE_DIGITAL
    /**
     * Must be positive only for physical orders, but it is sent as order_ref for every order type,
     * as 0 when the extra is absent.
     */
    private var orderReference: Long = 0L
    private var originalPriceToman: Long = 0L
    /**
     * Price the caller already quoted, capped at originalPriceToman; every coupon reset returns
     * payableToman to this value.
     */
    private var suppliedFinalPriceToman: Long = 0L
    /**
     * Amount actually charged, in toman; startPayment multiplies it by 10 to get rial.
     */
    private var payableToman: Long = 0L
    private var discountToman: Long = 0L
    /**
     * True from setLoading(true) until setLoading(false); apply and pay return early while it is
     * set, so repeat taps do not send a second request.
     */
    private var requestInFlight = false
    /**
     * Uppercased reward code the server accepted; blank means none is in effect. While it is set,
     * the card checkout button stays disabled and the code is sent with the payment.
     */
    private var appliedRewardCoupon = ""
    /**
     * Caller-supplied code, trimmed and uppercased; typing it again restores
     * suppliedFinalPriceToman through applyLegacySuppliedAdjustment.
     */
    private var suppliedAdjustmentCode = ""
    private var suppliedAdjustmentMessage = ""
    /**
     * Created only for gift orders; for other orders it stays null and the gift_message form field
     * is sent empty.
     */
    private var giftMessage: EditText? = null

    /**
     * Handles the gateway web view's result: OK finishes this screen with OK for the caller;
     * anything else unlocks the form for another try.
     */
    private val gatewayLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            // For gifts the result may carry a gift_url; if it is blank or missing, the gift
            // screen is skipped but the checkout still finishes with OK.
            if (orderType == ORDER_TYPE_GIFT) {
                val giftUrl = result.data?.getStringExtra("gift_url").orEmpty()
                if (giftUrl.isNotBlank()) {
                    startActivity(
                        Intent(this, GiftActivity::class.java)
                            .putExtra("gift_url", giftUrl)
                            .putExtra("book_title", bookTitle)
                    )
                }
            }
            setResult(Activity.RESULT_OK)
            finish()
        } else {
            setLoading(false)
            Toast.makeText(
                this,
                getString(R.string.checkout_payment_not_completed),
                Toast.LENGTH_LONG
            ).show()
        }
    }

    /**
     * The card checkout reports nothing on failure here; a non-OK result only unlocks the form.
     */
    private val cardCheckoutLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            setResult(Activity.RESULT_OK)
            finish()
        } else {
            setLoading(false)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()

        binding = ActivityPaymentCheckoutBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Pads the root by the system bar insets so content is not drawn under the status or
        // navigation bars; the insets are returned unconsumed.
        ViewCompat.setOnApplyWindowInsetsListener(binding.checkoutRoot) { view, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            view.setPadding(
                systemBars.left,
                systemBars.top,
                systemBars.right,
                systemBars.bottom
            )
            insets
        }

        bookId = intent.getStringExtra(EXTRA_BOOK_ID).orEmpty()
        bookTitle = intent.getStringExtra(EXTRA_BOOK_TITLE).orEmpty()
        phone = intent.getStringExtra(EXTRA_PHONE).orEmpty()
        orderType = intent.getStringExtra(EXTRA_ORDER_TYPE)
            ?.takeIf { it == ORDER_TYPE_PHYSICAL || it == ORDER_TYPE_GIFT }
            ?: ORDER_TYPE_DIGITAL
        // Negative extras are coerced to 0, so they fail the validation check below.
        orderReference = intent.getLongExtra(EXTRA_ORDER_REFERENCE, 0L).coerceAtLeast(0L)
        originalPriceToman = intent.getLongExtra(EXTRA_LISTED_PRICE, 0L).coerceAtLeast(0L)
        // A missing final price defaults to the listed price. Example: listed 120000 and final
        // 150000 gives a supplied price of 120000; listed 120000 and final -5 gives 0.
        val suppliedFinalPrice = intent.getLongExtra(
            EXTRA_FINAL_PRICE_TOMAN,
            originalPriceToman
        ).coerceAtLeast(0L)
        suppliedFinalPriceToman = if (originalPriceToman > 0L) {
            suppliedFinalPrice.coerceAtMost(originalPriceToman)
        } else suppliedFinalPrice
        suppliedAdjustmentCode = intent.getStringExtra(EXTRA_ADJUSTMENT_CODE)
            .orEmpty().trim().uppercase(Locale.US)
        suppliedAdjustmentMessage = intent.getStringExtra(EXTRA_ADJUSTMENT_MESSAGE)
            .orEmpty().trim()

        // A missing id or phone, a non-positive listed price, or a physical order without a
        // reference closes the screen before any view is wired.
        if (
            bookId.isBlank() ||
            phone.isBlank() ||
            originalPriceToman <= 0L ||
            (orderType == ORDER_TYPE_PHYSICAL && orderReference <= 0L)
        ) {
            Toast.makeText(
                this,
                getString(R.string.checkout_invalid_order),
                Toast.LENGTH_LONG
            ).show()
            finish()
            return
        }

        payableToman = suppliedFinalPriceToman
        // Example: listed 120000 and supplied 90000 give a 30000 discount, which makes the
        // discount row visible in renderPrice.
        discountToman = (originalPriceToman - payableToman).coerceAtLeast(0L)

        binding.checkoutToolbar.setNavigationOnClickListener { finish() }
        binding.checkoutBookTitle.text = bookTitle
        if (orderType == ORDER_TYPE_GIFT) {
            // Gift orders get a Persian prefix on the title and lose the card checkout option.
            binding.checkoutBookTitle.text = "هدیه: $bookTitle"
            binding.checkoutPayWithCharacterCard.visibility = View.GONE
            // The message field is built in code, limited to 1000 characters, and refilled from
            // the key that onSaveInstanceState writes.
            val message = EditText(this).apply {
                hint = "متن همراه هدیه (اختیاری)"
                minLines = 2
                filters = arrayOf(InputFilter.LengthFilter(1000))
                setText(savedInstanceState?.getString("gift_message").orEmpty())
            }
            giftMessage = message
            // The field is inserted right after the title only when the title's parent is a
            // LinearLayout; otherwise it exists but is never displayed.
            val container = binding.checkoutBookTitle.parent as? LinearLayout
            if (container != null) {
                container.addView(message, container.indexOfChild(binding.checkoutBookTitle) + 1)
            }
        }
        binding.checkoutAccount.text = getString(R.string.checkout_account_value, phone)
        // Prefilling the field does not apply the code; the supplied price is already in
        // payableToman, and renderPrice shows the discount.
        if (suppliedAdjustmentCode.isNotBlank()) {
            binding.checkoutCoupon.setText(suppliedAdjustmentCode)
        }
        renderPrice()

        binding.checkoutApplyCoupon.setOnClickListener { applySuppliedAdjustment() }
        // Editing the text after a reward code was accepted drops that reward and returns to the
        // supplied price, so the payable amount does not stay tied to a code that is no longer
        // shown.
        binding.checkoutCoupon.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                if (appliedRewardCoupon.isNotBlank() &&
                    s?.toString()?.trim()?.uppercase(Locale.US) != appliedRewardCoupon) {
                    appliedRewardCoupon = ""
                    payableToman = suppliedFinalPriceToman
                    discountToman = (originalPriceToman - payableToman).coerceAtLeast(0L)
                    binding.checkoutCouponStatus.visibility = View.GONE
                    renderPrice()
                }
            }
        })
        binding.checkoutCoupon.setOnEditorActionListener { _, _, _ ->
            applySuppliedAdjustment()
            true
        }
        // Only rial can be selected; tapping the foreign option forces rial back on and shows a
        // notice.
        binding.checkoutCurrencyRial.setOnClickListener {
            binding.checkoutCurrencyRial.isChecked = true
            binding.checkoutCurrencyForeign.isChecked = false
        }
        binding.checkoutCurrencyForeign.setOnClickListener {
            binding.checkoutCurrencyForeign.isChecked = false
            binding.checkoutCurrencyRial.isChecked = true
            Toast.makeText(
                this,
                getString(R.string.checkout_foreign_coming_soon),
                Toast.LENGTH_SHORT
            ).show()
        }
        binding.checkoutTermsLink.setOnClickListener { openInfo("terms") }
        binding.checkoutPrivacyLink.setOnClickListener { openInfo("privacy") }
        binding.checkoutPaymentGuide.setOnClickListener { openInfo("payment_guide") }
        binding.checkoutPaymentProblems.setOnClickListener { openInfo("payment_problems") }
        // The rules checkbox must be ticked before any payment request is sent.
        binding.checkoutPay.setOnClickListener {
            if (!binding.checkoutAcceptRules.isChecked) {
                MaterialAlertDialogBuilder(this)
                    .setTitle(R.string.checkout_rules_required_title)
                    .setMessage(R.string.checkout_rules_required_message)
                    .setPositiveButton(android.R.string.ok, null)
                    .show()
                return@setOnClickListener
            }
            startPayment()
        }

        binding.checkoutPayWithCharacterCard.setOnClickListener {
            if (!binding.checkoutAcceptRules.isChecked) {
                MaterialAlertDialogBuilder(this)
                    .setTitle(R.string.checkout_rules_required_title)
                    .setMessage(R.string.checkout_rules_required_message)
                    .setPositiveButton(android.R.string.ok, null)
                    .show()
                return@setOnClickListener
            }
            // Physical orders are identified by their order reference; every other type is
            // identified by the book id.
            val intent = Intent(this, CharacterCardCheckoutActivity::class.java)
                .putExtra(
                    "card_checkout_product_type",
                    if (orderType == ORDER_TYPE_PHYSICAL) "physical_order" else "digital_book"
                )
                .putExtra(
                    "card_checkout_product_reference",
                    if (orderType == ORDER_TYPE_PHYSICAL) orderReference.toString() else bookId
                )
                .putExtra(
                    "card_checkout_product_title",
                    bookTitle
                )
            cardCheckoutLauncher.launch(intent)
        }
    }

    private fun openInfo(mode: String) {
        startActivity(
            Intent(this, CheckoutInfoActivity::class.java)
                .putExtra("checkout_info_mode", mode)
        )
    }

    /**
     * Blank codes, and codes that do not match REWARD_COUPON_PATTERN, fall back to the local
     * supplied-code check. Reward codes apply only to digital orders and are priced by the server.
     * Example: "sgab12cd34" becomes "SGAB12CD34", which matches SG plus 8 hex digits and is
     * posted.
     */
    private fun applySuppliedAdjustment() {
        if (requestInFlight) return
        val requestedCode = binding.checkoutCoupon.text
            ?.toString()
            .orEmpty()
            .trim()
            .uppercase(Locale.US)
        if (requestedCode.isBlank()) {
            appliedRewardCoupon = ""
            applyLegacySuppliedAdjustment()
            return
        }
        if (!REWARD_COUPON_PATTERN.matches(requestedCode)) {
            appliedRewardCoupon = ""
            applyLegacySuppliedAdjustment()
            return
        }
        // Reward codes on physical or gift orders only show a Persian status message; no request
        // is made.
        if (orderType != ORDER_TYPE_DIGITAL) {
            binding.checkoutCouponStatus.text =
                "کد جایزه برای خرید نسخه دیجیتال خودتان است."
            binding.checkoutCouponStatus.visibility = View.VISIBLE
            return
        }

        // Loading blocks further taps until the callback clears it on the UI thread.
        setLoading(true)
        val body = FormBody.Builder()
            .add("phone", phone)
            .add("session_token", SessionManager.currentToken ?: "")
            .add("device_id", DeviceUtils.deviceId(this))
            .add("book_id", bookId)
            .add("coupon_code", requestedCode)
            .build()
        client.newCall(
            Request.Builder()
                .url("https://shop.example/api/reward_coupon.php")
                .post(body)
                .build()
        ).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {
                    setLoading(false)
                    showServerError("بررسی کد انجام نشد؛ دوباره تلاش کنید.")
                }
            }

            // OkHttp runs this callback on a worker thread, so the body is read there and every
            // view or field update is posted with runOnUiThread.
            override fun onResponse(call: Call, response: Response) {
                response.use {
                    val json = runCatching {
                        JSONObject(it.body?.string() ?: "")
                    }
                    runOnUiThread {
                        setLoading(false)
                        val result = json.getOrNull()
                        // An unparsable body, or success false, clears any earlier reward and
                        // restores the supplied pricing, then shows the server message or a
                        // generic Persian one.
                        if (result == null || !result.optBoolean("success")) {
                            appliedRewardCoupon = ""
                            payableToman = suppliedFinalPriceToman
                            discountToman = (originalPriceToman - payableToman).coerceAtLeast(0L)
                            renderPrice()
                            binding.checkoutCouponStatus.text = result
                                ?.optString("message")
                                ?.takeIf { msg -> msg.isNotBlank() }
                                ?: "پاسخ سرور معتبر نیست."
                            binding.checkoutCouponStatus.visibility = View.VISIBLE
                            return@runOnUiThread
                        }
                        // On success the server quote replaces all three prices, including
                        // originalPriceToman, so later resets compute the discount against the
                        // server's original price.
                        val quote = result.getJSONObject("quote")
                        appliedRewardCoupon = requestedCode
                        payableToman = quote.getLong("final_toman")
                        originalPriceToman = quote.getLong("original_toman")
                        discountToman = quote.getLong("discount_toman")
                        renderPrice()
                    }
                }
            }
        })
    }

    /**
     * Compares the typed code only with the caller-supplied code; it never contacts the server.
     */
    private fun applyLegacySuppliedAdjustment() {
        val requestedCode = binding.checkoutCoupon.text
            ?.toString()
            .orEmpty()
            .trim()
            .uppercase(Locale.US)
        if (requestedCode.isBlank()) {
            payableToman = suppliedFinalPriceToman
            discountToman = (originalPriceToman - payableToman).coerceAtLeast(0L)
            binding.checkoutCouponStatus.visibility = View.GONE
            renderPrice()
            return
        }
        // A match counts only when the supplied price is below the listed price. Example: supplied
        // code SAVE10, listed 100000 and supplied 90000: typing "save10" re-applies the 10000
        // discount. With a supplied price of 100000 the same code is reported as not applied.
        val isAppliedCode = suppliedAdjustmentCode.isNotBlank() &&
            requestedCode == suppliedAdjustmentCode &&
            suppliedFinalPriceToman < originalPriceToman
        if (isAppliedCode) {
            payableToman = suppliedFinalPriceToman
            discountToman = (originalPriceToman - payableToman)
                .coerceAtLeast(0L)
            binding.checkoutCouponStatus.text = suppliedAdjustmentMessage.ifBlank {
                getString(
                    R.string.checkout_coupon_applied,
                    formatToman(discountToman)
                )
            }
            binding.checkoutCouponStatus.visibility = View.VISIBLE
            renderPrice()
            return
        }
        // For an unmatched code the prices stay as they were; only the status line changes.
        binding.checkoutCouponStatus.text =
            getString(R.string.checkout_adjustment_not_applied)
        binding.checkoutCouponStatus.visibility = View.VISIBLE
    }

    /**
     * Redraws every price view from the shared fields, so callers must update payableToman and
     * discountToman first.
     */
    private fun renderPrice() {
        binding.checkoutPayWithCharacterCard.isEnabled =
            !requestInFlight && appliedRewardCoupon.isBlank()
        binding.checkoutOriginalPrice.text = formatToman(originalPriceToman)
        binding.checkoutDiscountRow.visibility =
            if (discountToman > 0L) View.VISIBLE else View.GONE
        binding.checkoutDiscount.text = "− ${formatToman(discountToman)}"
        binding.checkoutFinalPrice.text = formatToman(payableToman)
        // A zero total with a KC- reward code relabels the button as a free claim, which matches
        // the zero-amount exception in startPayment.
        binding.checkoutPay.text = if (payableToman == 0L &&
            appliedRewardCoupon.startsWith("KC-")) {
            "ثبت دریافت رایگان"
        } else {
            getString(
                R.string.checkout_pay_amount,
                formatToman(payableToman)
            )
        }
        // A positive discount always shows the status line: the supplied message when no reward
        // code is active, otherwise the formatted discount text. A zero discount leaves the
        // current status as it is.
        if (discountToman > 0L) {
            binding.checkoutCouponStatus.text = suppliedAdjustmentMessage
                .takeIf { appliedRewardCoupon.isBlank() }.orEmpty().ifBlank {
                getString(
                    R.string.checkout_coupon_applied,
                    formatToman(discountToman)
                )
            }
            binding.checkoutCouponStatus.visibility = View.VISIBLE
        }
    }

    private fun startPayment() {
        if (requestInFlight) return

        // multiplyExact throws on overflow instead of wrapping, and that is reported as an invalid
        // amount. Example: 90000 toman becomes 900000 rial.
        val amountRialResult = runCatching { Math.multiplyExact(payableToman, 10L) }
        if (amountRialResult.isFailure) {
            showServerError(getString(R.string.checkout_invalid_amount))
            return
        }
        val amountRial = amountRialResult.getOrThrow()
        // Amounts under MIN_BITPAY_AMOUNT_RIAL are refused, except exactly zero with a KC- reward
        // code. Example: 400 toman is 4000 rial and is refused; 0 with KC-ABCD passes.
        if (
            amountRial < MIN_BITPAY_AMOUNT_RIAL &&
            !(amountRial == 0L && appliedRewardCoupon.startsWith("KC-"))
        ) {
            showServerError(getString(R.string.checkout_invalid_amount))
            return
        }

        setLoading(true)
        // The order type, reference and any accepted reward code travel with the rial amount, so
        // the server can check the amount against the order.
        val body = FormBody.Builder()
            .add("mobile", phone)
            .add("session_token", SessionManager.currentToken ?: "")
            .add("device_id", DeviceUtils.deviceId(this))
            .add("gift_message", giftMessage?.text?.toString().orEmpty())
            .add("book_id", bookId)
            .add("coupon_code", appliedRewardCoupon)
            .add("amount", amountRial.toString())
            .add("order_type", orderType)
            .add("order_ref", orderReference.toString())
            .build()

        val request = Request.Builder()
            .url(INITIATE_URL)
            .post(body)
            .build()

        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Log.e(TAG, "Payment initiation failed", e)
                runOnUiThread {
                    setLoading(false)
                    showServerError(getString(R.string.checkout_connection_error))
                }
            }

            override fun onResponse(call: Call, response: Response) {
                response.use {
                    val body = it.body?.string().orEmpty()
                    // Logs the HTTP code and at most the first 1200 characters of the body.
                    Log.d(TAG, "initiate http=${it.code} body=${body.take(1200)}")
                    val result = runCatching { JSONObject(body) }
                    runOnUiThread {
                        if (result.isFailure) {
                            setLoading(false)
                            showServerError(getString(R.string.checkout_invalid_server_response))
                            return@runOnUiThread
                        }
                        val json = result.getOrThrow()
                        // Status 2 means the purchase finished without a gateway and 1 means the
                        // gateway must open. Any other value, including a missing key read as 0,
                        // is an error that uses the server message when one is present.
                        when (json.optInt("status", 0)) {
                            2 -> {
                                // Loading is not cleared here because the screen finishes straight
                                // away.
                                setResult(Activity.RESULT_OK)
                                Toast.makeText(
                                    this@PaymentCheckoutActivity,
                                    json.optString(
                                        "message",
                                        getString(R.string.checkout_purchase_completed)
                                    ),
                                    Toast.LENGTH_LONG
                                ).show()
                                finish()
                            }
                            1 -> openGateway(json)
                            else -> {
                                setLoading(false)
                                showServerError(
                                    json.optString(
                                        "message",
                                        getString(R.string.checkout_payment_start_failed)
                                    )
                                )
                            }
                        }
                    }
                }
            }
        })
    }

    /**
     * Both payment_url and id_get are required; if either is blank, loading is reset and an
     * invalid response is reported.
     */
    private fun openGateway(json: JSONObject) {
        val paymentUrl = json.optString("payment_url")
        val paymentId = json.optString("id_get")
        if (paymentUrl.isBlank() || paymentId.isBlank()) {
            setLoading(false)
            showServerError(getString(R.string.checkout_invalid_server_response))
            return
        }
        val intent = Intent(this, PaymentWebViewActivity::class.java).apply {
            putExtra("payment_url", paymentUrl)
            putExtra("phone", phone)
            putExtra("book_id", bookId)
            putExtra("id_get", paymentId)
            putExtra("order_type", orderType)
            putExtra("order_ref", orderReference)
        }
        gatewayLauncher.launch(intent)
    }

    /**
     * Skipped while the activity is finishing or destroyed, since a dialog cannot attach to a
     * window that is going away.
     */
    private fun showServerError(message: String) {
        if (isFinishing || isDestroyed) return
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.checkout_error_title)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, null)
            .show()
    }

    /**
     * The only place that sets requestInFlight together with the controls; the card button also
     * stays off while a reward code is applied.
     */
    private fun setLoading(loading: Boolean) {
        requestInFlight = loading
        binding.checkoutProgress.visibility = if (loading) View.VISIBLE else View.GONE
        binding.checkoutPay.isEnabled = !loading
        binding.checkoutPayWithCharacterCard.isEnabled =
            !loading && appliedRewardCoupon.isBlank()
        binding.checkoutApplyCoupon.isEnabled = !loading
        binding.checkoutCoupon.isEnabled = !loading
    }

    /**
     * Negative values print as zero; the digits use the Persian locale's integer grouping and are
     * then wrapped in the toman string resource.
     */
    private fun formatToman(value: Long): String {
        val formatted = NumberFormat
            .getIntegerInstance(Locale("fa", "IR"))
            .format(value.coerceAtLeast(0L))
        return getString(R.string.checkout_toman_value, formatted)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Saves the gift text under the key onCreate reads back; the value is null for non-gift
        // orders.
        outState.putString("gift_message", giftMessage?.text?.toString())
        super.onSaveInstanceState(outState)
    }

    override fun onDestroy() {
        client.dispatcher.cancelAll()
        super.onDestroy()
    }

    companion object {
        const val ORDER_TYPE_DIGITAL = "digital"
        const val ORDER_TYPE_PHYSICAL = "physical"
        const val ORDER_TYPE_GIFT = "gift"

        /**
         * Intent extra keys that callers must use; onCreate rejects the launch when the id, phone
         * or listed price is missing.
         */
        const val EXTRA_BOOK_ID = "checkout_book_id"
        const val EXTRA_BOOK_TITLE = "checkout_book_title"
        const val EXTRA_PHONE = "checkout_phone"
        const val EXTRA_ORDER_TYPE = "checkout_order_type"
        const val EXTRA_ORDER_REFERENCE = "checkout_order_reference"
        const val EXTRA_LISTED_PRICE = "checkout_listed_price"
        const val EXTRA_FINAL_PRICE_TOMAN = "checkout_final_price_toman"
        const val EXTRA_ADJUSTMENT_CODE = "checkout_adjustment_code"
        const val EXTRA_ADJUSTMENT_MESSAGE = "checkout_adjustment_message"

        private const val INITIATE_URL =
            "https://shop.example/api/initiate_payment.php"
        private const val TAG = "SHOP_CHECKOUT"
        private const val MIN_BITPAY_AMOUNT_RIAL = 5_000L
        /**
         * Reward codes are SG or KB followed by 8 to 12 uppercase hex digits, or KC- followed by 4
         * to 48 uppercase letters, digits or hyphens. Input is uppercased before matching, so
         * lowercase entries still match.
         */
        private val REWARD_COUPON_PATTERN =
            Regex("^(?:(?:SG|KB)[A-F0-9]{8,12}|KC-[A-Z0-9-]{4,48})$")
    }
}
