/*
 * Shows the card centre with three tabs: the user's cards, market listings and an authenticity
 * check. showSection is the hub. It records the section, recolours the tabs, clears the content
 * and cancels any pending load. It then either builds the verify form or launches a load whose
 * result fills the wallet line, the status line and one row per card. Listing, cancelling and
 * buying report the server's message in a toast and, on success, call showSection(section) to
 * reload the current tab. All network traffic goes through the companion's post(), a form POST on
 * the IO dispatcher that turns every error except cancellation into a failed Result.
 */
package ir.callarex.app.midgard.cards

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import ir.callarex.app.midgard.MidgardApi
import ir.callarex.app.network.KetabestanDns
import ir.callarex.app.network.TrafficStatsSocketFactory
import ir.callarex.app.profile.DeviceUtils
import java.text.NumberFormat
import java.util.Locale
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

/** مرکز کارت‌ها: دفتر کارت‌های من، مارکت و استعلام اصالت. */
class CardCenterActivity : AppCompatActivity() {
    /** Sent as the request action when a section loads (loadSectionResult). */
    var section: String = SECTION_MINE
        /**
         * Only onCreate and showSection change it.
         */
        private set

    private lateinit var content: LinearLayout
    private lateinit var status: TextView
    private lateinit var walletText: TextView
    private val tabs = mutableMapOf<String, TextView>()
    /**
     * The load in flight for the visible tab, kept so that switching tabs can cancel it.
     */
    private var loadJob: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A bare Intent (the entry-payment screen) opens the card book.
        section = intent.getStringExtra(EXTRA_SECTION)?.takeIf { it in SECTIONS } ?: SECTION_MINE
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            layoutDirection = View.LAYOUT_DIRECTION_RTL
            setBackgroundColor(BACKGROUND)
            setPadding(dp(16), dp(12), dp(16), dp(12))
        }
        root.addView(label("‹  بازگشت", GOLD).apply { setOnClickListener { finish() } })
        root.addView(label("مرکز کارت‌های میدگارد", GOLD, 20f))
        walletText = label("", Color.WHITE, 13f)
        root.addView(walletText)
        val tabRow = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
        listOf(SECTION_MINE to "کارت‌های من", SECTION_MARKET to "مارکت", SECTION_VERIFY to "استعلام اصالت").forEach { (key, title) ->
            val tab = label(title, Color.WHITE, 15f).apply {
                gravity = Gravity.CENTER
                setOnClickListener { showSection(key) }
            }
            tabs[key] = tab
            tabRow.addView(tab, LinearLayout.LayoutParams(0, dp(48), 1f))
        }
        root.addView(tabRow)
        status = label("", MUTED)
        root.addView(status)
        content = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        // Zero height with weight 1 makes the scroll view fill whatever space the header rows
        // leave.
        root.addView(ScrollView(this).apply { addView(content) }, LinearLayout.LayoutParams(-1, 0, 1f))
        setContentView(root)
        // The first load starts only after content, status and tabs exist, because showSection
        // writes to all of them.
        showSection(section)
    }

    suspend fun request(action: String, payload: JSONObject = JSONObject(), authenticated: Boolean = true): Result<JSONObject> =
        post(this, action, payload, authenticated)

    private fun showSection(name: String) {
        section = name
        tabs.forEach { (key, tab) -> tab.setTextColor(if (key == name) GOLD else MUTED) }
        content.removeAllViews()
        loadJob?.cancel()
        if (name == SECTION_VERIFY) {
            status.text = "کد اصالت، سریال یا محتوای QR کارت را وارد کن."
            renderVerify()
            return
        }
        status.text = "در حال دریافت کارت‌ها…"
        loadJob = lifecycleScope.launch {
            val result = loadSectionResult(this@CardCenterActivity)
            // A result that arrives after the user has switched tabs is dropped, so it is not
            // drawn over the new tab's content.
            if (section != name) return@launch
            result.onSuccess { body ->
                walletText.text = "کیف پول: ${toman(body.optLong("wallet_balance_toman"))}"
                // Items live under data.items. When that is missing, the tab is treated as empty
                // and shows the no-cards or no-listings text.
                val items = body.optJSONObject("data")?.optJSONArray("items") ?: JSONArray()
                status.text = if (items.length() == 0) {
                    if (name == SECTION_MINE) "هنوز کارتی نداری." else "آگهی فعالی در مارکت نیست."
                } else "${items.length()} کارت"
                if (name == SECTION_MINE) {
                    content.addView(action("راهنمای رشد پاداش کارت") { renderGuide() })
                } else {
                    content.addView(action("مرور کامل مارکت و جست‌وجو") {
                        startActivity(Intent(this@CardCenterActivity, CardMarketBrowserActivity::class.java))
                    })
                }
                // Entries that are not JSON objects are skipped.
                for (i in 0 until items.length()) items.optJSONObject(i)?.let { content.addView(cardRow(it, name)) }
            }.onFailure { status.text = it.message ?: "دریافت کارت‌ها انجام نشد." }
        }
    }

    private fun cardRow(card: JSONObject, name: String): View {
        // Becomes 0 when instance_id is missing. It is the id every action on this row sends.
        val id = card.optLong("instance_id")
        val row = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(0, dp(8), 0, dp(8))
        }
        row.addView(label(cardTitle(card), Color.WHITE, 16f).apply { setOnClickListener { showCard(this@CardCenterActivity, card) } })
        row.addView(label(cardSummary(card), MUTED, 13f))
        val buttons = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
        fun button(text: String, onClick: () -> Unit) = buttons.addView(action(text, onClick), LinearLayout.LayoutParams(0, -2, 1f))
        if (name == SECTION_MINE) {
            button("تاریخچه") { showHistory(id) }
            // A listed card can only have its listing cancelled, while an unlisted one offers a
            // plain sale or a sale with growth terms.
            if (card.optBoolean("listed")) {
                button("لغو آگهی") { mutate("cancel_listing", JSONObject().put("instance_id", id)) }
            } else {
                button("فروش") { showListingDialog(id) }
                button("فروش با پاداش") {
                    // When the dialog reports completion, the current tab reloads.
                    CardGrowthSaleDialog.show(this, id, { action, payload -> mutateResult(this, action, payload) }) { showSection(section) }
                }
            }
        } else if (!card.optBoolean("own")) {
            button("خرید • ${toman(card.optLong("price_toman"))}") {
                confirmPurchase(this, card) { mutate("purchase", it) }
            }
        }
        row.addView(buttons)
        return row
    }

    private fun mutate(action: String, payload: JSONObject) {
        lifecycleScope.launch {
            val result = mutateResult(this@CardCenterActivity, action, payload)
            // On success, the server's message is shown, or a generic done text when it is blank.
            // On failure, the error's message is shown.
            val message = result.fold({ it.optString("message").ifBlank { "انجام شد." } }, { it.message ?: "انجام نشد." })
            Toast.makeText(this@CardCenterActivity, message, Toast.LENGTH_LONG).show()
            if (result.isSuccess) showSection(section)
        }
    }

    private fun showHistory(instanceId: Long) {
        lifecycleScope.launch {
            loadHistoryResult(this@CardCenterActivity, instanceId).onSuccess { body ->
                val items = body.optJSONObject("data")?.optJSONArray("items") ?: JSONArray()
                val lines = (0 until items.length()).mapNotNull { items.optJSONObject(it) }.joinToString("\n") {
                    // Any kind other than mint is labelled as a sale.
                    val kind = if (it.optString("kind") == "mint") "ضرب" else "فروش"
                    // isNull is true both for an absent key and for JSON null, and in either case
                    // the price part is left out.
                    val price = if (it.isNull("price_toman")) "" else " • ${toman(it.optLong("price_toman"))}"
                    "$kind: ${it.optString("from")} ← ${it.optString("to")}$price • ${it.optString("at")}"
                }
                AlertDialog.Builder(this@CardCenterActivity)
                    .setTitle("تاریخچهٔ مالکیت")
                    .setMessage(lines.ifBlank { "تاریخچه‌ای ثبت نشده است." })
                    .setPositiveButton("بستن", null)
                    .show()
            }.onFailure { status.text = it.message }
        }
    }

    private fun showListingDialog(instanceId: Long) {
        val input = EditText(this).apply {
            inputType = InputType.TYPE_CLASS_NUMBER
            hint = "قیمت به تومان"
        }
        AlertDialog.Builder(this)
            .setTitle("ثبت کارت برای فروش")
            .setView(input)
            .setNegativeButton("انصراف", null)
            .setPositiveButton("ثبت آگهی") { _, _ ->
                val payload = JSONObject()
                    .put("instance_id", instanceId)
                    .put("price_toman", input.text.toString().trim().toLongOrNull() ?: 0L)
                    .put("idempotency_key", "android:list_for_sale:" + UUID.randomUUID())
                lifecycleScope.launch {
                    val result = showListingDialogResult(this@CardCenterActivity, "list_for_sale", payload)
                    Toast.makeText(this@CardCenterActivity, result.fold({ it.optString("message") }, { it.message.orEmpty() }), Toast.LENGTH_LONG).show()
                    if (result.isSuccess) showSection(section)
                }
            }
            .show()
    }

    private fun renderGuide() {
        lifecycleScope.launch {
            renderGuideResult(this@CardCenterActivity).onSuccess { body ->
                val rules = body.optJSONObject("data")?.optJSONArray("rules") ?: JSONArray()
                AlertDialog.Builder(this@CardCenterActivity)
                    .setTitle("راهنمای رشد پاداش")
                    .setMessage((0 until rules.length()).joinToString("\n") { "• " + rules.optString(it) })
                    .setPositiveButton("فهمیدم", null)
                    .show()
            }.onFailure { status.text = it.message }
        }
    }

    private fun renderVerify() {
        val input = EditText(this).apply {
            setTextColor(Color.WHITE)
            setHintTextColor(MUTED)
            hint = "مثلاً AUTH-7Q2K-0001"
        }
        val result = label("", Color.WHITE)
        val barcode = SignedCardBarcodeView(this).apply { visibility = View.GONE }
        content.addView(input)
        content.addView(action("استعلام") {
            val query = input.text.toString().trim()
            // An empty query does nothing, leaving the previous result on screen.
            if (query.isEmpty()) return@action
            result.text = "در حال استعلام…"
            // The barcode is hidden at the start of each query, so an earlier card's barcode never
            // sits beside new result text.
            barcode.visibility = View.GONE
            lifecycleScope.launch {
                verifyResult(this@CardCenterActivity, query).onSuccess { body ->
                    val data = body.optJSONObject("data") ?: JSONObject()
                    val card = data.optJSONObject("card")
                    // A card counts as authentic only when valid is true and a card object is
                    // present. Anything else takes the failure text, including a valid flag
                    // without a card.
                    if (data.optBoolean("valid") && card != null) {
                        result.text = "✓ کارت اصل است.\n${cardTitle(card)}\n${cardSummary(card)}"
                        barcode.bind(card.optString("authenticity_code"))
                        barcode.visibility = View.VISIBLE
                    } else {
                        result.text = "✗ اصالت این کارت تأیید نشد. ${body.optString("message")}"
                    }
                }.onFailure { result.text = it.message ?: "استعلام انجام نشد." }
            }
        })
        content.addView(result)
        content.addView(barcode)
    }

    private fun label(text: String, color: Int, size: Float = 14f) = cardLabel(this, text, color, size)

    private fun action(text: String, onClick: () -> Unit) = label(text, GOLD, 15f).apply {
        gravity = Gravity.CENTER
        minHeight = dp(44)
        setOnClickListener { onClick() }
    }

    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()

    companion object {
        const val EXTRA_SECTION = "section"
        const val SECTION_MINE = "mine"
        const val SECTION_MARKET = "market"
        const val SECTION_VERIFY = "verify"
        private val SECTIONS = setOf(SECTION_MINE, SECTION_MARKET, SECTION_VERIFY)

        internal const val BACKGROUND = 0xFF0B1220.toInt()
        internal const val GOLD = 0xFFF2D27D.toInt()
        internal const val MUTED = 0xFFAAB4C5.toInt()

        fun createIntent(context: Context, section: String): Intent =
            Intent(context, CardCenterActivity::class.java).putExtra(EXTRA_SECTION, section)

        // One client, created on first use and shared by every request. It allows 10 s to connect,
        // 25 s per read and 35 s for the whole call.
        private val http: OkHttpClient by lazy {
            OkHttpClient.Builder()
                .dns(KetabestanDns)
                .socketFactory(TrafficStatsSocketFactory())
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(25, TimeUnit.SECONDS)
                .callTimeout(35, TimeUnit.SECONDS)
                .build()
        }

        /**
         * One form POST to the card script: action, device_id, the session unless [authenticated]
         * is false, and the payload's keys at top level. Never throws except on cancellation; a
         * refusal comes back as a failure carrying the server's message.
         */
        internal suspend fun post(context: Context, action: String, payload: JSONObject, authenticated: Boolean): Result<JSONObject> =
            withContext(Dispatchers.IO) {
                try {
                    val session = context.getSharedPreferences("user_session", Context.MODE_PRIVATE)
                    val phone = session.getString("phone", null)?.trim().orEmpty()
                    val token = session.getString("session_token", null)?.trim().orEmpty()
                    // An authenticated request without a stored phone and token fails here, before
                    // any network call.
                    if (authenticated && (phone.isBlank() || token.isBlank())) {
                        return@withContext Result.failure(IllegalStateException("برای کارت‌ها ابتدا وارد حساب کاربری شو."))
                    }
                    val form = FormBody.Builder().add("action", action).add("device_id", DeviceUtils.deviceId(context))
                    // Verification is public: it goes without the session, so a stale one cannot refuse it.
                    if (authenticated) form.add("phone", phone).add("session_token", token)
                    // The payload is flattened into form fields using each value's toString.
                    // Numbers become decimal text, and a nested object becomes its JSON text.
                    for (key in payload.keys()) form.add(key, payload.get(key).toString())
                    // The blocking execute runs on the IO dispatcher, and use closes the response
                    // whichever branch is taken.
                    http.newCall(Request.Builder().url(MidgardApi.CARDS_URL).post(form.build()).build()).execute().use { response ->
                        val json = runCatching { JSONObject(response.body?.string().orEmpty()) }.getOrNull()
                        // Success needs both a 2xx status and success true. For example, a 200
                        // with success false fails with the server's message, or with the fallback
                        // that includes code 200 when the message is blank.
                        if (response.isSuccessful && json?.optBoolean("success") == true) Result.success(json)
                        else Result.failure(IllegalStateException(json?.optString("message")?.takeIf { it.isNotBlank() }
                            ?: "پاسخ سرور کارت‌ها معتبر نبود (${response.code})."))
                    }
                } catch (e: CancellationException) {
                    // Cancellation is rethrown rather than wrapped, so cancelling loadJob actually
                    // stops the coroutine instead of producing a failed Result.
                    throw e
                } catch (e: Exception) {
                    // Any other error, such as an I/O failure or a timeout, becomes a generic
                    // connection failure with the original exception as its cause.
                    Result.failure(IllegalStateException("ارتباط با سرور کارت‌ها برقرار نشد.", e))
                }
            }
    }
}

/**
 * One formatter for all amounts, grouping digits according to the fa-IR locale.
 */
private val moneyFormat = NumberFormat.getNumberInstance(Locale("fa", "IR"))

/**
 * Formats the amount with the fa-IR grouping and appends the currency word.
 */
internal fun toman(value: Long): String = "${moneyFormat.format(value)} تومان"

internal fun cardTitle(card: JSONObject): String = "${card.optString("display_name")} • سطح ${card.optInt("level")}"

/**
 * Always the serial number. Listed cards also get the seller (store or user) and the price.
 */
internal fun cardSummary(card: JSONObject): String = buildString {
    append("سریال ").append(card.optString("serial_number"))
    if (card.optBoolean("listed")) {
        append(" • ").append(if (card.optString("seller") == "store") "فروشگاه" else "کاربر")
        append(" • ").append(toman(card.optLong("price_toman")))
    }
}

/**
 * The padding is in raw pixels, unlike the dp-scaled sizes used elsewhere in the activity.
 */
internal fun cardLabel(context: Context, text: String, color: Int, size: Float = 14f) = TextView(context).apply {
    this.text = text
    textSize = size
    setTextColor(color)
    setPadding(0, 6, 0, 6)
}

/** Asks before paying from the wallet; [onConfirmed] gets the purchase payload. */
internal fun confirmPurchase(context: Context, card: JSONObject, onConfirmed: (JSONObject) -> Unit) {
    // trim() below drops the trailing newline when this summary is blank.
    val summary = CardGrowthSaleDialog.buyerSummary(card.optJSONObject("growth_terms"))
    AlertDialog.Builder(context)
        .setTitle("خرید ${card.optString("display_name")}")
        .setMessage("بهای ${toman(card.optLong("price_toman"))} از کیف پول برداشته می‌شود.\n$summary".trim())
        .setNegativeButton("انصراف", null)
        .setPositiveButton("خرید") { _, _ ->
            onConfirmed(JSONObject()
                .put("listing_id", card.optLong("listing_id"))
                .put("idempotency_key", "android:purchase:" + UUID.randomUUID()))
        }
        .show()
}

/** The full card: catalogue art, details and the authenticity barcode. */
internal fun showCard(context: Context, card: JSONObject) {
    val body = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(32, 16, 32, 16)
    }
    // Art is added only when the catalogue knows the card's card_id. Otherwise the dialog starts
    // with the summary text.
    MidgardCardCatalog.find(card.optString("card_id"))?.let { body.addView(cardArt(context, it)) }
    body.addView(cardLabel(context, cardSummary(card) + "\nکد اصالت " + card.optString("authenticity_code"), Color.DKGRAY))
    body.addView(SignedCardBarcodeView(context).apply { bind(card.optString("authenticity_code")) })
    card.optJSONObject("growth_terms")?.let { body.addView(cardLabel(context, CardGrowthSaleDialog.buyerSummary(it), Color.DKGRAY, 12f)) }
    AlertDialog.Builder(context)
        .setTitle(cardTitle(card))
        .setView(ScrollView(context).apply { addView(body) })
        .setPositiveButton("بستن", null)
        .show()
}
