/*
 * Displays a community page for one book, with a rating summary and two tabs, one for reviews and
 * one for excerpts, plus forms for posting to each. The book id, title, cover and starting tab
 * arrive as intent extras, and onCreate exits early if the id is blank. Each list is fetched with
 * a GET whose JSON is inflated into cards, and the `settings` object in each response updates the
 * shared enable flags, the excerpt length limit and which forms are visible. Every write goes
 * through post(), which allows one POST in flight at a time and runs a refresh callback on
 * success. All requests carry one tag so onDestroy can cancel them together.
 */
package ir.callarex.app.catalogs.community

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.InputFilter
import android.view.LayoutInflater
import android.view.View
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RatingBar
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import com.squareup.picasso.Picasso

import ir.callarex.app.R
import ir.callarex.app.auth.LoginActivity
import ir.callarex.app.utils.SessionManager

import java.text.NumberFormat
import java.util.Locale

import org.json.JSONArray
import org.json.JSONObject

class BookCommunityActivity : AppCompatActivity() {
    /**
     * Intent extra keys and tab identifiers. Any EXTRA_INITIAL_TAB value other than TAB_EXCERPTS,
     * including a missing one, opens the reviews tab.
     */
    companion object {
        const val EXTRA_BOOK_ID = "community_book_id"
        const val EXTRA_BOOK_TITLE = "community_book_title"
        const val EXTRA_BOOK_COVER = "community_book_cover"
        const val EXTRA_INITIAL_TAB = "community_initial_tab"
        const val TAB_REVIEWS = "reviews"
        const val TAB_EXCERPTS = "excerpts"

        private const val BASE_URL = "https://bookcircle.example/api/book_community.php"
        /**
         * Both the GET list loads and the POSTs get this tag, so the single cancelAll call in
         * onDestroy drops every pending response.
         */
        private const val REQUEST_TAG = "BOOK_COMMUNITY"
    }

    private lateinit var queue: RequestQueue
    private lateinit var reviewsSection: LinearLayout
    private lateinit var excerptsSection: LinearLayout
    private lateinit var reviewsContainer: LinearLayout
    private lateinit var excerptsContainer: LinearLayout
    private lateinit var progress: ProgressBar
    private lateinit var emptyText: TextView
    private lateinit var reviewComposerCard: View
    private lateinit var excerptComposerCard: View
    private lateinit var excerptLimitText: TextView
    private lateinit var reviewSortSpinner: Spinner
    private lateinit var excerptSortSpinner: Spinner
    /**
     * True from the moment post() queues a request until finishPost runs in either response
     * listener. While true, post() refuses new sends and loadReviews suppresses its
     * pending-moderation notice, so it cannot cover the post's own status message.
     */
    private var posting = false

    private var bookId = ""
    private var bookTitle = ""
    private var coverUrl = ""
    private var currentTab = TAB_REVIEWS
    /**
     * Holds 420 until a response's settings replace it, and applySettings always clamps the
     * replacement to the range 80..1500.
     */
    private var maxExcerptLength = 420
    /**
     * These flags start true, so the first list request goes out before any summary arrives. Both
     * loadSummary and applySettings overwrite them, and whichever response lands last decides.
     */
    private var communityEnabled = true
    private var ratingsEnabled = true
    private var reviewsEnabled = true
    private var excerptsEnabled = true



    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_book_community)

        // orEmpty turns a missing extra into an empty string, so the blank check below catches an
        // absent id as well as an empty one.
        bookId = intent.getStringExtra(EXTRA_BOOK_ID).orEmpty()
        bookTitle = intent.getStringExtra(EXTRA_BOOK_TITLE).orEmpty()
        coverUrl = intent.getStringExtra(EXTRA_BOOK_COVER).orEmpty()
        currentTab = intent.getStringExtra(EXTRA_INITIAL_TAB).let {
            if (it == TAB_EXCERPTS) TAB_EXCERPTS else TAB_REVIEWS
        }

        // This return comes before the queue is created, which is why onDestroy must check
        // isInitialized before touching it.
        if (bookId.isBlank()) {
            Toast.makeText(this, R.string.community_connection_error, Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        // The queue is built on the application context, and onDestroy stops it after cancelling
        // this screen's tagged requests.
        queue = Volley.newRequestQueue(applicationContext)
        // Order matters. bindViews fills the lateinit view fields that every later step reads, and
        // the spinners receive their adapters before configureActions attaches selection
        // listeners. The tab load starts before the summary request, so it runs under the default
        // all-true flags.
        bindViews()
        bindStaticContent()
        configureSpinners()
        configureActions()
        showTab(currentTab, reload = true)
        loadSummary()
    }

    override fun onDestroy() {
        // The guard is needed because the blank-id path finishes the activity before the queue
        // exists.
        if (::queue.isInitialized) {
            queue.cancelAll(REQUEST_TAG)
            queue.stop()
        }
        super.onDestroy()
    }

    private fun bindViews() {
        findViewById<MaterialToolbar>(R.id.communityToolbar).setNavigationOnClickListener {
            onBackPressedDispatcher.onBackPressed()
        }
        reviewsSection = findViewById(R.id.reviewsSection)
        excerptsSection = findViewById(R.id.excerptsSection)
        reviewsContainer = findViewById(R.id.reviewsContainer)
        excerptsContainer = findViewById(R.id.excerptsContainer)
        progress = findViewById(R.id.communityProgress)
        emptyText = findViewById(R.id.communityEmptyText)
        reviewComposerCard = findViewById(R.id.reviewComposerCard)
        excerptComposerCard = findViewById(R.id.excerptComposerCard)
        excerptLimitText = findViewById(R.id.excerptLimitText)
        reviewSortSpinner = findViewById(R.id.reviewSortSpinner)
        excerptSortSpinner = findViewById(R.id.excerptSortSpinner)
    }

    /**
     * The placeholder is set first, so a blank cover URL still shows an image. Picasso only runs
     * when a URL is present.
     */
    private fun bindStaticContent() {
        findViewById<TextView>(R.id.communityBookTitle).text = bookTitle
        val imageView = findViewById<ImageView>(R.id.communityBookCover)
        imageView.setImageResource(R.drawable.ic_image_placeholder)
        if (coverUrl.isNotBlank()) {
            Picasso.get().load(coverUrl)
                .placeholder(R.drawable.ic_image_placeholder)
                .error(R.drawable.ic_image_error)
                .into(imageView)
        }
    }

    /**
     * Item order is a contract. submitReview maps version positions 0–3 to digital, audio,
     * physical and sample, and loadReviews maps sort positions 1–4 to newest, highest, lowest and
     * verified, with 0 meaning helpful. Reordering a list here without changing those `when`
     * blocks sends the wrong value.
     */
    private fun configureSpinners() {
        findViewById<Spinner>(R.id.reviewVersionSpinner).adapter = simpleAdapter(
            listOf("نسخه دیجیتال", "نسخه صوتی", "نسخه چاپی", "نسخه نمونه")
        )

        reviewSortSpinner.adapter = simpleAdapter(
            listOf("مفیدترین", "جدیدترین", "بالاترین امتیاز", "پایین‌ترین امتیاز", "خریداران تأییدشده")
        )
        reviewSortSpinner.setSelection(0)

        excerptSortSpinner.adapter = simpleAdapter(listOf("محبوب‌ترین", "جدیدترین"))
        excerptSortSpinner.setSelection(0)
    }

    /**
     * Every spinner here uses the platform's built-in dropdown item layout.
     */
    private fun simpleAdapter(items: List<String>): ArrayAdapter<String> {
        return ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, items)
    }

    private fun configureActions() {
        findViewById<MaterialButton>(R.id.tabReviews).setOnClickListener { showTab(TAB_REVIEWS, true) }
        findViewById<MaterialButton>(R.id.tabExcerpts).setOnClickListener { showTab(TAB_EXCERPTS, true) }

        findViewById<MaterialButton>(R.id.submitReviewButton).setOnClickListener {
            if (!ensureLoggedIn()) return@setOnClickListener
            submitReview()
        }
        findViewById<MaterialButton>(R.id.submitExcerptButton).setOnClickListener {
            if (!ensureLoggedIn()) return@setOnClickListener
            submitExcerpt()
        }
        // A change of sort issues a new GET for that tab only. The response rebuilds the container
        // from scratch.
        reviewSortSpinner.onItemSelectedListener = SimpleItemSelectedListener { loadReviews() }
        excerptSortSpinner.onItemSelectedListener = SimpleItemSelectedListener { loadExcerpts() }

        val ratingBar = findViewById<RatingBar>(R.id.reviewRatingBar)
        // The layout direction is forced to LTR so stars fill left to right even in an RTL layout.
        // A user-chosen rating below one star snaps up, so dragging to 0.5 becomes 1. A 0 can only
        // remain if the bar is never touched, which submitReview accepts when text is present.
        ratingBar.setIsIndicator(false)
        ratingBar.layoutDirection = View.LAYOUT_DIRECTION_LTR
        ratingBar.setOnRatingBarChangeListener { bar, rating, fromUser ->
            if (fromUser && rating < 1f) bar.rating = 1f
        }

        val progressBar = findViewById<SeekBar>(R.id.reviewProgressBar)
        val progressValue = findViewById<TextView>(R.id.reviewProgressValue)
        // Shows the SeekBar's starting value before the user moves it. The listener below keeps
        // the label in sync afterwards.
        progressValue.text = "${local(progressBar.progress)}٪"
        progressBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                progressValue.text = "${local(progress)}٪"
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) = Unit
            override fun onStopTrackingTouch(seekBar: SeekBar) = Unit
        })
    }

    /**
     * Switches which section is visible and which toggle button is checked. Only with reload true
     * does it fetch the tab's list, and both tab buttons always pass true.
     */
    private fun showTab(tab: String, reload: Boolean) {
        currentTab = tab
        reviewsSection.visibility = if (tab == TAB_REVIEWS) View.VISIBLE else View.GONE
        excerptsSection.visibility = if (tab == TAB_EXCERPTS) View.VISIBLE else View.GONE
        findViewById<MaterialButton>(R.id.tabReviews).isChecked = tab == TAB_REVIEWS
        findViewById<MaterialButton>(R.id.tabExcerpts).isChecked = tab == TAB_EXCERPTS
        // Clears any empty or error message left by the other tab. The next render or failure
        // shows it again if needed.
        emptyText.visibility = View.GONE
        if (reload) {
            if (tab == TAB_REVIEWS) loadReviews() else loadExcerpts()
        }
    }

    /**
     * The summary callback is dropped if the activity is closing or no summary came back. In that
     * case the flags keep their current values and the form visibility is left as it was.
     */
    private fun loadSummary() {
        BookCommunitySummaryRepository.load(this, bookId, true) { summary ->
            if (isFinishing || isDestroyed || summary == null) return@load
            communityEnabled = summary.enabled
            ratingsEnabled = summary.ratingsEnabled
            reviewsEnabled = summary.reviewsEnabled
            excerptsEnabled = summary.excerptsEnabled

            bindSummary(summary)
            // The review form needs the community enabled and at least one of ratings or reviews.
            // applySettings uses the same rule, so both sources agree.
            reviewComposerCard.visibility = if (communityEnabled && (ratingsEnabled || reviewsEnabled)) View.VISIBLE else View.GONE
            excerptComposerCard.visibility = if (communityEnabled && excerptsEnabled) View.VISIBLE else View.GONE
            if (!communityEnabled) {
                Toast.makeText(this, R.string.community_disabled, Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * The average is formatted with the fa-IR locale. The star string comes from stars(), which
     * truncates, so an average of 4.7 shows four filled stars.
     */
    private fun bindSummary(summary: BookCommunitySummary) {
        findViewById<TextView>(R.id.communityAverageRating).text =
            NumberFormat.getNumberInstance(Locale("fa", "IR")).format(summary.averageRating.toDouble())
        findViewById<TextView>(R.id.communityStars).text = stars(summary.averageRating.toDouble())
        findViewById<TextView>(R.id.communitySummaryCounts).text = getString(
            R.string.community_summary_counts,
            local(summary.ratingCount),
            local(summary.reviewCount),
            local(summary.excerptCount)
        )

        val distribution = findViewById<TextView>(R.id.communityRatingDistribution)
        // Example: with ratingCount 8 and starCounts [4,2,1,1,0], index 0 is labelled 5★, and 4/8
        // gives 50%, five filled blocks and five empty ones. Percentages are truncated, so a share
        // of 1/3 becomes 33% and three blocks. Index i always maps to 5−i stars, so the list is
        // expected highest first.
        distribution.visibility = if (summary.ratingCount > 0) View.VISIBLE else View.GONE
        if (summary.ratingCount > 0) {
            distribution.text = summary.starCounts.mapIndexed { index, count ->
                val percent = ((count.toDouble() / summary.ratingCount.toDouble()) * 100.0).toInt()
                val bars = (percent / 10).coerceIn(0, 10)
                "${5 - index}★ ${"█".repeat(bars)}${"░".repeat(10 - bars)} ${local(percent)}٪"
            }.joinToString("\n")
        }

        val recommend = findViewById<TextView>(R.id.communityRecommend)
        // A value of zero hides the line rather than showing 0%.
        recommend.visibility = if (summary.recommendPercent > 0) View.VISIBLE else View.GONE
        if (summary.recommendPercent > 0) {
            recommend.text = getString(R.string.community_recommend_percent, local(summary.recommendPercent))
        }
    }

    /**
     * When the flags forbid both ratings and reviews, the list is cleared and a disabled message
     * is shown without any request.
     */
    private fun loadReviews() {
        if (!communityEnabled || (!ratingsEnabled && !reviewsEnabled)) {
            reviewsContainer.removeAllViews(); showEmpty(getString(R.string.community_disabled)); return
        }
        setLoading(true)
        // Maps the spinner position to the server sort key. Any unexpected position falls back to
        // "helpful".
        val sort = when (reviewSortSpinner.selectedItemPosition) {
            1 -> "newest"
            2 -> "highest"
            3 -> "lowest"
            4 -> "verified"
            else -> "helpful"
        }
        val url = communityUrl("reviews", mapOf("sort" to sort))
        // runCatching turns a non-JSON body into the same connection-error message as a network
        // failure.
        val request = StringRequest(Request.Method.GET, url, Response.Listener<String> { response ->
            setLoading(false)
            runCatching { JSONObject(response) }
                .onSuccess { json ->
                    applySettings(json.optJSONObject("settings"))
                    renderReviews(json.optJSONArray("reviews") ?: JSONArray())
                    val myReview = json.optJSONObject("summary")?.optJSONObject("my_review")
                    // Shows a notice that the user's own review awaits moderation. It is skipped
                    // while a post is in flight, so it does not replace that post's status.
                    if (!posting && myReview?.optString("moderation_status") == "pending") {
                        showPostStatus("نظر شما ثبت شده و در انتظار تأیید مدیریت است.")
                    }
                }
                .onFailure { showError() }
        }, Response.ErrorListener {
            // setLoading(false) runs in both listeners, so the spinner never stays up after a
            // response or error.
            setLoading(false); showError()
        })
        request.tag = REQUEST_TAG
        queue.add(request)
    }

    private fun loadExcerpts() {
        // Same gate as loadReviews, but only the excerpt flag and the community flag count.
        if (!communityEnabled || !excerptsEnabled) {
            excerptsContainer.removeAllViews(); showEmpty(getString(R.string.community_disabled)); return
        }
        setLoading(true)
        // Only position 1 means newest. Every other position requests "popular".
        val sort = if (excerptSortSpinner.selectedItemPosition == 1) "newest" else "popular"
        val url = communityUrl("excerpts", mapOf("sort" to sort))
        val request = StringRequest(Request.Method.GET, url, Response.Listener<String> { response ->
            setLoading(false)
            runCatching { JSONObject(response) }
                .onSuccess { json ->
                    applySettings(json.optJSONObject("settings"))
                    renderExcerpts(json.optJSONArray("excerpts") ?: JSONArray())
                }
                .onFailure { showError() }
        }, Response.ErrorListener {
            setLoading(false); showError()
        })
        request.tag = REQUEST_TAG
        queue.add(request)
    }

    /**
     * A missing settings object leaves every flag and limit as it was. Each absent key inside the
     * object defaults to enabled, and the length defaults to 420.
     */
    private fun applySettings(settings: JSONObject?) {
        if (settings == null) return
        communityEnabled = settings.optBoolean("community_enabled", true)
        ratingsEnabled = settings.optBoolean("ratings_enabled", true)
        reviewsEnabled = settings.optBoolean("reviews_enabled", true)
        excerptsEnabled = settings.optBoolean("excerpts_enabled", true)
        // Example: a server value of 50 becomes 80, 2000 becomes 1500, and a missing key gives
        // 420.
        maxExcerptLength = settings.optInt("max_excerpt_length", 420).coerceIn(80, 1500)
        excerptLimitText.text = getString(R.string.community_excerpt_limit, local(maxExcerptLength))
        // Assigning a new filters array replaces any earlier length filter, so the input cap
        // always tracks the latest limit.
        findViewById<EditText>(R.id.excerptTextInput).filters = arrayOf(InputFilter.LengthFilter(maxExcerptLength))
        reviewComposerCard.visibility = if (communityEnabled && (ratingsEnabled || reviewsEnabled)) View.VISIBLE else View.GONE
        excerptComposerCard.visibility = if (communityEnabled && excerptsEnabled) View.VISIBLE else View.GONE
    }

    /**
     * The container is cleared first, so a reload never shows duplicate cards. An empty array
     * shows the no-reviews message instead.
     */
    private fun renderReviews(items: JSONArray) {
        reviewsContainer.removeAllViews()
        emptyText.visibility = if (items.length() == 0) View.VISIBLE else View.GONE
        if (items.length() == 0) {
            emptyText.text = getString(R.string.community_no_reviews)
            return
        }

        for (index in 0 until items.length()) {
            // Entries that are not JSON objects are skipped silently, so one bad item does not
            // stop the rest from rendering.
            val item = items.optJSONObject(index) ?: continue
            val card = LayoutInflater.from(this).inflate(R.layout.item_book_review, reviewsContainer, false)
            card.findViewById<TextView>(R.id.reviewUser).text = item.optString("user_name", "خواننده مهمان")
            card.findViewById<TextView>(R.id.reviewStars).text = stars(item.optDouble("rating", 0.0))
            card.findViewById<TextView>(R.id.reviewMeta).text = buildReviewMeta(item)

            val title = card.findViewById<TextView>(R.id.reviewTitle)
            title.text = item.optString("title")
            title.visibility = if (title.text.isBlank()) View.GONE else View.VISIBLE

            val textView = card.findViewById<TextView>(R.id.reviewText)
            val spoilerButton = card.findViewById<MaterialButton>(R.id.revealSpoilerButton)
            val fullText = item.optString("text")
            // Spoiler reviews first show a warning in place of the text. The full text is captured
            // here and revealed on tap, and the button then hides.
            if (item.optInt("has_spoiler", 0) == 1) {
                textView.text = "این دیدگاه ممکن است بخشی از داستان را فاش کند."
                spoilerButton.visibility = View.VISIBLE
                spoilerButton.setOnClickListener {
                    textView.text = fullText
                    spoilerButton.visibility = View.GONE
                }
            } else {
                textView.text = fullText
                spoilerButton.visibility = View.GONE
            }

            val adminReply = card.findViewById<TextView>(R.id.reviewAdminReply)
            val reply = item.optString("admin_reply")
            // The admin reply view stays hidden unless the reply is non-blank.
            adminReply.visibility = if (reply.isBlank()) View.GONE else View.VISIBLE
            if (reply.isNotBlank()) {
                adminReply.text = getString(R.string.community_admin_reply, reply)
            }

            val helpful = card.findViewById<MaterialButton>(R.id.reviewHelpfulButton)
            bindHelpfulButton(helpful, item)
            // The toggle direction comes from the voted_helpful value at render time. voteReview
            // then reloads the list, so the card picks up the server's new count and state.
            helpful.setOnClickListener {
                if (!ensureLoggedIn()) return@setOnClickListener
                voteReview(item.optInt("id"), item.optInt("voted_helpful", 0) == 1)
            }

            reviewsContainer.addView(card)
        }
    }

    /**
     * Builds the line shown under the reviewer. Example: verified 1, progress 40 and version
     * "audio" give verified-buyer, 40% and audio joined by " · ". Unknown or missing version types
     * read as digital.
     */
    private fun buildReviewMeta(item: JSONObject): String {
        val parts = ArrayList<String>()
        if (item.optInt("verified_purchase", 0) == 1) {
            parts.add(getString(R.string.community_verified_buyer))
        }
        val progress = item.optInt("reading_progress", 0)
        if (progress > 0) {
            parts.add(getString(R.string.community_progress_value, local(progress)))
        }
        parts.add(
            when (item.optString("version_type")) {
                "audio" -> "نسخه صوتی"
                "physical" -> "نسخه چاپی"
                "sample" -> "نسخه نمونه"
                else -> "نسخه دیجیتال"
            }
        )
        return parts.joinToString(" · ")
    }

    private fun bindHelpfulButton(button: MaterialButton, item: JSONObject) {
        // The count is formatted with local(), and the checked state shows whether this user
        // already voted.
        button.text = getString(R.string.community_helpful, local(item.optInt("helpful_count", 0)))
        button.isChecked = item.optInt("voted_helpful", 0) == 1
    }

    /**
     * Mirrors renderReviews: the container is cleared, an empty array shows the no-excerpts
     * message, and non-object entries are skipped.
     */
    private fun renderExcerpts(items: JSONArray) {
        excerptsContainer.removeAllViews()
        emptyText.visibility = if (items.length() == 0) View.VISIBLE else View.GONE
        if (items.length() == 0) {
            emptyText.text = getString(R.string.community_no_excerpts)
            return
        }

        for (index in 0 until items.length()) {
            val item = items.optJSONObject(index) ?: continue
            val card = LayoutInflater.from(this).inflate(R.layout.item_book_excerpt, excerptsContainer, false)
            card.findViewById<TextView>(R.id.excerptOwner).text = item.optString("user_name", "خواننده مهمان")
            // The excerpt is wrapped in « » quotation marks.
            card.findViewById<TextView>(R.id.excerptText).text = "«${item.optString("excerpt_text")}»"

            val badge = card.findViewById<TextView>(R.id.excerptOfficialBadge)
            if (item.optInt("is_official", 0) == 1) {
                badge.visibility = View.VISIBLE
                badge.text = getString(R.string.community_official_excerpt)
            } else {
                badge.visibility = View.GONE
            }

            // A blank chapter title falls back to the book title, so the meta line is never empty.
            val chapter = item.optString("chapter_title")
            card.findViewById<TextView>(R.id.excerptMeta).text =
                if (chapter.isBlank()) bookTitle else chapter

            val likeButton = card.findViewById<MaterialButton>(R.id.excerptLikeButton)
            likeButton.text = getString(R.string.community_likes, local(item.optInt("like_count", 0)))
            likeButton.isChecked = item.optInt("liked", 0) == 1
            // The like button is disabled on the user's own excerpts, but still shows their count.
            likeButton.isEnabled = item.optInt("is_mine", 0) != 1
            likeButton.setOnClickListener {
                if (!ensureLoggedIn()) return@setOnClickListener
                voteExcerpt(item.optInt("id"), item.optInt("liked", 0) == 1)
            }

            excerptsContainer.addView(card)
        }
    }

    /**
     * Reads the rating, title and trimmed text from the form, validates them, and sends a
     * submit_review post.
     */
    private fun submitReview() {
        val rating = findViewById<RatingBar>(R.id.reviewRatingBar).rating.toInt()
        val title = findViewById<EditText>(R.id.reviewTitleInput).text.toString().trim()
        val text = findViewById<EditText>(R.id.reviewTextInput).text.toString().trim()

        // A rating alone, text alone or both are accepted. Nothing fails only with no stars and
        // blank text. Text of one or two characters is rejected even when a rating is set.
        if (rating !in 1..5 && text.isBlank()) {
            showPostStatus("متن نظر را بنویسید یا از یک تا پنج ستاره انتخاب کنید.")
            return
        }
        if (text.isNotEmpty() && text.length < 3) {
            showPostStatus("متن نظر باید دست‌کم سه نویسه باشد.")
            return
        }

        val versionType = when (findViewById<Spinner>(R.id.reviewVersionSpinner).selectedItemPosition) {
            1 -> "audio"
            2 -> "physical"
            3 -> "sample"
            else -> "digital"
        }
        // The phone falls back to an empty string if the session has none. review_type is "full"
        // when the text reaches 300 characters or a title is given; a 120-character text with no
        // title is "short".
        val params = hashMapOf(
            "action" to "submit_review",
            "book_id" to bookId,
            "phone" to (SessionManager.currentPhone ?: ""),
            "rating" to rating.toString(),
            "title" to title,
            "text" to text,
            "review_type" to if (text.length >= 300 || title.isNotBlank()) "full" else "short",
            "recommend" to if (findViewById<CheckBox>(R.id.reviewRecommendCheck).isChecked) "1" else "0",
            "has_spoiler" to if (findViewById<CheckBox>(R.id.reviewSpoilerCheck).isChecked) "1" else "0",
            "version_type" to versionType,
            "reading_progress" to findViewById<SeekBar>(R.id.reviewProgressBar).progress.toString()
        )

        // On success the form clears and both the summary and the review list reload. On failure
        // the typed text is left in place.
        post(params) {
            // clear is called for this book before loadSummary runs again.
            BookCommunitySummaryRepository.clear(bookId)
            findViewById<EditText>(R.id.reviewTextInput).text.clear()
            findViewById<EditText>(R.id.reviewTitleInput).text.clear()
            loadSummary(); loadReviews()
        }
    }

    /**
     * Text shorter than 10 characters after trimming is rejected here. The upper bound comes from
     * the input filter that applySettings installs.
     */
    private fun submitExcerpt() {
        val text = findViewById<EditText>(R.id.excerptTextInput).text.toString().trim()
        val chapter = findViewById<EditText>(R.id.excerptChapterInput).text.toString().trim()
        if (text.length < 10) {
            Toast.makeText(this, "بریده باید دست‌کم ۱۰ نویسه باشد.", Toast.LENGTH_SHORT).show()
            return
        }
        post(
            hashMapOf(
                "action" to "submit_excerpt",
                "book_id" to bookId,
                "phone" to (SessionManager.currentPhone ?: ""),
                "excerpt_text" to text,
                "chapter_title" to chapter
            )
        ) {
            BookCommunitySummaryRepository.clear(bookId)
            findViewById<EditText>(R.id.excerptTextInput).text.clear()
            findViewById<EditText>(R.id.excerptChapterInput).text.clear()
            loadSummary(); loadExcerpts()
        }
    }

    /**
     * The remove flag turns an existing vote into a removal, so the same button both adds and
     * takes back a vote.
     */
    private fun voteReview(commentId: Int, alreadyVoted: Boolean) {
        post(
            hashMapOf(
                "action" to "vote_review",
                "book_id" to bookId,
                "phone" to (SessionManager.currentPhone ?: ""),
                "comment_id" to commentId.toString(),
                "remove" to if (alreadyVoted) "1" else "0"
            )
        ) {
            BookCommunitySummaryRepository.clear(bookId)
            loadReviews()
        }
    }

    /**
     * Same toggle as voteReview, applied to an excerpt like, followed by a reload of the excerpt
     * list.
     */
    private fun voteExcerpt(excerptId: Int, alreadyLiked: Boolean) {
        post(
            hashMapOf(
                "action" to "vote_excerpt",
                "book_id" to bookId,
                "phone" to (SessionManager.currentPhone ?: ""),
                "excerpt_id" to excerptId.toString(),
                "remove" to if (alreadyLiked) "1" else "0"
            )
        ) {
            BookCommunitySummaryRepository.clear(bookId)
            loadExcerpts()
        }
    }

    /**
     * Adds book_title to the caller's map when missing, then drops the call with no request and no
     * callback if another post is in flight. The request is sent with a 20-second timeout and
     * caching disabled. Either response path calls finishPost before anything else, so the guard
     * and buttons are released even if parsing fails.
     */
    private fun post(params: HashMap<String, String>, onSuccess: (JSONObject) -> Unit) {
        if (!params.containsKey("book_title") && bookTitle.isNotBlank()) {
            params["book_title"] = bookTitle
        }
        if (posting) return
        posting = true
        // Both submit buttons are disabled, whichever form started the post, because the posting
        // flag is shared.
        findViewById<MaterialButton>(R.id.submitReviewButton).isEnabled = false
        findViewById<MaterialButton>(R.id.submitExcerptButton).isEnabled = false
        // This in-progress text is the one message showPostStatus shows only in the status view,
        // never as a toast.
        showPostStatus("در حال ثبت…")
        setLoading(true)
        val request = object : StringRequest(
            Request.Method.POST, BASE_URL, Response.Listener { response ->
                setLoading(false)
                finishPost()
                val json = runCatching { JSONObject(response) }.getOrNull()
                // Success requires a JSON body with success true. A 200 response without it shows
                // the server's message, or the connection error if there is none.
                if (json?.optBoolean("success", false) == true) {
                    val message = json.optString("message").ifBlank { "ثبت شد." }
                    showPostStatus(message)
                    onSuccess(json)
                } else {
                    showPostStatus(json?.optString("message").orEmpty().ifBlank { getString(R.string.community_connection_error) })
                }
            },
            Response.ErrorListener { error ->
                setLoading(false)
                finishPost()
                // An HTTP error may still carry a JSON body with a message. If one exists it is
                // shown; otherwise the user is told the text was kept and to retry.
                val serverMessage = error.networkResponse?.data?.let { data ->
                    runCatching { JSONObject(String(data, Charsets.UTF_8)).optString("message") }.getOrNull()
                }.orEmpty().takeIf { it.isNotBlank() }
                showPostStatus(
                    serverMessage
                        ?: "پاسخ سرور دریافت نشد؛ متن شما حفظ شده است. اتصال را بررسی و دوباره تلاش کنید."
                )
            }
        ) {
            // Volley sends this map as the form-encoded POST body.
            override fun getParams(): MutableMap<String, String> = params
        }
        // A single attempt only, so a slow server never receives the same post twice
        request.retryPolicy = DefaultRetryPolicy(20000, 0, 1f)
        request.setShouldCache(false)
        request.tag = REQUEST_TAG
        queue.add(request)
    }

    /**
     * Re-enables both submit buttons and reopens the posting guard.
     */
    private fun finishPost() {
        posting = false
        findViewById<MaterialButton>(R.id.submitReviewButton).isEnabled = true
        findViewById<MaterialButton>(R.id.submitExcerptButton).isEnabled = true
    }

    /**
     * Does nothing once the activity is closing. The nullable lookup tolerates a layout without
     * the status view, in which case only the toast appears.
     */
    private fun showPostStatus(message: String) {
        if (isFinishing || isDestroyed) return
        if (message != "در حال ثبت…") {
            Toast.makeText(this, message, Toast.LENGTH_LONG).show()
        }
        findViewById<TextView?>(R.id.communityPostStatus)?.apply {
            text = message
            visibility = View.VISIBLE
        }
    }

    /**
     * Example: action "reviews" with sort "newest" gives
     * BASE_URL?action=reviews&book_id=…&book_title=…&phone=…&sort=newest. Uri.Builder encodes
     * every value, and extra parameters follow the fixed four.
     */
    private fun communityUrl(action: String, extra: Map<String, String> = emptyMap()): String {
        val uri = Uri.parse(BASE_URL).buildUpon()
            .appendQueryParameter("action", action)
            .appendQueryParameter("book_id", bookId)
            .appendQueryParameter("book_title", bookTitle)
            .appendQueryParameter("phone", SessionManager.currentPhone ?: "")
        extra.forEach { (key, value) -> uri.appendQueryParameter(key, value) }
        return uri.build().toString()
    }

    private fun ensureLoggedIn(): Boolean {
        // Any non-blank phone counts as logged in. Otherwise the login screen opens and the
        // caller's action stops.
        if (!SessionManager.currentPhone.isNullOrBlank()) return true
        Toast.makeText(this, R.string.community_login_required, Toast.LENGTH_SHORT).show()
        startActivity(Intent(this, LoginActivity::class.java))
        return false
    }

    private fun setLoading(value: Boolean) {
        progress.visibility = if (value) View.VISIBLE else View.GONE
    }

    private fun showEmpty(message: String) {
        emptyText.text = message
        emptyText.visibility = View.VISIBLE
    }

    private fun showError() {
        showEmpty(getString(R.string.community_connection_error))
    }

    /**
     * Formats integers with the fa-IR locale. A new formatter is created on each call.
     */
    private fun local(value: Int): String = NumberFormat.getIntegerInstance(Locale("fa", "IR")).format(value)

    /**
     * Truncates and clamps the rating. Example: 3.9 gives three filled and two empty stars, 7
     * gives five filled, and negative values give none.
     */
    private fun stars(rating: Double): String {
        val full = rating.toInt().coerceIn(0, 5)
        return "★".repeat(full) + "☆".repeat(5 - full)
    }
}
