/*
 * Support form that checks four fields on submit, then sends them as a POST through the shared
 * queue and shows the server's message in a snackbar. The phone field is filled from
 * SessionManager, which is set up first. Submit stays disabled while a request runs and is enabled
 * again in both callbacks. On success only subject and message are cleared, so name and phone
 * remain for another request. onDestroyView cancels pending requests by tag.
 */
package ir.callarex.app.services

import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import androidx.fragment.app.Fragment
import com.android.volley.RequestQueue
import com.android.volley.toolbox.StringRequest
import com.google.android.material.button.MaterialButton
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textfield.TextInputEditText
import ir.callarex.app.R
import ir.callarex.app.utils.SessionManager
import org.json.JSONObject

/** فرم ارسال درخواست پشتیبانی */
class SupportFragment : Fragment(R.layout.fragment_support) {
    private var requests: RequestQueue? = null

    private var requestTag: Any = Any()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requests = ServiceRequests.queue(requireContext())
        requestTag = Any()
        // Must run before currentPhone is read a few lines below.
        SessionManager.init(requireContext())

        val name = view.findViewById<TextInputEditText>(R.id.supportName)
        val phone = view.findViewById<TextInputEditText>(R.id.supportPhone)
        val subject = view.findViewById<TextInputEditText>(R.id.supportSubject)
        val message = view.findViewById<TextInputEditText>(R.id.supportMessage)
        val submit = view.findViewById<MaterialButton>(R.id.supportSubmit)
        val progress = view.findViewById<ProgressBar>(R.id.supportProgress)
        // A missing session phone leaves the field empty.
        phone.setText(SessionManager.currentPhone.orEmpty())

        submit.setOnClickListener {
            val fullName = name.text?.toString()?.trim().orEmpty()
            val phoneText = phone.text?.toString()?.trim().orEmpty()
            val subjectText = subject.text?.toString()?.trim().orEmpty()
            val messageText = message.text?.toString()?.trim().orEmpty()
            // Every field is checked on each tap, without stopping at the first error, so all
            // errors appear together; setting null clears an earlier error.
            name.error = if (fullName.isBlank()) getString(R.string.support_required_error) else null
            // After trimming, the value must be exactly 11 digits starting with 09; ten digits, a
            // leading +, or inner spaces fail.
            phone.error = if (!Regex("^09\\d{9}$").matches(phoneText)) {
                getString(R.string.support_phone_error)
            } else null
            subject.error = if (subjectText.isBlank()) getString(R.string.support_required_error) else null
            // The trimmed message must have at least 10 characters; nine fail.
            message.error = if (messageText.length < 10) getString(R.string.support_message_error) else null
            // Reads back the errors just set, so any failed check stops the request.
            if (listOf(name.error, phone.error, subject.error, message.error).any { it != null }) {
                return@setOnClickListener
            }
            // Disabling submit stops duplicate sends while a request is in flight.
            submit.isEnabled = false
            progress.visibility = View.VISIBLE

            val request = object : StringRequest(
                Method.POST,
                SUPPORT_URL,
                StringRequest@{ raw ->
                    if (!isAdded || view !== this.view) return@StringRequest
                    submit.isEnabled = true
                    progress.visibility = View.GONE
                    val response = runCatching { JSONObject(raw) }.getOrNull()
                    // Only an explicit success true counts; a malformed body or a missing flag
                    // counts as failure.
                    val ok = response?.optBoolean("success") == true
                    // The server's message is shown whether or not the request succeeded; a blank
                    // or missing one falls back to the network error text.
                    val text = response?.optString("message").orEmpty()
                        .ifBlank { getString(R.string.support_network_error) }
                    Snackbar.make(view, text, Snackbar.LENGTH_LONG).show()
                    if (ok) {
                        subject.text?.clear()
                        message.text?.clear()
                    }
                },
                StringRequest@{
                    if (!isAdded || view !== this.view) return@StringRequest
                    submit.isEnabled = true
                    progress.visibility = View.GONE
                    Snackbar.make(view, getString(R.string.support_network_error), Snackbar.LENGTH_LONG).show()
                }
            ) {
                // Volley form-encodes this map as the POST body; it holds the trimmed values
                // captured when validation passed.
                override fun getParams(): MutableMap<String, String> = mutableMapOf(
                    "full_name" to fullName,
                    "phone" to phoneText,
                    "subject" to subjectText,
                    "message" to messageText,
                    "category" to "app"
                )
            }
            // Tagged so that onDestroyView can cancel it.
            request.tag = requestTag
            requests?.add(request)
        }
    }

    override fun onDestroyView() {
        requests?.cancelAll(requestTag)
        requests = null
        super.onDestroyView()
    }

    private companion object {
        const val SUPPORT_URL = "https://library-app.example/api/support_request.php"
    }
}
