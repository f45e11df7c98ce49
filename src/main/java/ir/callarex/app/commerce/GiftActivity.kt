/*
 * Shows a gift screen in two modes. If the intent carries a gift_url extra, it lets the sender
 * share or copy that link. Otherwise it reads a token from the intent data, fetches a preview from
 * the server and lets a signed-in recipient claim the gift. A claim stores the returned book JSON
 * in claimedBook, and then downloadGift imports a secure copy through the application's
 * publication client. The busy flag gates every button made by button(), so taps during a claim or
 * download are ignored.
 */
package ir.callarex.app.commerce

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.google.android.material.button.MaterialButton
import ir.callarex.app.Application
import ir.callarex.app.MainActivity
import ir.callarex.app.R
import ir.callarex.app.auth.LoginActivity
import ir.callarex.app.security.SecureDownloadState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

class GiftActivity : AppCompatActivity() {
    private val client by lazy { CommerceClient(this) }
    /**
     * Set from the launching intent's data in onCreate; loadPreview only accepts exactly 64
     * lowercase hex characters.
     */
    private var token = ""
    private val body by lazy {
        // The single column that label() and button() append to, so views appear in the order
        // those calls run.
        LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_HORIZONTAL; setPadding(32, 70, 32, 70); background = GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, intArrayOf(0xFF473268.toInt(), 0xFF171128.toInt())) }
    }
    private val status by lazy { label("در حال باز کردن هدیه…", 15f) }
    private var busy = false
    /**
     * Non-null once a claim succeeds, which lets a later tap or retry skip the claim request and
     * go straight to downloading.
     */
    private var claimedBook: JSONObject?= null
    /**
     * The bare status reference forces the lazy label into existence here, placing it directly
     * under the heading before any mode-specific views.
     */
    override fun onCreate(savedInstanceState: Bundle?) { super.onCreate(savedInstanceState); supportActionBar?.hide(); token = GiftLinks.token(intent.data); setContentView(ScrollView(this).apply { setBackgroundColor(0xFF171128.toInt()); addView(body) }); body.addView(GiftArtView(this), LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 280)); label("یک داستان، هدیه‌ای برای شما", 25f); status
        // The gift_url extra selects sender mode; a deep link without it goes to the recipient
        // preview.
        if (intent.hasExtra("gift_url")) renderSender() else loadPreview() }
    private fun label(text:String,size:Float=17f)=TextView(this).apply{this.text=text; textSize=size; gravity=Gravity.CENTER; setTextColor(0xFFFFFFFF.toInt()); setPadding(12,16,12,16); if(size>=23f) setTypeface(typeface,Typeface.BOLD); body.addView(this,LinearLayout.LayoutParams(-1,-2))}
    /**
     * Clicks arriving while busy is true are dropped, not queued.
     */
    private fun button(text:String,click:()->Unit) { body.addView(MaterialButton(this).apply{this.text=text;isAllCaps=false;setOnClickListener{if(!busy)click()}}, LinearLayout.LayoutParams(-1,-2).apply{topMargin=16}) }
    private fun renderSender() { val url=intent.getStringExtra("gift_url").orEmpty(); status.text="هدیه شما آماده است. لینک را برای کسی که دوست دارید بفرستید."; label(intent.getStringExtra("book_title").orEmpty(),22f); button("ارسال لینک هدیه") { startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).apply{type="text/plain"; putExtra(Intent.EXTRA_TEXT,"یک کتاب از کتابستان خیال برایت هدیه دارم 🎁\n$url")},"اشتراک‌گذاری هدیه")) }; button("کپی لینک") { getSystemService(Context.CLIPBOARD_SERVICE).let {(it as ClipboardManager).setPrimaryClip(ClipData.newPlainText("هدیه کتاب",url)); status.text="لینک هدیه کپی شد."} }; button("هدیه‌های ارسال‌شده من") { startActivity(Intent(this,CommerceHubActivity::class.java).putExtra("mode","gifts")) }; button("بازگشت") { finish() } }
    /**
     * A 64-character lowercase hex token passes; uppercase letters or 63 characters show the
     * invalid-link text with no network call.
     */
    private fun loadPreview() { if(!Regex("[a-f0-9]{64}").matches(token)){ status.text="لینک هدیه معتبر نیست."; return }
        // The request runs on Dispatchers.IO, and the result handlers resume on the lifecycle
        // scope's main thread to build views; the message label is added only when non-blank.
        lifecycleScope.launch { runCatching { withContext(Dispatchers.IO){ client.call("gift_preview",mapOf("token" to token)) } }.onSuccess { val gift=it.getJSONObject("gift"); status.text="از طرف ${gift.optString("sender_name")}"; label(gift.optString("title"),24f); if(gift.optString("message").isNotBlank()) label(gift.optString("message")); label("این هدیه پس از دریافت، برای همیشه متعلق به حساب شماست.",14f); button("باز کردن و دریافت هدیه") { receiveGift() } }.onFailure { status.text=it.message } } }
    /**
     * With no saved phone, the token is kept as pending_gift in commerce_state before opening
     * login, and the user must tap again afterwards.
     */
    private fun receiveGift() { val phone=getSharedPreferences("user_session",MODE_PRIVATE).getString("phone","").orEmpty(); if(phone.isBlank()){ getSharedPreferences("commerce_state",MODE_PRIVATE).edit().putString("pending_gift",token).apply(); startActivity(Intent(this,LoginActivity::class.java)); status.text="ابتدا وارد شوید و سپس دکمه دریافت هدیه را بزنید."; return }
        // busy is set before either path starts, so repeat taps are ignored while work runs.
        busy=true; if(claimedBook!=null){ lifecycleScope.launch { downloadGift() }; return }
        // On failure busy is cleared so the button works again; on success busy stays set until
        // downloadGift finishes.
        lifecycleScope.launch { runCatching { withContext(Dispatchers.IO){ client.call("claim_gift",mapOf("token" to token)) } }.onSuccess { claimedBook=it.getJSONObject("book"); status.text=it.optString("message"); downloadGift() }.onFailure { status.text=it.message; busy=false } } }
    /**
     * Returns at once if nothing was claimed. Progress callbacks may come off the main thread, so
     * status is set via runOnUiThread; a content_format of audio sets the import's audio flag.
     */
    private suspend fun downloadGift() { val book=claimedBook ?: return; runCatching { (application as Application).securePublicationClient.downloadAndImportGift(book.optString("id"), book.optString("image"), book.optString("content_format")=="audio") { state -> runOnUiThread { status.text=if(state is SecureDownloadState.Failed) "هدیه در حساب شما ثبت شد. دریافت فایل را دوباره امتحان کنید." else "هدیه دریافت شد؛ در حال افزودن نسخه امن به کتابخانه…" } } }
        .onSuccess { status.text="کتاب به کتابخانه شما اضافه شد. مطالعه خوبی داشته باشید!"; busy=false; button("رفتن به کتابخانه") { startActivity(Intent(this,MainActivity::class.java).putExtra("ketabestan.open_tab",R.id.tab_bookshelf)); finish() } }
        .onFailure { status.text="مالکیت هدیه در حساب شما ثبت شد؛ دانلود فایل ناموفق بود."; busy=false; button("تلاش دوباره برای دانلود") { busy=true; lifecycleScope.launch { downloadGift() } } } }
}
