/*
 * Builds an Android dialog where a seller picks what share of a card's accumulated bonus to add to
 * its price. It fetches a server quote for that share and then posts a listing that carries the
 * quote's hash and an idempotency key. The mutable locals in show are captured by nested functions
 * and listeners, and updatePositiveButton rebuilds every control's enabled state from them after
 * each change. Network calls go through the supplied request callback on Dispatchers.IO inside the
 * activity's lifecycleScope, and a generation counter makes stale quote responses drop themselves.
 * buyerSummary separately formats a terms object as multi-line text.
 */
package ir.callarex.app.midgard.cards

import android.app.AlertDialog
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import java.math.BigDecimal
import java.text.NumberFormat
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

object CardGrowthSaleDialog {

    /**
     * One shared formatter with fa-IR conventions, used both for money amounts and for percentages
     * derived from basis points.
     */
    private val nf = NumberFormat.getNumberInstance(Locale("fa", "IR"))

    private fun money(value: Long): String = "${nf.format(value)} تومان"

    /**
     * Returns an empty string for null terms; any missing key reads as 0 through optLong.
     */
    fun buyerSummary(terms: JSONObject?): String {
        if (terms == null) return ""

        return buildString {
            append("کارت همراه پاداش موجود منتقل می‌شود.\n")
            append("ارزش مبنا: ")
            append(money(terms.optLong("principal_toman")))
            append("\nپاداش همراه کارت: حداقل ")
            append(money(terms.optLong("bonus_toman")))
            append("\nصرفه‌جویی بالقوه پس از بهای کارت: تا ")
            append(money(terms.optLong("buyer_saving_max_toman")))
            append("\nبرای مصرف کامل این پاداش، مبلغ خرید پس از تخفیف باید دست‌کم ")
            append(money(terms.optLong("full_bonus_minimum_purchase_toman")))
            append(" باشد. مصرف پاداش تابع سقف ")
            // purchase_limit_bps is basis points, so 2500 becomes 25.0 and is formatted before the
            // percent sign.
            append(nf.format(terms.optDouble("purchase_limit_bps") / 100.0))
            append("٪ همان خرید است؛ مازاد پاداش به کیف پول نمی‌رود.")
        }
    }

    fun show(
        activity: AppCompatActivity,
        instanceId: Long,
        request: suspend (String, JSONObject) -> Result<JSONObject>,
        onListed: () -> Unit
    ) {
        // The quote currently shown, or null when there is none or it is invalid; the listing
        // button can only enable while this is set.
        var quote: JSONObject? = null
        // Bumped by every quote request and on dismiss; a quote response applies only if its
        // captured generation still matches.
        var quoteGeneration = 0
        // True while a quote or listing request is in flight.
        var busy = false
        // True only while a listing post is in flight; it locks the input, the cancel button and
        // back-dismissal.
        var posting = false
        // Created on the first post attempt and reused on retries until the share text changes.
        var idempotencyKey: String? = null

        // Truncates toward zero, so at density 2.75, dp(20) is 55 px.
        fun dp(value: Int): Int =
            (value * activity.resources.displayMetrics.density).toInt()

        fun label(text: String, size: Float = 14f): TextView = TextView(activity).apply {
            this.text = text
            textSize = size
            setTextColor(Color.WHITE)
            setLineSpacing(dp(3).toFloat(), 1f)
            setPadding(0, dp(7), 0, dp(7))
        }

        // Converts the typed percentage to basis points, or returns null if it is invalid.
        fun parseShareBps(input: EditText): Int? {
            // Maps Extended Arabic-Indic (Persian) and Arabic-Indic digits to ASCII digits and
            // maps the Arabic decimal separator to '.', so "۱۲٫۵" becomes "12.5".
            var normalized = input.text.toString().trim().map { ch ->
                when (ch.code) {
                    in 1776..1785 -> ('0'.code + (ch.code - 1776)).toChar()
                    in 1632..1641 -> ('0'.code + (ch.code - 1632)).toChar()
                    1643 -> '.'
                    else -> ch
                }
            }.joinToString("")
            // The pattern allows at most two integer and two fraction digits, so "100" and "5.123"
            // are rejected here.
            if (!normalized.matches(Regex("^[0-9]{1,2}(\\.[0-9]{1,2})?$"))) return null
            return runCatching {
                // Two decimals moved right always give an integer, e.g. "12.5" becomes 1250. The
                // range check then rejects 99.01 through 99.99, because 9999 is above 9900.
                BigDecimal(normalized).movePointRight(2).intValueExact()
            }.getOrNull()?.takeIf { it in 0..9900 }
        }

        val padPx = dp(20)
        val root = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            layoutDirection = View.LAYOUT_DIRECTION_RTL
            setPadding(padPx, dp(12), padPx, dp(18))
            setBackgroundColor(0xFF101B2C.toInt())
        }

        root.addView(label("بخشی از پاداش برای تو، بخشی برای خریدار", 18f).apply {
            setTextColor(0xFFF2D27D.toInt())
            setTypeface(typeface, Typeface.BOLD)
        })
        root.addView(label("سهم خودت را از پاداشِ جمع‌شده انتخاب کن؛ این درصد به ارزش مبنای کارت اضافه می‌شود. قیمت، کارمزد و سود خالص را سرور محاسبه می‌کند."))
        root.addView(label("درصد پاداشی که روی قیمت می‌گذاری • صفر تا ۹۹٪"))

        // The default of 50 means 5000 bps. It is set before the TextWatcher is attached, so it
        // does not clear any state.
        val shareInput = EditText(activity).apply {
            inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
            setTextColor(Color.WHITE)
            setHintTextColor(0xFFAAB4C5.toInt())
            textSize = 18f
            setText("50")
            setSelectAllOnFocus(true)
            gravity = Gravity.CENTER
            background = GradientDrawable().apply {
                setColor(0xFF17253D.toInt())
                cornerRadius = dp(12).toFloat()
                setStroke(dp(1), 0xFFD7B76D.toInt())
            }
        }
        root.addView(shareInput, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            dp(52)
        ))

        // A styled TextView acts as the recalculate button; its enabled flag follows busy.
        val quoteButton = label("محاسبهٔ معامله", 16f).apply {
            gravity = Gravity.CENTER
            setTextColor(0xFFF2D27D.toInt())
            minHeight = dp(48)
        }
        root.addView(quoteButton)

        // Keeps this text until the quote that is requested automatically on show returns.
        val result = label("در حال دریافت محاسبه…")
        root.addView(result)

        root.addView(label("در فروش با پاداش، شرایط، مبدأ زمان و سقف رشد قبلی همراه کارت حفظ می‌شود. قیمت آگهی پس از ثبت ثابت است. مبلغ فروش و کارمزد با همان کیف پول مارکت تسویه می‌شود؛ برداشت نقدی جدیدی اضافه نمی‌شود.", 12f))

        // The positive button gets a null listener here. Its real handler is attached in the show
        // listener, which replaces the default click that would close the dialog.
        val dialog = AlertDialog.Builder(activity)
            .setTitle("فروش کارت با پاداش")
            .setView(ScrollView(activity).apply { addView(root) })
            .setNegativeButton("انصراف", null)
            .setPositiveButton("ثبت آگهی", null)
            .create()

        // Buttons are null before the dialog is shown, so every call before show only updates the
        // input and the recalculate button.
        fun updatePositiveButton() {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE)?.apply {
                // Listing needs an idle dialog, can_list true in the quote, and an input that
                // parses to exactly the quoted bonus_share_bps.
                isEnabled = !busy && quote?.optBoolean("can_list") == true &&
                    parseShareBps(shareInput) == quote?.optInt("bonus_share_bps")
            }
            shareInput.isEnabled = !posting
            quoteButton.isEnabled = !busy
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE)?.isEnabled = !posting
            dialog.setCancelable(!posting)
        }

        fun requestQuote() {
            // Invalid input clears the quote and shows guidance without any network call.
            val bps = parseShareBps(shareInput) ?: run {
                quote = null
                result.text = "درصدی بین صفر تا ۹۹ با حداکثر دو رقم اعشار وارد کن."
                updatePositiveButton()
                return
            }
            busy = true
            quote = null
            // Captures this request's generation so a later request or a dismiss can make this
            // response obsolete.
            val generation = ++quoteGeneration
            result.text = "در حال محاسبهٔ قیمت، کارمزد و صرفه‌جویی…"
            updatePositiveButton()

            activity.lifecycleScope.launch {
                val response = withContext(Dispatchers.IO) {
                    request(
                        "growth_sale_quote",
                        JSONObject()
                            .put("instance_id", instanceId)
                            .put("bonus_share_bps", bps)
                    )
                }
                // Obsolete responses return without clearing busy, because the newer request or
                // the closed dialog now owns that state.
                if (!dialog.isShowing || generation != quoteGeneration) return@launch

                busy = false
                // If the text changed during the request, the returned numbers describe a
                // different share, so they are not shown.
                if (parseShareBps(shareInput) != bps) {
                    result.text = "درصد عوض شده است؛ دوباره محاسبه کن."
                    updatePositiveButton()
                    return@launch
                }

                response.onSuccess { payload ->
                    val q = payload.optJSONObject("quote")
                    // A payload without a quote object leaves quote null, so listing stays
                    // disabled.
                    quote = q
                    if (q != null) {
                        val text = StringBuilder()
                        text.append("ارزش مبنا: ").append(money(q.optLong("principal_toman"))).append('\n')
                        text.append("پاداش جمع‌شده: ").append(money(q.optLong("earned_bonus_toman"))).append('\n')
                        text.append("سهم روی قیمت: ").append(money(q.optLong("premium_toman"))).append('\n')
                        text.append("قیمت فروش: ").append(money(q.optLong("price_toman"))).append('\n')
                        text.append("کارمزد: ").append(money(q.optLong("fee_toman"))).append('\n')
                        text.append("خالص دریافتی تو: ").append(money(q.optLong("seller_net_toman")))
                        // isNull is true both for a missing key and for JSON null; in either case
                        // a warning replaces the profit line.
                        if (q.isNull("seller_profit_toman")) {
                            text.append("\nهزینهٔ خرید قبلی ثبت نشده؛ مبلغ خالص را با سود اشتباه نگیر.")
                        } else {
                            text.append("\nسود نسبت به آخرین خرید ثبت‌شده: ")
                                .append(money(q.optLong("seller_profit_toman")))
                        }
                        text.append("\nصرفه‌جویی بالقوهٔ خریدار: تا ")
                            .append(money(q.optLong("buyer_saving_max_toman")))
                        text.append("\nمبلغ خرید لازم برای مصرف کامل پاداش، پس از تخفیف: ")
                            .append(money(q.optLong("full_bonus_minimum_purchase_toman")))
                        if (!q.optBoolean("can_list")) {
                            text.append("\n\n").append(q.optString("unavailable_reason"))
                            // Defaults to -1 so the hint is hidden unless the server gives an
                            // in-range value; for example, 1250 shows as 12.5.
                            val minimumShare = q.optInt("minimum_share_bps_for_profit", -1)
                            if (minimumShare in 0..9900) {
                                text.append("\nحداقل سهم پیشنهادی برای سود پس از کارمزد: ")
                                    .append(nf.format(minimumShare / 100.0)).append("٪")
                            }
                        }
                        result.text = text.toString()
                    }
                }.onFailure {
                    result.text = it.message ?: "محاسبه انجام نشد؛ دوباره تلاش کن."
                }
                updatePositiveButton()
            }
        }

        // تغییر درصد، قیمت محاسبه‌شده و کلید ثبت را باطل می‌کند.
        shareInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun afterTextChanged(s: Editable?) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                quote = null
                idempotencyKey = null
                updatePositiveButton()
            }
        })

        quoteButton.setOnClickListener { requestQuote() }

        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                // Rechecks the same conditions as the enabled state, since a click can race with a
                // state change.
                val shown = quote ?: return@setOnClickListener
                if (busy || parseShareBps(shareInput) != shown.optInt("bonus_share_bps")) {
                    return@setOnClickListener
                }
                // Reusing the key after a failed post lets the server treat a retry of the same
                // listing as the same request.
                val key = idempotencyKey ?: "android:growth:${UUID.randomUUID()}".also {
                    idempotencyKey = it
                }
                busy = true
                posting = true
                updatePositiveButton()
                result.text = "در حال ثبت آگهی…"
                activity.lifecycleScope.launch {
                    val response = withContext(Dispatchers.IO) {
                        request(
                            "list_with_growth",
                            JSONObject()
                                .put("instance_id", instanceId)
                                .put("bonus_share_bps", shown.optInt("bonus_share_bps"))
                                .put("quote_hash", shown.optString("quote_hash"))
                                .put("idempotency_key", key)
                        )
                    }
                    // Flags are reset before the isShowing check so that state stays consistent
                    // even if the dialog was closed.
                    busy = false
                    posting = false
                    if (!dialog.isShowing) return@launch
                    response.onSuccess {
                        dialog.dismiss()
                        onListed()
                    }.onFailure {
                        // On failure the quote and key are kept, so the user can retry the same
                        // listing.
                        result.text = (it.message ?: "ثبت آگهی انجام نشد.") +
                            "\nبرای بررسی وضعیت، کارت‌های من را تازه‌سازی کن."
                        updatePositiveButton()
                    }
                }
            }
            // The positive button exists only once shown, so its enabled state is applied here
            // before the first quote is requested.
            updatePositiveButton()
            requestQuote()
        }
        // Makes any in-flight quote response obsolete; listing responses instead check isShowing.
        dialog.setOnDismissListener { quoteGeneration++ }
        dialog.show()
    }
}
