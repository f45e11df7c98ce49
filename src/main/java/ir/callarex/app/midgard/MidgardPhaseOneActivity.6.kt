package ir.callarex.app.midgard

import android.content.Intent
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.google.android.material.button.MaterialButton
import ir.callarex.app.catalogs.payment.CharacterCardCheckoutActivity
import ir.callarex.app.midgard.cards.CardCenterActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MidgardPhaseOneActivity : AppCompatActivity() {

    companion object

    private lateinit var panel: LinearLayout
    private lateinit var eyebrow: TextView
    private lateinit var titleView: TextView
    internal lateinit var bodyView: TextView
    private lateinit var primaryButton: MaterialButton
    private lateinit var secondaryButton: MaterialButton
    internal lateinit var loading: ProgressBar
    private lateinit var rankMapView: MidgardRankMapView
    private var busy: Boolean = false
    // Set once the faction prelude has been played through, whether or not narration succeeded.
    private var factionPreludePlayed: Boolean = false

    /** Most recent response, used when a step is shown without one. */
    internal var lastResponse: MidgardResponse? = null

    private fun showFactionPrelude(response: MidgardResponse?) {
        // Only a non-null response replaces the cached one, so a call with null keeps the earlier
        // response for later steps.
        if (response != null) lastResponse = response
        showCinematicLayer()
        panel.visibility = View.VISIBLE
        eyebrow.text = "گیتی نور و آتش"
        titleView.text = "تو هنوز بی‌تبار هستی"
        bodyView.text = "در حال آماده‌سازی خوانش تالار پیمان‌ها…"
        // Both buttons stay hidden until narration ends, so no action can start mid-reading.
        primaryButton.visibility = View.GONE
        secondaryButton.visibility = View.GONE
        loading.visibility = View.VISIBLE
        loading.isIndeterminate = true
        lifecycleScope.launch {
            runCatching {
                narrator.narrate(
                    listOf(
                        "شما به هیچ تباری تعلق ندارید. برای ورود به گیتی نور و آتش باید عضو یکی از تبارها شوید." +
                            " اگر جناح تبارها را نمی‌شناسید، از همان راهی که آمدید بازگردید."
                    ),
                    cacheKey = "faction",
                    onProgress = { sentence, index ->
                        eyebrow.text = "گروه راوی متنی • پیام ${index + 1}"
                        titleView.text = "تو هنوز بی‌تبار هستی"
                        bodyView.text = sentence
                    },
                    onFallback = { reason, _ ->
                        eyebrow.text = "گروه راوی متنی • خوانش بومی"
                        titleView.text = "تو هنوز بی‌تبار هستی"
                        bodyView.text = reason
                    },
                )
            }.onFailure { showError(it.message ?: "خوانش تالار پیمان‌ها کامل نشد.") }
            // runCatching swallows any narration failure, so this always runs and the buttons
            // always appear once narrate returns or throws.
            factionPreludePlayed = true
            loading.visibility = View.GONE
            titleView.text = "ورود به تالار پیمان‌ها"
            bodyView.text = "شما به هیچ تباری تعلق ندارید. برای ورود به گیتی نور و آتش باید عضو یکی از تبارها شوید." +
                " اگر جناح تبارها را نمی‌شناسید، از همان راهی که آمدید بازگردید."
            primaryButton.visibility = View.VISIBLE
            primaryButton.isEnabled = true
            primaryButton.text = "انتخاب تبار"
            primaryButton.setOnClickListener {
                // The captured response may be null; lastResponse is then read at click time, not
                // when the listener is set.
                showFactionSelection(response ?: lastResponse)
            }
            secondaryButton.visibility = View.VISIBLE
            secondaryButton.text = "بازگشت از همان راه"
            secondaryButton.setOnClickListener { finish() }
        }
    }

    private fun showRankAndEntryPayment(response: MidgardResponse?) {
        if (response != null) lastResponse = response
        showRankLayer()
        // Entry data comes from this response, else from the cached one.
        val entry = response?.entry ?: lastResponse?.entry
        rankMapView.bind(entry?.rank_path)
        val factionTitle = response?.faction?.title ?: store.factionTitle ?: "تبار انتخاب‌شده"
        val rankTitle = entry?.rank_path?.current_title ?: "دانش‌آموز سارگِن"
        // The price shown and the price passed to checkout are the same value: the server entry
        // price, else the stored one.
        val price = entry?.price_toman ?: store.entryPriceToman
        eyebrow.text = "$factionTitle • جایگاه جادویی"
        titleView.text = rankTitle
        bodyView.text = "جایگاه تو روی نقشه زنده\u0654 مراتب مشخص شده است.\n\nبرای ورود به داستان، حساب خود را با یکی از کارت‌های شخصیت آماده کن. بهای ورودی: ${formatToman(price)}"
        primaryButton.visibility = View.VISIBLE
        // Disabled while busy so a second checkout cannot start during the post-payment refresh.
        primaryButton.isEnabled = !busy
        primaryButton.text = "انتخاب کارت شخصیت و پرداخت"
        primaryButton.setOnClickListener { launchEntryCardPayment(price) }
        secondaryButton.visibility = View.VISIBLE
        secondaryButton.text = "مدیریت کارت‌های من"
        secondaryButton.setOnClickListener { startActivity(Intent(this, CardCenterActivity::class.java)) }
    }

    private fun launchEntryCardPayment(price: Long) {
        val intent = Intent(this, CharacterCardCheckoutActivity::class.java)
            .putExtra("card_checkout_product_type", "last_soldier_entry")
            .putExtra("card_checkout_product_reference", "LAST_SOLDIER_S1")
            .putExtra("card_checkout_product_title", "ورودی آخرین سرباز • ${formatToman(price)}")
        entryPaymentLauncher.launch(intent)
    }

    /**
     * Registered as a property initializer so registration happens before the activity starts, as
     * the Activity Result API requires.
     */
    private val entryPaymentLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            // Any of these three codes counts as paid; every other result, cancel included, only
            // shows the toast and leaves the screen as it was.
            if (it.resultCode in listOf(
                    CharacterCardCheckoutActivity.RESULT_ENTRY_ACTIVATED,
                    CharacterCardCheckoutActivity.RESULT_ENTRY_PAID,
                    CrystalWalletActivity.RESULT_MIDGARD_ENTRY_PAID
                )
            ) {
                refreshAfterEntryPaid()
            } else {
                Toast.makeText(this, "پرداخت کامل نشد. هیچ چالش صحنه‌ای باز نشد.", Toast.LENGTH_SHORT).show()
            }
        }

    private fun refreshAfterEntryPaid() {
        setBusy(true, "ورود تأیید شد؛ خوانش میدگاردِ شخصی باز می‌شود…")
        lifecycleScope.launch {
            try {
                val response = withContext(Dispatchers.IO) { client.bootstrap(telegramUserId) }
                // Saved before rendering so the store already holds the new state when showState
                // reads it.
                store.save(response)
                showState(response)
            } catch (error: Exception) {
                showError(error.message ?: "تأیید ورود انجام نشد.")
            } finally {
                // Runs on success and on failure, so the busy state never sticks.
                setBusy(false)
            }
        }
    }

}
