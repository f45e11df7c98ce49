/*
 * Shows an About screen that first fills its views with bundled string resources and then replaces
 * them with text fetched as JSON over Volley. onViewCreated looks up the views, binds the local
 * defaults, loads the default seal markup and starts the request. On success, the response handler
 * rebinds the text, the action buttons, the seal and optionally the logo. On failure, it keeps the
 * defaults and shows a toast. The request queue created per load is cancelled and stopped in
 * onDestroyView, so pending callbacks are dropped once the view is gone.
 */
package ir.callarex.app.about

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.core.view.isVisible
import androidx.fragment.app.Fragment

import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.Volley
import com.squareup.picasso.Picasso

import ir.callarex.app.R

import org.json.JSONObject

class AboutFragment : Fragment() {

    companion object {
        private const val ABOUT_URL = "https://shop.example/api/about_page.php"
    }

    private var aboutTitle: TextView? = null
    private var aboutSubtitle: TextView? = null
    private var aboutBody: TextView? = null
    private var aboutHighlights: TextView? = null
    private var aboutWebsite: Button? = null
    private var aboutPhone: Button? = null
    private var aboutEmail: Button? = null
    private var aboutVersion: TextView? = null
    private var aboutLogo: ImageView? = null
    private var aboutProgress: ProgressBar? = null
    private var aboutEnamad: WebView? = null
    /**
     * Set only by loadRemoteAbout and cleared in onDestroyView, so it holds the queue of the
     * current view's single pending load, if any.
     */
    private var requestQueue: RequestQueue? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View =
        inflater.inflate(R.layout.fragment_about, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        aboutTitle = view.findViewById(R.id.aboutTitle)
        aboutSubtitle = view.findViewById(R.id.aboutSubtitle)
        aboutBody = view.findViewById(R.id.aboutBody)
        aboutHighlights = view.findViewById(R.id.aboutHighlights)
        aboutWebsite = view.findViewById(R.id.aboutWebsiteButton)
        aboutPhone = view.findViewById(R.id.aboutPhoneButton)
        aboutEmail = view.findViewById(R.id.aboutEmailButton)
        aboutVersion = view.findViewById(R.id.aboutVersionValue)
        aboutLogo = view.findViewById(R.id.aboutLogo)
        aboutProgress = view.findViewById(R.id.aboutProgress)
        aboutEnamad = view.findViewById(R.id.aboutEnamadWebView)

        // Lets links inside the body text respond to taps instead of being plain styled text.
        aboutBody?.movementMethod = LinkMovementMethod.getInstance()
        aboutVersion?.text = "3.2.4"
        aboutLogo?.setImageResource(R.drawable.ketabestan_brand_logo)

        // Defaults are bound before the network call so the screen is complete while the request
        // is pending and stays complete if it fails.
        bindDefaults()
        configureEnamad(defaultEnamadHtml())
        loadRemoteAbout()
    }

    private fun bindDefaults() {
        aboutTitle?.text = getString(R.string.about_default_title)
        aboutSubtitle?.text = getString(R.string.about_default_subtitle)
        aboutBody?.text = getString(R.string.about_default_body)
        aboutHighlights?.text = getString(R.string.about_default_highlights)

        val defaultWebsite = getString(R.string.about_default_website)
        val defaultPhone = getString(R.string.about_default_phone)
        val defaultEmail = getString(R.string.about_default_email)
        bindActionButtons(defaultWebsite, defaultPhone, defaultEmail)
    }

    private fun bindActionButtons(
        website: String,
        phone: String,
        email: String
    ) {
        // A blank value hides its button, but the listener is still attached; the openUrl,
        // dialPhone and sendEmail guards return early on blank input.
        aboutWebsite?.apply {
            isVisible = website.isNotBlank()
            text = getString(R.string.about_action_website, website)
            setOnClickListener { openUrl(website) }
        }

        aboutPhone?.apply {
            isVisible = phone.isNotBlank()
            text = getString(R.string.about_action_phone, phone)
            setOnClickListener { dialPhone(phone) }
        }

        aboutEmail?.apply {
            isVisible = email.isNotBlank()
            text = getString(R.string.about_action_email, email)
            setOnClickListener { sendEmail(email) }
        }
    }

    private fun loadRemoteAbout() {
        aboutProgress?.isVisible = true
        val request = JsonObjectRequest(
            Request.Method.GET,
            ABOUT_URL,
            null,
            { response ->
                aboutProgress?.isVisible = false
                // A missing or non-object "about" entry becomes an empty object, so every
                // optString below falls back to its local default.
                val payload = response.optJSONObject("about") ?: JSONObject()

                // The optString fallback covers only an absent key; a present but blank value
                // survives it. For example, "title": "  " trims to "", and ifBlank then restores
                // the default title.
                val title = payload.optString("title", getString(R.string.about_default_title)).trim()
                val subtitle = payload.optString("subtitle", getString(R.string.about_default_subtitle)).trim()
                val body = payload.optString("body", getString(R.string.about_default_body)).trim()
                val highlights = payload.optString("highlights_text", getString(R.string.about_default_highlights)).trim()
                // Unlike the text fields, website, phone and email are not re-defaulted when
                // blank, so a blank value from the server hides that button.
                val website = payload.optString("website_url", getString(R.string.about_default_website)).trim()
                val phone = payload.optString("support_phone", getString(R.string.about_default_phone)).trim()
                val email = payload.optString("support_email", getString(R.string.about_default_email)).trim()
                // The empty fallback means the bundled logo from onViewCreated is kept unless the
                // server supplies a URL.
                val logoUrl = payload.optString("logo_url", "").trim()
                val enamadHtml = payload.optString("enamad_html", defaultEnamadHtml()).trim()

                aboutTitle?.text = title.ifBlank { getString(R.string.about_default_title) }
                aboutSubtitle?.text = subtitle.ifBlank { getString(R.string.about_default_subtitle) }
                aboutBody?.text = body.ifBlank { getString(R.string.about_default_body) }
                aboutHighlights?.text = highlights.ifBlank { getString(R.string.about_default_highlights) }

                bindActionButtons(website, phone, email)
                // The same blank rule applies to the seal: empty or whitespace-only markup reverts
                // to defaultEnamadHtml.
                configureEnamad(if (enamadHtml.isBlank()) defaultEnamadHtml() else enamadHtml)

                if (logoUrl.isNotBlank()) {
                    // The placeholder and error images are the bundled logo, so the logo never
                    // goes empty while the image loads or if loading fails.
                    Picasso.get()
                        .load(logoUrl)
                        .placeholder(R.drawable.ketabestan_brand_logo)
                        .error(R.drawable.ketabestan_brand_logo)
                        .into(aboutLogo)
                }
            },
            {
                // Nothing is rebound here, so the defaults from bindDefaults stay on screen.
                aboutProgress?.isVisible = false
                Toast.makeText(requireContext(), R.string.about_fallback_to_local, Toast.LENGTH_SHORT).show()
            }
        )
        // The queue is built on the application context so it holds no reference to the hosting
        // activity; also() adds the request and keeps the queue for cancelling.
        requestQueue = Volley.newRequestQueue(requireContext().applicationContext).also { it.add(request) }
    }

    override fun onDestroyView() {
        // The filter accepts every request. Volley does not deliver callbacks for cancelled
        // requests, so neither handler touches views after destruction.
        requestQueue?.cancelAll(RequestQueue.RequestFilter { true })
        requestQueue?.stop()
        requestQueue = null
        super.onDestroyView()
    }

    // Wraps the trust seal markup in a minimal transparent RTL page with scripts disabled.
    private fun configureEnamad(rawHtml: String) {
        // Returns without doing anything if the layout has no seal WebView.
        val webView = aboutEnamad ?: return
        // A fully transparent color lets the fragment's background show behind the seal.
        webView.setBackgroundColor(0x00000000)
        webView.settings.javaScriptEnabled = false
        webView.settings.domStorageEnabled = false
        webView.isVerticalScrollBarEnabled = false
        webView.isHorizontalScrollBarEnabled = false
        // The base URL gives the page that origin, so relative references in the markup resolve
        // against it. The null last argument leaves no history URL.
        webView.loadDataWithBaseURL(
            "https://trustseal.enamad.ir/",
            """
            <html dir="rtl"><head><meta charset="utf-8" />
            <style>
                body{margin:0;padding:0;background:transparent;text-align:center;font-family:sans-serif;}
                img{max-width:140px;height:auto;display:inline-block;}
                a{text-decoration:none;display:inline-block;}
            </style></head><body>$rawHtml</body></html>
        """.trimIndent(),
            "text/html",
            "UTF-8",
            null
        )
    }

    /**
     * Uri.parse does not validate the text, so malformed input surfaces as
     * ActivityNotFoundException or as the receiving app's own handling.
     */
    private fun openUrl(url: String) {
        if (url.isBlank()) return
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (_: ActivityNotFoundException) {
            Toast.makeText(requireContext(), R.string.about_no_handler, Toast.LENGTH_SHORT).show()
        }
    }

    private fun dialPhone(phone: String) {
        if (phone.isBlank()) return
        try {
            // ACTION_DIAL only opens the dialer with the number filled in; it places no call and
            // needs no call permission.
            startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$phone")))
        } catch (_: ActivityNotFoundException) {
            Toast.makeText(requireContext(), R.string.about_no_handler, Toast.LENGTH_SHORT).show()
        }
    }

    private fun sendEmail(email: String) {
        if (email.isBlank()) return
        try {
            // ACTION_SENDTO with a mailto URI limits the chooser to apps that handle email
            // addresses.
            startActivity(Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:$email")))
        } catch (_: ActivityNotFoundException) {
            Toast.makeText(requireContext(), R.string.about_no_handler, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Used both when the view is first shown and whenever the server omits the seal markup or
     * sends it blank.
     */
    private fun defaultEnamadHtml(): String {
        return """<a referrerpolicy="origin" target="_blank" href="https://trustseal.enamad.ir/?id=000000&amp;Code=YOUR_ENAMAD_CODE">
    <img referrerpolicy="origin" src="https://trustseal.enamad.ir/logo.aspx?id=000000&amp;Code=YOUR_ENAMAD_CODE" alt="اینماد فروشگاه نمونه" style="cursor:pointer" code="YOUR_ENAMAD_CODE" />
</a>"""
    }
}
