/*
 * Fetches a list of events as JSON through the shared Volley queue and shows each one as a card
 * built in code. onViewCreated gets the queue, makes a new tag and calls loadEvents. loadEvents
 * cancels any request still running under that tag, resets the progress, empty and retry views,
 * and sends a new request. Its callbacks either fill the container or show the empty or error
 * state. onDestroyView cancels by the same tag and drops the queue, so no callback can reach a
 * destroyed view.
 */
package ir.callarex.app.services

import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.android.volley.RequestQueue
import com.android.volley.toolbox.StringRequest
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import com.google.android.material.snackbar.Snackbar
import ir.callarex.app.AppAppearance
import ir.callarex.app.R
import org.json.JSONObject

/** بخش رویدادها در خدمات */
class EventsFragment : Fragment(R.layout.fragment_events) {
    /**
     * The shared queue is held only while a view exists and is null after onDestroyView, so the ?.
     * calls then do nothing.
     */
    private var requests: RequestQueue? = null

    /**
     * An identity object used only to tag this fragment's requests, so cancelAll never touches
     * other screens' requests on the shared queue.
     */
    private var requestTag: Any = Any()

    /** The empty-state text from the layout, kept so a later empty result can show it again. */
    private var emptyText: CharSequence? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requests = ServiceRequests.queue(requireContext())
        requestTag = Any()
        emptyText = view.findViewById<TextView>(R.id.eventsEmpty).text
        view.findViewById<MaterialButton>(R.id.eventsRetry).setOnClickListener { loadEvents(view) }
        loadEvents(view)
    }

    private fun loadEvents(view: View) {
        // Skips a click that arrives after detach, or one whose captured view is no longer this
        // fragment's current view.
        if (!isAdded || view !== this.view) return
        // Cancelling first stops two responses from both adding cards to the container.
        requests?.cancelAll(requestTag)
        val progress = view.findViewById<ProgressBar>(R.id.eventsProgress)
        val empty = view.findViewById<TextView>(R.id.eventsEmpty)
        val retry = view.findViewById<MaterialButton>(R.id.eventsRetry)
        val container = view.findViewById<LinearLayout>(R.id.eventsContainer)
        progress.visibility = View.VISIBLE
        empty.visibility = View.GONE
        retry.visibility = View.GONE
        // Clearing the container lets a retry start from an empty list instead of adding duplicate
        // cards.
        container.removeAllViews()

        val request = StringRequest(EVENTS_URL, { rawResponse ->
            if (!isAdded || view !== this.view) return@StringRequest
            progress.visibility = View.GONE
            // A malformed body gives null instead of throwing and then falls into the empty state
            // below.
            val response = runCatching { JSONObject(rawResponse) }.getOrNull()
            val events = response?.optJSONArray("events")
            // The empty message shows, with retry hidden, when the body can't be parsed, when
            // success is false or missing (optBoolean defaults to false), or when the events array
            // is missing or has no items.
            if (response == null || !response.optBoolean("success") || events == null ||
                events.length() == 0
            ) {
                empty.text = emptyText
                empty.visibility = View.VISIBLE
                return@StringRequest
            }
            for (index in 0 until events.length()) {
                // Entries that are not objects are skipped, so an array of object, number, object
                // gives two cards.
                events.optJSONObject(index)?.let { container.addView(createEventCard(it)) }
            }
        }, {
            if (!isAdded || view !== this.view) return@StringRequest
            progress.visibility = View.GONE
            // On a network or HTTP failure the empty text is replaced by the load error, and retry
            // is shown.
            empty.setText(R.string.events_load_error)
            empty.visibility = View.VISIBLE
            retry.visibility = View.VISIBLE
        })
        // The tag is set before add so that cancelAll in loadEvents and onDestroyView can find
        // this request.
        request.tag = requestTag
        requests?.add(request)
    }

    /**
     * Missing fields come back from optString as empty strings, so those lines show blank text;
     * only the status line falls back to a fixed label.
     */
    private fun createEventCard(event: JSONObject): View {
        val density = resources.displayMetrics.density
        val card = MaterialCardView(requireContext()).apply {
            radius = dp(density, 18).toFloat()
            cardElevation = 0f
            strokeWidth = dp(density, 1)
            strokeColor = AppAppearance.outline(context, Color.parseColor("#D9C38B"))
            setCardBackgroundColor(AppAppearance.surface(context))
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { bottomMargin = dp(density, 12) }
        }
        val content = LinearLayout(requireContext()).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(density, 17), dp(density, 16), dp(density, 17), dp(density, 16))
        }
        content.addView(TextView(requireContext()).apply {
            text = event.optString("status_label", "رویداد فعال")
            setTextColor(AppAppearance.foreground(context, Color.parseColor("#8A6423")))
            textSize = 11f
        })
        content.addView(TextView(requireContext()).apply {
            text = event.optString("title")
            setTextColor(AppAppearance.foreground(context, Color.parseColor("#241C2C")))
            textSize = 18f
            setTypeface(typeface, Typeface.BOLD)
            setPadding(0, dp(density, 6), 0, 0)
        })
        content.addView(TextView(requireContext()).apply {
            text = event.optString("date_label")
            setTextColor(AppAppearance.foreground(context, Color.parseColor("#6E6674")))
            textSize = 12f
            setPadding(0, dp(density, 5), 0, 0)
        })
        content.addView(TextView(requireContext()).apply {
            text = event.optString("summary")
            setTextColor(AppAppearance.foreground(context, Color.parseColor("#4D4552")))
            textSize = 14f
            setLineSpacing(0f, 1.2f)
            setPadding(0, dp(density, 10), 0, 0)
        })
        val actionUrl = event.optString("action_url")
        // The join button is added only for a non-blank action_url.
        if (actionUrl.isNotBlank()) {
            val action = MaterialButton(requireContext()).apply {
                setText(R.string.events_join)
                gravity = Gravity.CENTER
                setOnClickListener {
                    // runCatching catches startActivity throwing when no app can open the URI, and
                    // shows a snackbar instead of crashing.
                    runCatching { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(actionUrl))) }
                        .onFailure {
                            Snackbar.make(requireView(), R.string.events_no_link, Snackbar.LENGTH_LONG).show()
                        }
                }
            }
            content.addView(action, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = dp(density, 12) })
        }
        return card.apply { addView(content) }
    }

    override fun onDestroyView() {
        // The request is cancelled before the queue reference is dropped; after that, the queue
        // can no longer be reached to cancel it.
        requests?.cancelAll(requestTag)
        requests = null
        super.onDestroyView()
    }

    /**
     * Truncates toward zero: 18 dp at density 2.75 gives 49.5, which becomes 49 px.
     */
    private fun dp(density: Float, value: Int): Int = (value * density).toInt()

    private companion object {
        const val EVENTS_URL = "https://library-app.example/api/events.php"
    }
}
