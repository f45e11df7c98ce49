/*
 * Collects a partnership application form, validates it locally, and POSTs the fields with Volley
 * to a fixed endpoint. The request queue and a per-view tag are set up in onViewCreated, and
 * onDestroyView uses that tag to cancel pending requests. While a request is in flight, the submit
 * button is disabled and the progress bar shown. Both are restored by whichever listener fires,
 * and each listener first checks that the view it captured is still the fragment's current view.
 */
package ir.callarex.app.services

import android.os.Bundle
import android.util.Patterns
import android.view.View
import android.widget.ProgressBar
import android.widget.Spinner
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.google.android.material.button.MaterialButton
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textfield.TextInputEditText
import ir.callarex.app.R
import ir.callarex.app.utils.SessionManager
import org.json.JSONObject

class CollaborationFragment : Fragment(R.layout.fragment_collaboration) {

    private var requests: RequestQueue? = null
    /**
     * Identity object only; requests are tagged with it so cancelAll removes exactly this view's
     * submissions.
     */
    private var requestTag: Any = Any()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requests = ServiceRequests.queue(requireContext())
        // A fresh tag per view means a request from an earlier view instance, which has already
        // been cancelled, never shares a tag with new ones.
        requestTag = Any()
        // Must run before currentPhone is read below.
        SessionManager.init(requireContext())

        val typeSpinner = view.findViewById<Spinner>(R.id.collaborationType)
        val nameInput = view.findViewById<TextInputEditText>(R.id.collaborationName)
        val phoneInput = view.findViewById<TextInputEditText>(R.id.collaborationPhone)
        val emailInput = view.findViewById<TextInputEditText>(R.id.collaborationEmail)
        val organizationInput = view.findViewById<TextInputEditText>(R.id.collaborationOrganization)
        val portfolioInput = view.findViewById<TextInputEditText>(R.id.collaborationPortfolio)
        val messageInput = view.findViewById<TextInputEditText>(R.id.collaborationMessage)
        val submitButton = view.findViewById<MaterialButton>(R.id.collaborationSubmit)
        val progressBar = view.findViewById<ProgressBar>(R.id.collaborationProgress)

        // Prefills the phone from the session, or leaves it empty when no phone is stored.
        phoneInput.setText(SessionManager.currentPhone.orEmpty())
        submitButton.setOnClickListener {
            val applicantName = nameInput.text?.toString()?.trim().orEmpty()
            val phone = phoneInput.text?.toString()?.trim().orEmpty()
            val email = emailInput.text?.toString()?.trim().orEmpty()
            val organization = organizationInput.text?.toString()?.trim().orEmpty()
            val portfolioUrl = portfolioInput.text?.toString()?.trim().orEmpty()
            val message = messageInput.text?.toString()?.trim().orEmpty()

            // Each takeIf yields null when the field is valid, so a previous error message is
            // cleared on resubmission.
            nameInput.error = getString(R.string.support_required_error).takeIf { applicantName.isBlank() }
            // Requires exactly 11 digits starting with 09, e.g. 09123456789 passes and 9123456789
            // fails.
            phoneInput.error = getString(R.string.support_phone_error).takeIf { !phone.matches(Regex("^09\\d{9}$")) }
            emailInput.error = getString(R.string.collaboration_email_error).takeIf {
                // Email is optional; only a non-blank value is checked.
                email.isNotBlank() && !Patterns.EMAIL_ADDRESS.matcher(email).matches()
            }
            portfolioInput.error = getString(R.string.collaboration_url_error).takeIf {
                portfolioUrl.isNotBlank() && (
                    !Patterns.WEB_URL.matcher(portfolioUrl).matches() ||
                        (!portfolioUrl.startsWith("https://") && !portfolioUrl.startsWith("http://"))
                    )
            }
            // Counts trimmed characters, so a 9-character message fails.
            messageInput.error = getString(R.string.support_message_error).takeIf { message.length < 10 }
            // Stops the submission if any field set an error.
            if (listOf(nameInput.error, phoneInput.error, emailInput.error, portfolioInput.error, messageInput.error).any { it != null }) return@setOnClickListener

            val types = listOf("author", "publisher", "collaborator")
            // Maps the spinner index onto the three types; an out-of-range index, such as no
            // selection, falls back to author.
            val selectedType = types.getOrElse(typeSpinner.selectedItemPosition) { "author" }
            // Blocks repeat submissions until a listener re-enables the button.
            submitButton.isEnabled = false
            progressBar.isVisible = true

            val request = object : StringRequest(
                Request.Method.POST,
                COLLABORATION_URL,
                Response.Listener { response ->
                    if (!isAdded || view !== this@CollaborationFragment.view) return@Listener
                    submitButton.isEnabled = true
                    progressBar.isGone = true
                    // A non-JSON body gives a null json, so ok is false and the generic network
                    // message is shown.
                    val json = runCatching { JSONObject(response) }.getOrNull()
                    val ok = json?.optBoolean("success") == true
                    Snackbar.make(
                        view,
                        json?.optString("message").orEmpty().ifBlank { getString(R.string.collaboration_network_error) },
                        Snackbar.LENGTH_LONG
                    ).show()
                    // Only message and portfolio are cleared; name and contact fields stay for a
                    // follow-up application.
                    if (ok) {
                        messageInput.text?.clear()
                        portfolioInput.text?.clear()
                    }
                },
                Response.ErrorListener {
                    if (!isAdded || view !== this@CollaborationFragment.view) return@ErrorListener
                    submitButton.isEnabled = true
                    progressBar.isGone = true
                    Snackbar.make(view, getString(R.string.collaboration_network_error), Snackbar.LENGTH_LONG).show()
                }
            ) {
                // Values were captured at click time and are sent form-encoded as the POST body.
                override fun getParams(): MutableMap<String, String> = mutableMapOf(
                    "applicant_type" to selectedType,
                    "full_name" to applicantName,
                    "phone" to phone,
                    "email" to email,
                    "organization_name" to organization,
                    "portfolio_url" to portfolioUrl,
                    "message" to message
                )
            }
            request.tag = requestTag
            requests?.add(request)
        }
    }

    override fun onDestroyView() {
        // Cancelling here prevents listeners from touching views that no longer exist.
        requests?.cancelAll(requestTag)
        requests = null
        super.onDestroyView()
    }

    private companion object {
        const val COLLABORATION_URL = "https://app.example/api/partnership_application.php"
    }
}
