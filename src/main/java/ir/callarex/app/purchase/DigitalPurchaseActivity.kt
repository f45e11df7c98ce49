/*
 * Shows a book's title and cover from the launching Intent, asks a server whether the signed-in
 * phone number already owns that book, and then either opens the reader or reveals a buy button.
 * onCreate fills bookId, bookTitle and bookCover before it calls checkPurchaseStatus, and every
 * later request reads those fields, so they must be set first. A tap on the buy button posts the
 * phone and book id as form fields to the purchase endpoint. A successful reply opens the reader
 * with the id converted to Long and finishes this screen.
 */
package ir.callarex.app.purchase

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.squareup.picasso.Picasso
import ir.callarex.app.R
import ir.callarex.app.auth.LoginActivity
import ir.callarex.app.reader.ReaderActivityContract
import ir.callarex.app.utils.SessionManager
import ir.callarex.app.utils.applySafeContentInsets
import org.json.JSONObject

class DigitalPurchaseActivity : AppCompatActivity() {

    /**
     * Kept as a String because it comes from an Intent extra and is sent as a form field; it is
     * empty when the extra is missing.
     */
    private var bookId: String = ""
    private var bookTitle: String = ""
    private var bookCover: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_digital_purchase)
        // Takes the first child of the content frame, which is the root view inflated by
        // setContentView, so the call must come after setContentView.
        val rootView = findViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0)
            applySafeContentInsets(rootView, true)


        // گرفتن اطلاعات از Intent
        bookId = intent.getStringExtra("book_id") ?: ""
        bookTitle = intent.getStringExtra("book_title") ?: ""
        bookCover = intent.getStringExtra("book_cover")

        findViewById<TextView>(R.id.book_title_view).text = bookTitle
        // The cover is loaded only when the extra was supplied; Picasso fills the ImageView
        // asynchronously after onCreate returns.
        bookCover?.let {
            Picasso.get().load(it).into(findViewById<ImageView>(R.id.book_cover_view))
        }

        checkPurchaseStatus()
    }

    private fun handlePaymentSuccess(phone: String, bookId: Int) {
        val url = "https://shop.example/api/purchase.php"

        val request = object : StringRequest(Request.Method.POST, url,

            Response.Listener { response ->
                checkPurchaseStatus(phone, bookId)
            },
            Response.ErrorListener { error ->
                Toast.makeText(this, "خطا در ثبت خرید", Toast.LENGTH_SHORT).show()
            }
        ) {
            override fun getParams(): MutableMap<String, String> {
                return mutableMapOf(
                    "phone" to phone,
                    "book_id" to bookId.toString()
                )
            }
        }

        Volley.newRequestQueue(this).add(request)
    }

    private fun checkPurchaseStatus(phone: String, bookId: Int) {
        val url = "https://shop.example/api/check_purchase.php"

        val request = object : StringRequest(Request.Method.POST, url,

            Response.Listener { response ->
                val json = org.json.JSONObject(response)
                if (json.getBoolean("purchased")) {
                    // رفتن به صفحه Reader
                    startActivity(ReaderActivityContract().createIntent(this, ReaderActivityContract.Arguments(bookId.toLong())))
                    finish()
                } else {
                    Toast.makeText(this, "خرید تأیید نشد!", Toast.LENGTH_SHORT).show()
                }
            },
            Response.ErrorListener { error ->
                Toast.makeText(this, "خطا در بررسی خرید", Toast.LENGTH_SHORT).show()
            }
        ) {
            override fun getParams(): MutableMap<String, String> {
                return mutableMapOf(
                    "phone" to phone,
                    "book_id" to bookId.toString()
                )
            }
        }

        Volley.newRequestQueue(this).add(request)
    }


    private fun checkPurchaseStatus() {
        val phone = SessionManager.currentPhone
        // Guards against both null and an empty string, because the phone number is the account
        // key sent to the server. Without it the user is sent to login and this screen closes, so
        // no request is queued.
        if (phone.isNullOrEmpty()) {
            Toast.makeText(this, "برای خرید باید وارد حساب شوید.", Toast.LENGTH_SHORT).show()
            startActivity(Intent(this, LoginActivity::class.java))
            finish()
            return
        }

        val queue = Volley.newRequestQueue(this)
        val url = "https://shop.example/api/check_purchase.php"

        val stringRequest = object : StringRequest(Request.Method.POST, url,
            Response.Listener { response ->
                try {
                    val json = JSONObject(response)
                    // optBoolean with a false default treats a missing "purchased" key the same as
                    // "not purchased". For example, the reply {} shows the buy button instead of
                    // throwing.
                    if (json.optBoolean("purchased", false)) {
                        openBookReader()
                    } else {
                        showPurchaseButton()
                    }
                } catch (e: Exception) {
                    Toast.makeText(this, "خطا در پردازش پاسخ سرور", Toast.LENGTH_SHORT).show()
                }
            },
            Response.ErrorListener {
                Toast.makeText(this, "خطا در اتصال به سرور", Toast.LENGTH_LONG).show()
            }
        ) {
            // Volley sends these pairs as a form-encoded POST body, for example
            // phone=...&book_id=42.
            override fun getParams(): Map<String, String> {
                return hashMapOf(
                    "phone" to phone,
                    "book_id" to bookId
                )
            }
        }

        queue.add(stringRequest)
    }

    private fun showPurchaseButton() {
        val buyButton = findViewById<View>(R.id.purchase_button)
        buyButton.visibility = View.VISIBLE
        // Setting the listener again replaces any earlier one, so a repeated call still leaves one
        // handler. Each tap queues a new purchase request.
        buyButton.setOnClickListener {
            doPurchase()
        }
    }

    private fun doPurchase() {
        // Unlike checkPurchaseStatus, this only returns early on null. It returns without showing
        // any message.
        val phone = SessionManager.currentPhone ?: return
        Log.d("Purchase", "phone=$phone , book_id=$bookId")

        val queue = Volley.newRequestQueue(this)
        val url = "https://shop.example/api/purchase.php"

        val stringRequest = object : StringRequest(Request.Method.POST, url,
            Response.Listener { response ->
                try {
                    val json = JSONObject(response)
                    val success = json.optBoolean("success")
                    if (success) {
                        Toast.makeText(this, "خرید موفق!", Toast.LENGTH_SHORT).show()
                        openBookReader()
                    } else {
                        // Shows the server's own "message" when present, and falls back to a fixed
                        // text when the key is absent.
                        val message = json.optString("message", "خرید ناموفق")
                        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
                        Log.e("Purchase", "Error: $response")
                    }
                } catch (e: Exception) {
                    Toast.makeText(this, "پاسخ نامعتبر از سرور", Toast.LENGTH_SHORT).show()
                    Log.e("Purchase", "Exception parsing response: ${e.message}")
                }
            },
            Response.ErrorListener { error ->
                Toast.makeText(this, "خطا در اتصال به سرور", Toast.LENGTH_SHORT).show()
                Log.e("Purchase", "Volley error: ${error.message}")
            }
        ) {
            override fun getParams(): Map<String, String> {
                return hashMapOf(
                    "phone" to phone,
                    "book_id" to bookId
                )
            }
        }

        queue.add(stringRequest)
    }

    /**
     * Both the ownership check and a successful purchase end here.
     */
    private fun openBookReader() {
        // The reader takes only its Long "bookId".
        startActivity(ReaderActivityContract().createIntent(this, ReaderActivityContract.Arguments(bookId.toLong())))
        // Finishing removes the purchase screen from the back stack, so pressing back from the
        // reader does not return here.
        finish()
    }
}
