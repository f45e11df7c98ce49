/*
 * Builds the printed-orders, sent-gifts or partner screen in code, chosen by the intent's mode
 * extra. onCreate lays out the title, the partner tabs and date filter, a status line, the item
 * list and a pager row, then calls load(). load() clears the list, fetches JSON for the mode off
 * the main thread and passes it to render, which fills the list and the paging buttons. Tabs, the
 * date filter and the page buttons change section, from, to or page and then call load() again.
 */
package ir.callarex.app.commerce

import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.google.android.material.button.MaterialButton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Printed orders (with receipt confirmation), sent gifts and the partner pages, all through
 * commerce_api.php; the action is the mode. Loading and mutating live in CommerceHubLoad*.kt and
 * CommerceHubMutate.kt.
 */
class CommerceHubActivity : AppCompatActivity() {
    internal val client by lazy { CommerceClient(this) }
    /**
     * Starts at 0 and is set from overview.contributor_id in render; a response without that field
     * keeps the previous value, because optLong falls back to it.
     */
    internal var contributorId = 0L
    /**
     * from and to stay empty until the apply button copies the trimmed date fields into them, with
     * no format check.
     */
    internal var from = ""
    internal var to = ""
    /**
     * 1-based page number; tabs and the date filter reset it to 1, and the paging buttons step it
     * by one.
     */
    internal var page = 1
    internal var section = ""
    /**
     * A missing extra means orders; an unknown mode keeps its own value for loading and rendering
     * but shows the orders title.
     */
    private val mode by lazy { intent.getStringExtra("mode") ?: "orders" }
    private val body by lazy { LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(32, 48, 32, 48) } }
    private val status by lazy { TextView(this) }
    private val list by lazy { LinearLayout(this).apply { orientation = LinearLayout.VERTICAL } }
    private val pager by lazy { LinearLayout(this) }
    private var loadJob: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()
        // Partner mode opens on the overview tab unless the intent names a section; other modes
        // use an empty section.
        section = intent.getStringExtra("section") ?: if (mode == "partner") "overview" else ""
        setContentView(ScrollView(this).apply { setBackgroundColor(0xFF171128.toInt()); addView(body) })
        body.addView(text(TITLES[mode] ?: TITLES.getValue("orders"), 22f))
        if (mode == "partner") {
            val tabs = LinearLayout(this)
            // Each tab has width 0 and weight 1, so the four share the row evenly; -2 is
            // WRAP_CONTENT.
            SECTIONS.forEach { (key, title) -> tabs.addView(text(title, 15f).apply { gravity = Gravity.CENTER; setOnClickListener { section = key; page = 1; load() } }, LinearLayout.LayoutParams(0, -2, 1f)) }
            body.addView(tabs)
            // Sales range as YYYY-MM-DD; blank means open-ended.
            val fromField = EditText(this).apply { hint = "از تاریخ (۲۰۲۶-۰۱-۳۱)"; setTextColor(Color.WHITE) }
            val toField = EditText(this).apply { hint = "تا تاریخ"; setTextColor(Color.WHITE) }
            body.addView(LinearLayout(this).apply {
                addView(fromField, LinearLayout.LayoutParams(0, -2, 1f)); addView(toField, LinearLayout.LayoutParams(0, -2, 1f))
                addView(button("اعمال") { from = fromField.text.toString().trim(); to = toField.text.toString().trim(); page = 1; load() })
            })
        }
        body.addView(status)
        body.addView(list)
        body.addView(pager)
        load()
    }

    private fun text(value: String, size: Float = 15f) = TextView(this).apply { text = value; textSize = size; setTextColor(Color.WHITE); setPadding(8, 12, 8, 12) }

    private fun button(value: String, click: () -> Unit) = MaterialButton(this).apply { text = value; isAllCaps = false; setOnClickListener { click() } }

    /** A failure shows its message as the status and leaves the list empty. */
    private fun load() {
        status.text = "در حال دریافت…"
        list.removeAllViews()
        pager.removeAllViews()
        // Cancelling first keeps an older, slower response from rendering over the newer one.
        loadJob?.cancel()
        loadJob = lifecycleScope.launch {
            // runCatching also catches a cancelled load's CancellationException, and the isActive
            // check keeps that from overwriting the status.
            runCatching { withContext(Dispatchers.IO) { loadResult(mode) } }
                .onSuccess { render(it) }
                .onFailure { if (isActive) status.text = it.message }
        }
    }

    private fun render(json: JSONObject) {
        json.optJSONObject("overview")?.let { contributorId = it.optLong("contributor_id", contributorId) }
        val items = json.optJSONArray("items") ?: JSONArray()
        // The overview section shows a card instead of items, so it never gets the empty-list
        // message.
        status.text = if (items.length() == 0 && section != "overview") "موردی برای نمایش نیست." else ""
        if (mode == "partner" && section == "overview") json.optJSONObject("overview")?.let { o ->
            list.addView(text("${o.optString("display_name")}\nآثار: ${o.optInt("works")}\nفروش: ${o.optInt("sales")}\nدرآمد: ${o.optLong("revenue_toman")} تومان\nدنبال‌کننده: ${o.optLong("follower_count")}\nسفارش‌های باز: ${o.optInt("open_orders")}"))
        }
        // Previous shows only past page 1 and next only when has_more is true, so page 1 with
        // has_more false shows no buttons.
        if (page > 1) pager.addView(button("صفحهٔ قبل") { page--; load() })
        if (json.optBoolean("has_more")) pager.addView(button("صفحهٔ بعد") { page++; load() })
        for (i in 0 until items.length()) {
            val item = items.getJSONObject(i)
            when (mode) {
                "orders" -> {
                    list.addView(text("سفارش ${item.optLong("order_id")} • ${item.optString("book_title")} • ${item.optInt("quantity")} نسخه • ${item.optLong("final_amount_toman")} تومان\n${ORDER_STATES[item.optString("status")] ?: item.optString("status")}"))
                    // Only paid or shipped orders can be confirmed; each button captures its own
                    // item, so it confirms that order.
                    if (item.optString("status") in setOf("paid", "shipped")) list.addView(button("تأیید دریافت") { confirmDelivery(item.optLong("order_id")) })
                }
                "gifts" -> list.addView(text("${item.optString("title")}\n" + when {
                    // claimed is tested before paid, so a claimed gift shows as received whatever
                    // paid says.
                    item.optBoolean("claimed") -> "دریافت شد"
                    item.optBoolean("paid") -> "در انتظار دریافت: ${item.optString("gift_url")}"
                    else -> "پرداخت نشده"
                }))
                else -> list.addView(text(partnerLine(item)).apply {
                    if (section == "works") setOnClickListener { showComments(item.optInt("id"), item.optString("title")) }
                })
            }
        }
    }

    /**
     * Shipping, and any section other than works and sales, falls to the order line.
     */
    private fun partnerLine(item: JSONObject) = when (section) {
        "works" -> "${item.optString("title")} • ${item.optLong("price_toman")} تومان"
        "sales" -> "${item.optString("id_get")} • ${item.optString("order_type")} • ${item.optLong("amount_toman")} تومان"
        else -> "سفارش ${item.optLong("order_id")} • ${item.optInt("quantity")} نسخه • ${item.optString("province")}، ${item.optString("city")} • ${ORDER_STATES[item.optString("status")] ?: item.optString("status")}"
    }

    /**
     * On success the current page loads again, so the order shows its new status; loadJob does not
     * track this job, so a later load does not cancel it.
     */
    private fun confirmDelivery(orderId: Long) {
        lifecycleScope.launch {
            runCatching { withContext(Dispatchers.IO) { mutate("confirm_delivery", mapOf("order_id" to orderId.toString())) } }
                .onSuccess { load() }
                .onFailure { status.text = it.message }
        }
    }

    /**
     * Comments are joined with a blank line between them; an empty or missing items array shows
     * the placeholder instead.
     */
    private fun showComments(bookId: Int, title: String) {
        lifecycleScope.launch {
            runCatching { withContext(Dispatchers.IO) { loadPartnerComments(bookId) } }
                .onSuccess { json ->
                    val items = json.optJSONArray("items") ?: JSONArray()
                    val lines = (0 until items.length()).map { items.getJSONObject(it) }.joinToString("\n\n") { "${it.optString("user_name")} (${it.optDouble("rating")}): ${it.optString("text")}" }
                    AlertDialog.Builder(this@CommerceHubActivity).setTitle(title).setMessage(lines.ifBlank { "هنوز نظری ثبت نشده است." }).setPositiveButton(android.R.string.ok, null).show()
                }
                .onFailure { status.text = it.message }
        }
    }

    private companion object {
        val TITLES = mapOf("orders" to "سفارش‌های چاپی", "gifts" to "هدیه‌های ارسال‌شده", "partner" to "پنل همکاران")
        val SECTIONS = listOf("overview" to "خلاصه", "works" to "آثار", "sales" to "فروش", "shipping" to "ارسال")
        /**
         * Statuses missing from this map are shown raw, in order rows and in partner shipping
         * rows.
         */
        val ORDER_STATES = mapOf("pending_payment" to "در انتظار پرداخت", "paid" to "پرداخت‌شده", "shipped" to "ارسال‌شده", "delivered" to "تحویل‌شده")
    }
}
