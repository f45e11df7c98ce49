/*
 * Lets a signed-in user order a printed copy of a book. It fetches the print configuration from
 * the server with a GET, shows the print variants as checkable chips, tracks quantity and an
 * optional wholesale discount, checks the shipping fields, POSTs the order, and passes the amounts
 * the server confirms to a payment checkout screen. renderConfiguration fills the variant and
 * wholesale fields, selectVariant and changeQuantity adjust quantity, and updateSummary recomputes
 * the displayed prices from those fields. After the server creates an order, it is kept in
 * pendingOrder and the form is locked, so a later submit reopens checkout instead of creating a
 * second order.
 */
package ir.callarex.app.purchase

import android.app.AlertDialog
import android.content.Intent
import android.content.res.ColorStateList
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updatePadding
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.google.android.material.chip.Chip
import com.squareup.picasso.Picasso
import ir.callarex.app.R
import ir.callarex.app.catalogs.payment.PaymentCheckoutActivity
import ir.callarex.app.commerce.CommerceHubActivity
import ir.callarex.app.databinding.ActivityPhysicalOrderBinding
import ir.callarex.app.profile.DeviceUtils
import ir.callarex.app.utils.SessionManager
import java.text.NumberFormat
import java.util.Locale
import kotlin.math.roundToLong
import org.json.JSONArray
import org.json.JSONObject

/**
 * onCreate needs both EXTRA_BOOK_ID and a valid mobile number in SessionManager, and finishes at
 * once if either is missing.
 */
class PhysicalOrderActivity : AppCompatActivity() {

    /**
     * One print option parsed from the configuration response. Only entries with a non-blank code,
     * a non-blank label and a positive price are kept, and stock is clamped to at least zero.
     */
    private data class PrintVariant(
        val code: String,
        val label: String,
        val priceToman: Long,
        val stock: Int,
        val available: Boolean
    )

    /**
     * The server's echo of a created order, with amounts in toman. It is stored only when orderId,
     * originalToman and finalToman are all positive.
     */
    private data class PendingOrder(
        val orderId: Long,
        val bookId: String,
        val title: String,
        val variantLabel: String,
        val quantity: Int,
        val originalToman: Long,
        val finalToman: Long,
        val discountToman: Long
    )

    private lateinit var binding: ActivityPhysicalOrderBinding
    private lateinit var requestQueue: RequestQueue

    /**
     * Keys are the generated chip view ids. The map is cleared and refilled on every
     * renderVariantChips call, so stale ids from an earlier render never remain.
     */
    private val variantByViewId = linkedMapOf<Int, PrintVariant>()
    /**
     * The raw id from the intent. It is used for the GET and as the fallback when the server does
     * not return a positive numeric id.
     */
    private var bookReference = ""
    private var resolvedBookId = ""
    private var bookTitle = ""
    /**
     * The session phone in 09XXXXXXXXX form. It is sent as account_phone and checkout_phone and is
     * separate from the recipient phone typed in the form.
     */
    private var accountPhone = ""
    private var variants: List<PrintVariant> = emptyList()
    private var selectedVariant: PrintVariant? = null
    /**
     * Kept between 1 and the selected variant's stock by selectVariant and changeQuantity. With
     * wholesale checked, its lower bound becomes wholesaleMinQuantity.
     */
    private var quantity = 1
    private var showStock = true

    private var wholesaleEnabled = false
    /**
     * These defaults apply until renderConfiguration reads the wholesale object, which clamps the
     * minimum to 2..1000 and the percent to 0..90.
     */
    private var wholesaleMinQuantity = 10
    private var wholesaleDiscountPercent = 0.0
    /**
     * Non-null means the server already created an order for this form. The submit button then
     * relaunches checkout with it.
     */
    private var pendingOrder: PendingOrder? = null
    /**
     * Set only through setLoading. It makes createOrder ignore repeated taps while a POST or the
     * checkout is in progress.
     */
    private var requestInFlight = false

    /**
     * Registered as a property initializer because activity result callbacks must be registered
     * before the activity starts. Loading is cleared for any result. On a cancelled payment
     * pendingOrder stays set, so the next submit reuses the same order.
     */
    private val paymentLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        setLoading(false)
        if (result.resultCode == RESULT_OK) {
            // Set before either dialog button can call finish, so the caller gets RESULT_OK
            // whichever button is pressed.
            setResult(RESULT_OK)
            AlertDialog.Builder(this)
                .setTitle("پرداخت سفارش چاپی انجام شد")
                .setMessage(
                    "پس از تحویل کتاب، دریافت را از مسیر «پروفایل ← سفارش‌های چاپی و تأیید دریافت» تأیید کنید. " +
                        "اگر کتاب نرسیده، در همان صفحه عدم دریافت را اعلام کنید. تسویه صاحب اثر پس از تأیید شما انجام می‌شود."
                )
                .setPositiveButton("مشاهده سفارش‌های چاپی") { _, _ ->
                    startActivity(
                        Intent(this, CommerceHubActivity::class.java)
                            .putExtra("mode", "orders")
                    )
                    // Finishing after opening the orders screen keeps back navigation from
                    // returning to an order that is already paid.
                    finish()
                }
                .setNegativeButton("متوجه شدم") { _, _ -> finish() }
                .setCancelable(false)
                .show()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()
        binding = ActivityPhysicalOrderBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Pads the root by the system bar insets so the content is not drawn under the status or
        // navigation bars. The insets are returned unconsumed.
        ViewCompat.setOnApplyWindowInsetsListener(binding.physicalRoot) { view, insets ->
            val system = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            view.updatePadding(left = system.left, top = system.top, right = system.right, bottom = system.bottom)
            insets
        }
        // Built on the application context. onDestroy cancels this activity's requests and stops
        // the queue.
        requestQueue = Volley.newRequestQueue(applicationContext)
        bookReference = intent.getStringExtra(EXTRA_BOOK_ID).orEmpty()
        bookTitle = intent.getStringExtra(EXTRA_BOOK_TITLE).orEmpty()
        // Example: "+989121234567" loses the plus to become "989121234567", which matches the 989
        // pattern and becomes "09121234567".
        accountPhone = normalizeIranPhone(SessionManager.currentPhone.orEmpty())
        // The return is needed so that no listeners are bound and no request is sent for an
        // activity that is already finishing.
        if (bookReference.isBlank() || !isValidIranMobile(accountPhone)) {
            Toast.makeText(this, R.string.checkout_invalid_order, Toast.LENGTH_LONG).show()
            finish()
            return
        }
        binding.physicalToolbar.setNavigationOnClickListener { finish() }
        binding.physicalBookTitle.text = bookTitle
        binding.etPhone.setText(accountPhone)
        // The intent cover is shown immediately. renderConfiguration replaces it if the server
        // sends a non-blank cover_url.
        intent.getStringExtra(EXTRA_BOOK_COVER)?.takeIf { it.isNotBlank() }?.let {
            Picasso.get().load(it).fit().centerCrop().into(binding.physicalCover)
        }
        binding.physicalRetry.setOnClickListener { loadConfiguration() }
        binding.physicalQuantityMinus.setOnClickListener { changeQuantity(-1) }
        binding.physicalQuantityPlus.setOnClickListener { changeQuantity(1) }
        // Turning the switch on raises quantity to the wholesale minimum. If the selected
        // variant's stock is below that minimum, the switch is unchecked again, which calls this
        // listener once more with checked false, and a toast is shown.
        binding.physicalWholesaleSwitch.setOnCheckedChangeListener { _, checked ->
            binding.physicalWholesaleFields.visibility = if (checked) android.view.View.VISIBLE else android.view.View.GONE
            if (checked && quantity < wholesaleMinQuantity) {
                quantity = wholesaleMinQuantity
                selectedVariant?.let {
                    if (quantity > it.stock) {
                        binding.physicalWholesaleSwitch.isChecked = false
                        Toast.makeText(this, R.string.physical_insufficient_stock, Toast.LENGTH_SHORT).show()
                    }
                }
            }
            updateSummary()
        }
        // Once an order exists, submitting skips validation and the POST and goes straight to
        // checkout with the stored order.
        binding.btnSubmitOrder.setOnClickListener {
            pendingOrder?.let { launchCheckout(it) } ?: createOrder()
        }
        loadConfiguration()
    }

    /**
     * Shows only the spinner and clears pendingOrder before each fetch. A response that is not
     * JSON and a network error both lead to the same retriable connection error.
     */
    private fun loadConfiguration() {
        binding.physicalLoading.visibility = android.view.View.VISIBLE
        binding.physicalContent.visibility = android.view.View.GONE
        binding.physicalErrorPanel.visibility = android.view.View.GONE
        pendingOrder = null
        // The book reference is URL-encoded, so ids containing spaces or symbols stay a single
        // query value.
        val url = "$ORDER_URL?book_id=${Uri.encode(bookReference)}"
        val request = StringRequest(Request.Method.GET, url, { raw ->
            binding.physicalLoading.visibility = android.view.View.GONE
            runCatching { JSONObject(raw) }
                .onSuccess { renderConfiguration(it) }
                .onFailure { showConfigurationError(getString(R.string.physical_connection_error)) }
        }, {
            binding.physicalLoading.visibility = android.view.View.GONE
            showConfigurationError(getString(R.string.physical_connection_error))
        })
        // The shared tag lets onDestroy cancel this GET and the order POST together.
        request.tag = REQUEST_TAG
        requestQueue.add(request)
    }

    /**
     * Fills the book, stock, note, wholesale and signed-copy views before the enabled and
     * available checks. An error panel can therefore still leave those views updated. Variants are
     * parsed before the gate because the availability check needs them.
     */
    private fun renderConfiguration(json: JSONObject) {
        if (!json.optBoolean("success", false)) {
            showConfigurationError(json.optString("message", getString(R.string.physical_unavailable)))
            return
        }
        val book = json.optJSONObject("book")
        // Example: a book id of 57 becomes "57", while a missing id or 0 falls back to
        // bookReference.
        resolvedBookId = book?.optInt("id", 0)?.takeIf { it > 0 }?.toString() ?: bookReference
        bookTitle = book?.optString("title").orEmpty().ifBlank { bookTitle }
        binding.physicalBookTitle.text = bookTitle
        book?.optString("cover_url")?.takeIf { it.isNotBlank() }?.let {
            Picasso.get().load(it).fit().centerCrop().into(binding.physicalCover)
        }

        showStock = json.optBoolean("show_stock", true)
        val totalStock = json.optInt("total_stock", 0).coerceAtLeast(0)
        binding.physicalAvailability.text = if (showStock) {
            getString(R.string.physical_stock_value, localNumber(totalStock))
        } else {
            getString(R.string.physical_stock_hidden)
        }
        val note = json.optString("note").trim()
        binding.physicalServerNote.text = note
        binding.physicalServerNote.visibility = if (note.isBlank()) android.view.View.GONE else android.view.View.VISIBLE

        val wholesale = json.optJSONObject("wholesale")
        wholesaleEnabled = wholesale?.optBoolean("enabled", false) == true
        // Example: min_quantity 1 becomes 2, 5000 becomes 1000, and a missing wholesale object
        // gives 10.
        wholesaleMinQuantity = wholesale?.optInt("min_quantity", 10)?.coerceIn(2, 1_000) ?: 10
        wholesaleDiscountPercent = wholesale?.optDouble("discount_percent", 0.0)?.coerceIn(0.0, 90.0) ?: 0.0
        binding.physicalWholesaleCard.visibility = if (wholesaleEnabled) android.view.View.VISIBLE else android.view.View.GONE
        binding.physicalWholesaleHint.text = getString(
            R.string.physical_bookseller_hint,
            localNumber(wholesaleMinQuantity),
            localDecimal(wholesaleDiscountPercent)
        )
        binding.cbSignedCopy.visibility = if (json.optBoolean("signed_copy_enabled", false)) android.view.View.VISIBLE else android.view.View.GONE

        val parsedVariants = mutableListOf<PrintVariant>()
        val variantArray = json.optJSONArray("variants") ?: JSONArray()
        for (index in 0 until variantArray.length()) {
            // Entries that are not objects are skipped rather than failing the whole parse.
            val item = variantArray.optJSONObject(index) ?: continue
            val code = item.optString("code").trim()
            val label = item.optString("label").trim()
            val price = item.optLong("price_toman", 0L).coerceAtLeast(0L)
            val stock = item.optInt("stock", 0).coerceAtLeast(0)
            // A negative price is first clamped to 0 and is then dropped by this check, like a
            // blank code or label.
            if (code.isBlank() || label.isBlank() || price <= 0L) continue
            // When the server omits "available", a variant counts as available only if its stock
            // is above zero.
            parsedVariants += PrintVariant(code, label, price, stock, item.optBoolean("available", stock > 0))
        }
        variants = parsedVariants
        val printEnabled = json.optBoolean("enabled", false)
        val available = json.optBoolean("available", false)
        // A disabled print option shows no retry button. Being out of stock keeps retry, since
        // stock may change.
        if (!printEnabled) {
            showConfigurationError(getString(R.string.physical_unavailable), allowRetry = false)
            return
        }
        // Example: enabled true and available true, but every variant has available false, still
        // shows the out-of-stock panel.
        if (!available || variants.none { it.available }) {
            showConfigurationError(getString(R.string.physical_out_of_stock), allowRetry = true)
            return
        }
        renderVariantChips()
        binding.physicalContent.visibility = android.view.View.VISIBLE
        binding.physicalErrorPanel.visibility = android.view.View.GONE
    }

    /**
     * Rebuilds one chip per variant in server order. Unavailable variants get disabled,
     * unclickable chips, and stock is appended to a chip's text only when showStock is true.
     */
    private fun renderVariantChips() {
        binding.physicalVariantGroup.removeAllViews()
        variantByViewId.clear()
        variants.forEach { variant ->
            val chip = Chip(this).apply {
                // A generated id is needed both as the map key and for the later findViewById
                // lookup.
                id = View.generateViewId()
                text = buildString {
                    append(variant.label)
                    append(" · ")
                    append(formatToman(variant.priceToman))
                    if (showStock) {
                        append(" · ")
                        append(localNumber(variant.stock))
                        append(" جلد")
                    }
                }
                isCheckable = true
                isClickable = variant.available
                isEnabled = variant.available
                // Sets a 1dp stroke converted to pixels, for example 3 px at density 3.0.
                chipStrokeWidth = 1f * resources.displayMetrics.density
                chipStrokeColor = ColorStateList.valueOf(ContextCompat.getColor(this@PhysicalOrderActivity, android.R.color.darker_gray))
                // Only the checked transition selects a variant. Unchecking a chip leaves
                // selectedVariant unchanged.
                setOnCheckedChangeListener { _, checked ->
                    if (checked) selectVariant(variant)
                }
            }
            variantByViewId[chip.id] = variant
            binding.physicalVariantGroup.addView(chip)
        }
        // Pre-select the chip of the first available variant
        val firstAvailable = variants.firstOrNull { it.available }
        // Checking the chip fires its listener, so the first selectVariant and updateSummary run
        // through this path. renderConfiguration calls this only when at least one variant is
        // available.
        variantByViewId.entries.firstOrNull { it.value.code == firstAvailable?.code }?.key?.let { id ->
            binding.physicalVariantGroup.findViewById<Chip>(id)?.isChecked = true
        }
    }

    /**
     * Example: quantity 8 with stock 5 becomes 5, and with stock 0 the upper bound is raised to 1,
     * so quantity becomes 1. The wholesale switch is turned off and disabled when the variant's
     * stock is below the wholesale minimum.
     */
    private fun selectVariant(variant: PrintVariant) {
        selectedVariant = variant
        quantity = quantity.coerceIn(1, variant.stock.coerceAtLeast(1))
        if (binding.physicalWholesaleSwitch.isChecked && variant.stock < wholesaleMinQuantity) {
            binding.physicalWholesaleSwitch.isChecked = false
        }
        binding.physicalWholesaleSwitch.isEnabled = wholesaleEnabled && variant.stock >= wholesaleMinQuantity
        binding.physicalSelectedStock.text = if (showStock) {
            getString(R.string.physical_stock_value, localNumber(variant.stock))
        } else {
            getString(R.string.physical_stock_hidden)
        }
        updateSummary()
    }

    /**
     * Does nothing until a variant is selected. A toast appears only when an increase was blocked.
     */
    private fun changeQuantity(delta: Int) {
        val variant = selectedVariant ?: return
        val minimum = if (binding.physicalWholesaleSwitch.isChecked) wholesaleMinQuantity else 1
        // coerceAtLeast keeps the upper bound at or above the minimum, because coerceIn throws
        // when max is below min. Example: wholesale on, minimum 10, stock 12, quantity 12 and
        // delta +1 stays at 12.
        val next = (quantity + delta).coerceIn(minimum, variant.stock.coerceAtLeast(minimum))
        if (next == quantity && delta > 0) {
            Toast.makeText(this, R.string.physical_insufficient_stock, Toast.LENGTH_SHORT).show()
        }
        quantity = next
        updateSummary()
    }

    /**
     * Updates only the display. The amounts actually charged come from the server response in
     * createOrder. Example: unit price 150000, quantity 10 and a 12.5 percent discount give a
     * subtotal of 1500000, a discount of 187500 and a total of 1312500.
     */
    private fun updateSummary() {
        val variant = selectedVariant
        binding.physicalQuantityValue.text = localNumber(quantity)
        val wholesaleChecked = binding.physicalWholesaleSwitch.isChecked
        val minimum = if (wholesaleChecked) wholesaleMinQuantity else 1
        binding.physicalQuantityMinus.isEnabled = quantity > minimum
        binding.physicalQuantityPlus.isEnabled = variant != null && quantity < variant.stock
        val unit = variant?.priceToman ?: 0L
        val subtotal = unit * quantity
        // Rounded to the nearest whole toman. The discount is zero unless the switch is checked.
        val discount = if (wholesaleChecked) (subtotal * wholesaleDiscountPercent / 100.0).roundToLong() else 0L
        val finalTotal = (subtotal - discount).coerceAtLeast(0L)
        binding.physicalUnitPrice.text = formatToman(unit)
        binding.physicalSubtotal.text = formatToman(subtotal)
        binding.physicalDiscountRow.visibility = if (discount > 0L) android.view.View.VISIBLE else android.view.View.GONE
        binding.physicalDiscount.text = getString(
            R.string.physical_discount_value,
            NumberFormat.getIntegerInstance(Locale("fa", "IR")).format(discount)
        )
        binding.physicalTotal.text = formatToman(finalTotal)
    }

    /**
     * Checks in a fixed order and stops at the first failure, showing a toast and focusing the
     * failing field. The normalized phone and postal code are written back into the fields before
     * the wholesale checks.
     */
    private fun createOrder() {
        if (requestInFlight) return
        val variant = selectedVariant
        if (variant == null) {
            Toast.makeText(this, R.string.physical_select_variant, Toast.LENGTH_SHORT).show()
            return
        }
        if (quantity > variant.stock) {
            Toast.makeText(this, R.string.physical_insufficient_stock, Toast.LENGTH_SHORT).show()
            return
        }
        val name = binding.etName.text?.toString().orEmpty().trim()
        val recipientPhone = normalizeIranPhone(binding.etPhone.text?.toString().orEmpty())
        val province = binding.etProvince.text?.toString().orEmpty().trim()
        val city = binding.etCity.text?.toString().orEmpty().trim()
        // Example: a postal code typed in Persian digits with a dash becomes 10 ASCII digits and
        // passes the length check.
        val postal = normalizeDigits(binding.etPostalCode.text?.toString().orEmpty())
        val address = binding.etAddress.text?.toString().orEmpty().trim()
        val isWholesale = binding.physicalWholesaleSwitch.isChecked
        val shop = binding.etShopName.text?.toString().orEmpty().trim()
        if (name.isBlank()) { showFieldError(binding.etName, R.string.physical_name_required); return }
        if (!isValidIranMobile(recipientPhone)) { showFieldError(binding.etPhone, R.string.physical_invalid_phone); return }
        if (province.isBlank()) { showFieldError(binding.etProvince, R.string.physical_province_required); return }
        if (city.isBlank()) { showFieldError(binding.etCity, R.string.physical_city_required); return }
        if (postal.length != 10) { showFieldError(binding.etPostalCode, R.string.physical_invalid_postal); return }
        // The trimmed address must have at least 10 characters.
        if (address.length < 10) { showFieldError(binding.etAddress, R.string.physical_address_required); return }
        binding.etPhone.setText(recipientPhone)
        binding.etPostalCode.setText(postal)
        if (isWholesale && quantity < wholesaleMinQuantity) {
            Toast.makeText(this, getString(R.string.physical_wholesale_min_error, localNumber(wholesaleMinQuantity)), Toast.LENGTH_LONG).show()
            return
        }
        if (isWholesale && shop.isBlank()) {
            Toast.makeText(this, R.string.physical_shop_required, Toast.LENGTH_LONG).show()
            return
        }

        // Every failure path below calls setLoading(false). On success loading stays on until the
        // payment result callback clears it.
        setLoading(true)
        val request = object : StringRequest(Request.Method.POST, ORDER_URL, { raw ->
            runCatching { JSONObject(raw) }.onSuccess { json ->
                if (!json.optBoolean("success", false)) {
                    setLoading(false)
                    Toast.makeText(this@PhysicalOrderActivity, json.optString("message", getString(R.string.physical_order_failed)), Toast.LENGTH_LONG).show()
                    return@onSuccess
                }
                // Text fields fall back to local values when missing. Missing amounts default to
                // 0, which the next check rejects.
                val pending = PendingOrder(
                    orderId = json.optLong("order_id", 0L),
                    bookId = json.optInt("book_id", 0).toString(),
                    title = json.optString("book_title", bookTitle),
                    variantLabel = json.optString("variant_label", variant.label),
                    quantity = json.optInt("quantity", quantity),
                    originalToman = json.optLong("original_amount_toman", 0L),
                    finalToman = json.optLong("final_amount_toman", 0L),
                    discountToman = json.optLong("discount_toman", 0L)
                )
                if (pending.orderId <= 0L || pending.originalToman <= 0L || pending.finalToman <= 0L) {
                    setLoading(false)
                    Toast.makeText(this@PhysicalOrderActivity, R.string.physical_order_failed, Toast.LENGTH_LONG).show()
                    return@onSuccess
                }
                // Stored before checkout starts, so returning without paying lets the submit
                // button reopen checkout for the same order, with the form left locked.
                pendingOrder = pending
                setFormLocked(true)
                launchCheckout(pending)
            }.onFailure {
                setLoading(false)
                Toast.makeText(this@PhysicalOrderActivity, R.string.physical_order_failed, Toast.LENGTH_LONG).show()
            }
        }, { error ->
            setLoading(false)
            // Uses the message from the server's JSON error body when present. With no response,
            // invalid JSON or a blank message, it falls back to the generic failure string.
            val body = error.networkResponse?.data?.toString(Charsets.UTF_8).orEmpty()
            val message = runCatching { JSONObject(body).optString("message") }.getOrNull().orEmpty()
                .ifBlank { getString(R.string.physical_order_failed) }
            Toast.makeText(this@PhysicalOrderActivity, message, Toast.LENGTH_LONG).show()
        }) {
            // Sent as a form-encoded body. Book, variant, recipient and wholesale values come from
            // the checked values above, while business id, signed copy and note are read directly
            // from the views.
            override fun getParams(): MutableMap<String, String> = hashMapOf(
                "book_id" to resolvedBookId.ifBlank { bookReference },
                "account_phone" to accountPhone,
                "session_token" to SessionManager.currentToken.orEmpty(),
                "device_id" to DeviceUtils.deviceId(this@PhysicalOrderActivity),
                "recipient_name" to name,
                "recipient_phone" to recipientPhone,
                "province" to province,
                "city" to city,
                "address" to address,
                "postal_code" to postal,
                "variant_code" to variant.code,
                "quantity" to quantity.toString(),
                "is_wholesale" to if (isWholesale) "1" else "0",
                "shop_name" to shop,
                "business_id" to binding.etBusinessId.text?.toString().orEmpty().trim(),
                "signed_copy" to if (binding.cbSignedCopy.isChecked) "1" else "0",
                "note" to binding.etNote.text?.toString().orEmpty().trim()
            )
        }
        request.tag = REQUEST_TAG
        requestQueue.add(request)
    }

    /**
     * The checkout title joins the title, variant label and localized quantity. Prices come from
     * the server's order rather than the local summary, and the adjustment message is added only
     * when a discount was applied.
     */
    private fun launchCheckout(order: PendingOrder) {
        val title = "${order.title} · ${order.variantLabel} · ${localNumber(order.quantity)} جلد"
        val intent = Intent(this, PaymentCheckoutActivity::class.java).apply {
            putExtra("checkout_book_id", order.bookId)
            putExtra("checkout_book_title", title)
            putExtra("checkout_phone", accountPhone)
            putExtra("checkout_listed_price", order.originalToman)
            putExtra("checkout_final_price_toman", order.finalToman)
            putExtra("checkout_order_type", "physical")
            putExtra("checkout_order_reference", order.orderId)
            if (order.discountToman > 0) {
                putExtra(
                    "checkout_adjustment_message",
                    getString(
                        R.string.physical_wholesale_discount_applied,
                        NumberFormat.getIntegerInstance(Locale("fa", "IR")).format(order.discountToman)
                    )
                )
            }
        }
        paymentLauncher.launch(intent)
    }

    /**
     * Besides the spinner, this also sets requestInFlight and the submit button's enabled state,
     * so the three always change together.
     */
    private fun setLoading(loading: Boolean) {
        requestInFlight = loading
        binding.physicalProgress.visibility = if (loading) android.view.View.VISIBLE else android.view.View.GONE
        binding.btnSubmitOrder.isEnabled = !loading
    }

    /**
     * Disables every input, including each variant chip individually, so the order details cannot
     * diverge from what the server recorded.
     */
    private fun setFormLocked(locked: Boolean) {
        binding.physicalVariantGroup.isEnabled = !locked
        for (index in 0 until binding.physicalVariantGroup.childCount) {
            binding.physicalVariantGroup.getChildAt(index).isEnabled = !locked
        }
        binding.physicalQuantityMinus.isEnabled = !locked
        binding.physicalQuantityPlus.isEnabled = !locked
        binding.physicalWholesaleSwitch.isEnabled = !locked
        binding.etShopName.isEnabled = !locked
        binding.etBusinessId.isEnabled = !locked
        binding.etName.isEnabled = !locked
        binding.etPhone.isEnabled = !locked
        binding.etProvince.isEnabled = !locked
        binding.etCity.isEnabled = !locked
        binding.etPostalCode.isEnabled = !locked
        binding.etAddress.isEnabled = !locked
        binding.cbSignedCopy.isEnabled = !locked
        binding.etNote.isEnabled = !locked
    }

    /**
     * Also copies the message into the availability line. Retry is shown unless allowRetry is
     * false.
     */
    private fun showConfigurationError(message: String, allowRetry: Boolean = true) {
        binding.physicalContent.visibility = android.view.View.GONE
        binding.physicalErrorPanel.visibility = android.view.View.VISIBLE
        binding.physicalErrorMessage.text = message
        binding.physicalRetry.visibility = if (allowRetry) android.view.View.VISIBLE else android.view.View.GONE
        binding.physicalAvailability.text = message
    }

    /**
     * Only shows a toast and moves focus. No inline error is set on the field.
     */
    private fun showFieldError(view: android.view.View, messageRes: Int) {
        Toast.makeText(this, messageRes, Toast.LENGTH_LONG).show()
        view.requestFocus()
    }

    /**
     * Examples: "9121234567" and "00989121234567" both become "09121234567". Any other input is
     * returned as digits only and is then rejected by isValidIranMobile unless it is already in 09
     * form.
     */
    private fun normalizeIranPhone(value: String): String {
        val normalized = normalizeDigits(value)
        return when {
            normalized.matches(Regex("^09\\d{9}$")) -> normalized
            normalized.matches(Regex("^9\\d{9}$")) -> "0$normalized"
            normalized.matches(Regex("^989\\d{9}$")) -> "0" + normalized.substring(2)
            normalized.matches(Regex("^00989\\d{9}$")) -> "0" + normalized.substring(4)
            else -> normalized
        }
    }

    /**
     * Accepts exactly 11 ASCII digits that start with 09.
     */
    private fun isValidIranMobile(value: String): Boolean = value.matches(Regex("^09\\d{9}$"))

    // Maps Persian and Arabic-Indic digits to ASCII and drops every non-digit character
    private fun normalizeDigits(value: String): String = buildString {
        // Each digit is mapped by its offset from the zero of its own block, so both Persian and
        // Arabic-Indic digits give the same ASCII digit.
        value.forEach { ch ->
            val mapped = when (ch) {
                in '۰'..'۹' -> ('0' + (ch - '۰'))
                in '٠'..'٩' -> ('0' + (ch - '٠'))
                else -> ch
            }
            if (mapped.isDigit()) append(mapped)
        }
    }

    /**
     * Uses Persian locale digits and grouping, and creates a new formatter on each call.
     */
    private fun localNumber(value: Int): String = NumberFormat.getIntegerInstance(Locale("fa", "IR")).format(value)

    /**
     * Example: 12.5 keeps its fraction, while 7.125 is rounded to two fraction digits.
     */
    private fun localDecimal(value: Double): String = NumberFormat.getNumberInstance(Locale("fa", "IR")).apply {
        maximumFractionDigits = 2
    }.format(value)

    /**
     * Negative amounts are shown as zero.
     */
    private fun formatToman(valueToman: Long): String = getString(
        R.string.physical_toman_value,
        NumberFormat.getIntegerInstance(Locale("fa", "IR")).format(valueToman.coerceAtLeast(0L))
    )

    /**
     * Cancels tagged requests before stopping the queue, so no response callback touches the views
     * after destruction.
     */
    override fun onDestroy() {
        requestQueue.cancelAll(REQUEST_TAG)
        requestQueue.stop()
        super.onDestroy()
    }

    companion object {
        /**
         * EXTRA_BOOK_ID is required. The title and cover extras are optional and may be replaced
         * by the server's values.
         */
        const val EXTRA_BOOK_ID = "BOOK_ID"
        const val EXTRA_BOOK_TITLE = "BOOK_TITLE"
        const val EXTRA_BOOK_COVER = "BOOK_COVER"
        private const val ORDER_URL = "https://bookstore.example/api/submit_order.php"
        /**
         * Shared by the configuration GET and the order POST, so both can be cancelled together.
         */
        private const val REQUEST_TAG = "KETABESTAN_PHYSICAL_ORDER"
    }
}
