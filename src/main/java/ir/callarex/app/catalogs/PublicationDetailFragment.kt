/*
 * Renders the detail screen for the catalog publication that another screen stored in the
 * activity-scoped CatalogViewModel. The publication is read once when the view is created, and the
 * static cards are bound in onViewCreated. After that, the digital purchase state is resolved:
 * configurePurchaseState asks PrelaunchRuntime about launch status and then goes either to the
 * launch state or to a server purchase check, which ends in the purchased, for-sale or launch
 * state. The fields isBookPurchased, launchInfo, launchOwned and staffTestAccessR29 carry the
 * result between these steps. The view model's download state redraws the same buttons, and the
 * Volley, Picasso and community callbacks check _binding before touching views.
 */
package ir.callarex.app.catalogs

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.FileProvider
import androidx.core.text.HtmlCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target
import ir.callarex.app.MainActivity
import ir.callarex.app.R
import ir.callarex.app.auth.LoginActivity
import ir.callarex.app.catalogs.community.BookCommunityActivity
import ir.callarex.app.catalogs.community.BookCommunitySummaryRepository
import ir.callarex.app.catalogs.payment.PaymentCheckoutActivity
import ir.callarex.app.databinding.FragmentPublicationDetailBinding
import ir.callarex.app.purchase.PhysicalOrderActivity
import ir.callarex.app.security.SecureDownloadState
import ir.callarex.app.utils.SessionManager
import java.io.File
import java.text.NumberFormat
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import org.readium.r2.shared.publication.Publication
import org.readium.r2.shared.publication.opds.images
import org.readium.r2.shared.publication.opds.price

/**
 * Shows the catalog publication passed through [CatalogViewModel], with its
 * metadata, sample link, community summary and physical and digital purchase options.
 */
class PublicationDetailFragment : Fragment() {

    /**
     * Set in onCreateView and cleared in onDestroyView, so a null value tells late callbacks that
     * the view is gone.
     */
    private var _binding: FragmentPublicationDetailBinding? = null

    /**
     * Throws outside the onCreateView to onDestroyView window, which is why asynchronous callbacks
     * test _binding before using this.
     */
    private val binding get() = _binding!!

    /**
     * Scoped to the hosting activity. The publication, the sample and full downloads, and
     * downloadState therefore outlive this fragment's view.
     */
    private val catalogViewModel: CatalogViewModel by activityViewModels()

    /**
     * Created in onViewCreated before the null-publication check. onDestroyView tests
     * isInitialized for the case where the view is destroyed before that point.
     */
    private lateinit var requestQueue: RequestQueue

    /**
     * Null when the view model had no publication. Every binder and purchase step reads the book
     * from here.
     */
    private var publication: Publication? = null

    /**
     * Becomes true only when Picasso has delivered a cover bitmap. sharePublication checks it so
     * that a placeholder or error drawable is never shared as the cover.
     */
    private var shareCoverLoaded = false

    /**
     * Cached ownership result. configureVerifiedPurchaseState uses it to skip the network when
     * forceRefresh is false, and renderDownloadState uses it to restore the read button after Idle
     * or Failed.
     */
    private var isBookPurchased = false

    /**
     * The phone number seen at the last verified purchase check, including null for a guest.
     * onResume compares it with the current session to re-check after a login or logout.
     */
    private var lastCheckedPhone: String? = null

    /**
     * Per-book launch data, first from PrelaunchRuntime.book and later replaced by the
     * purchase-check response when that response reports staff_test or is_coming_soon. Only
     * is_coming_soon and preorder_enabled are read from it.
     */
    private var launchInfo: JSONObject? = null

    /**
     * Whether the user already holds this coming-soon book. It selects the text of the launch
     * state and disables its button.
     */
    private var launchOwned = false

    /**
     * Held in a field because Picasso keeps targets only weakly. The same reference lets
     * onDestroyView cancel the load.
     */
    private var coverImageTarget: Target? = null

    /**
     * Copied from staff_test in each purchase-check response, so a later response can clear it.
     * When true, showPurchasedState shows test access even for a coming-soon book.
     */
    private var staffTestAccessR29 = false

    // A gift bought for someone else does not make the book the buyer's.
    private var giftCheckout = false

    /**
     * Registered while the fragment is constructed, as the Activity Result API requires before the
     * fragment starts. The result is ignored if the view has already been destroyed.
     */
    private val paymentLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (_binding == null) return@registerForActivityResult

        // Only RESULT_OK counts as a paid order. Anything else, including the user backing out,
        // shows the cancellation toast.
        if (result.resultCode == Activity.RESULT_OK) {
            onPaymentSuccess()
        } else {
            Toast.makeText(
                requireContext(),
                getString(R.string.publication_payment_cancelled),
                Toast.LENGTH_SHORT
            ).show()
            // Forces a fresh server check instead of trusting the cached isBookPurchased after an
            // unfinished checkout.
            configurePurchaseState(forceRefresh = true)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToRoot is false because the fragment manager adds the returned root to the
        // container itself.
        _binding = FragmentPublicationDetailBinding.inflate(
            inflater,
            container,
            false
        )

        // Reading the view model property can throw, and the log message treats that as not yet
        // set. The failure is logged and publication stays null, which onViewCreated turns into
        // the unavailable layout.
        publication = runCatching { catalogViewModel.publication }
            .onFailure { throwable ->
                Log.w(
                    TAG,
                    "Publication detail opened before CatalogViewModel publication was initialized",
                    throwable
                )
            }
            .getOrNull()

        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Uses the application context so the queue does not keep a reference to the activity. A
        // new queue is built for each view because onDestroyView stops the old one.
        requestQueue = Volley.newRequestQueue(requireContext().applicationContext)

        // Without a publication, only the unavailable texts are shown and none of the listeners or
        // loads below are set up.
        val book = publication ?: run {
            showUnavailablePublication()
            return
        }

        (activity as? MainActivity)?.supportActionBar?.setTitle(
            getString(R.string.publication_details_title)
        )

        bindCover(book)
        bindMetadata(book)
        // Dialog item index 1 is the cover option. Index 0 shares text only.
        binding.sharePublicationButton.setOnClickListener {
            MaterialAlertDialogBuilder(requireContext())
                .setTitle("اشتراک‌گذاری اثر")
                .setItems(
                    arrayOf(
                        "متن معرفی و لینک",
                        "تصویر جلد همراه معرفی و لینک"
                    )
                ) { _, which ->
                    sharePublication(book, withCover = which == 1)
                }
                .show()
        }
        bindSample(book)
        bindCommunity(book)
        bindPhysicalPurchase(book)

        // The first check is forced, so it never relies on the default isBookPurchased value.
        configurePurchaseState(forceRefresh = true)

        // The same button cancels a running download or dismisses a finished or failed one.
        // Acknowledging lets the view model leave the Complete or Failed state.
        binding.downloadCancelButton.setOnClickListener {
            val completedOrFailed = catalogViewModel.downloadState.value is
                SecureDownloadState.Complete ||
                catalogViewModel.downloadState.value is
                SecureDownloadState.Failed

            if (completedOrFailed) {
                catalogViewModel.acknowledgeDownloadResult()
            } else {
                catalogViewModel.cancelDownload()
            }
        }

        // Collection stops when the view drops below STARTED and restarts when it returns, each
        // time rendering the current download state again.
        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                catalogViewModel.downloadState.collect { state -> renderDownloadState(state) }
            }
        }
    }

    override fun onResume() {
        super.onResume()

        // Catches a login done in LoginActivity, which this screen opens. lastCheckedPhone is only
        // updated on the verified path, so on the coming-soon path a signed-in user triggers a new
        // check on every resume.
        if (
            _binding != null &&
            lastCheckedPhone != SessionManager.currentPhone
        ) {
            configurePurchaseState(forceRefresh = true)
        }
        // Runs on every resume with force = true. On first display this follows the force = false
        // load in bindCommunity, so both loads are issued.
        publication?.let { if (_binding != null) loadCommunitySummary(it, force = true) }
    }

    /**
     * Builds a text share from title, plain description and a link, and optionally adds the cover
     * as a JPEG stream. A blank identifier aborts with a toast because the link needs the id.
     */
    private fun sharePublication(book: Publication, withCover: Boolean) {
        val bookId = book.metadata.identifier.orEmpty()
        if (bookId.isBlank()) {
            Toast.makeText(requireContext(), "شناسه اثر در دسترس نیست.", Toast.LENGTH_LONG).show()
            return
        }
        val title = book.metadata.title.orEmpty()
        // Converts the HTML description to text, drops the markup, trims it and caps it at 1500
        // characters.
        val plainDescription = HtmlCompat.fromHtml(
            book.metadata.description.orEmpty(),
            HtmlCompat.FROM_HTML_MODE_LEGACY
        ).toString().trim().take(1500)
        // appendQueryParameter percent-encodes the book id inside the link.
        val shareUrl = Uri.parse("https://books.example/api/share_book.php")
            .buildUpon()
            .appendQueryParameter("book_id", bookId)
            .build()
            .toString()
        // Blank parts are dropped so that a missing title or description leaves no empty
        // paragraphs between the double line breaks.
        val text = listOf(
            title,
            plainDescription,
            "مشاهده و دریافت در کتاب‌سرای نمونه:",
            shareUrl
        ).filter { it.isNotBlank() }.joinToString("\n\n")
        val send = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_SUBJECT, title)
            putExtra(Intent.EXTRA_TITLE, title)
            putExtra(Intent.EXTRA_TEXT, text)
        }
        // The text-only path launches at once. The cover path has to write a file first.
        if (!withCover) {
            launchShare(send)
            return
        }
        // This is the scaled bitmap that onBitmapLoaded put in the view. A placeholder or error
        // resource is usually not a BitmapDrawable, so it yields null here.
        val cover = (binding.catalogDetailCoverImage.drawable as? BitmapDrawable)?.bitmap
        if (!shareCoverLoaded || cover == null) {
            Toast.makeText(
                requireContext(),
                "جلد هنوز دریافت نشده؛ کمی بعد دوباره تلاش کنید یا اشتراک متن را انتخاب کنید.",
                Toast.LENGTH_LONG
            ).show()
            return
        }
        val appContext = requireContext().applicationContext
        viewLifecycleOwner.lifecycleScope.launch {
            // Writes the cover to the cache and exposes it through a content URI.
            val uri = withContext(Dispatchers.IO) {
                runCatching {
                    // mkdirs does nothing when the folder exists. The fixed file name means each
                    // cover share overwrites the previous one.
                    val dir = File(appContext.cacheDir, "shared_covers").apply { mkdirs() }
                    val file = File(dir, "cover.jpg")
                    file.outputStream().use { out ->
                        cover.compress(Bitmap.CompressFormat.JPEG, 90, out)
                    }
                    // The authority has to match a FileProvider declared for this package. Any
                    // failure while writing or resolving is swallowed by runCatching and reported
                    // by the null check below.
                    FileProvider.getUriForFile(appContext, "${appContext.packageName}.fileprovider", file)
                }.getOrNull()
            }
            if (uri == null) {
                Toast.makeText(
                    requireContext(),
                    "آماده‌سازی تصویر جلد ناموفق بود؛ اشتراک متن را انتخاب کنید.",
                    Toast.LENGTH_LONG
                ).show()
                return@launch
            }
            // The same intent is reused with the MIME type switched from text/plain, so the text
            // extras still travel with the image.
            send.type = "image/jpeg"
            send.putExtra(Intent.EXTRA_STREAM, uri)
            // Putting the URI in ClipData lets the read-permission flag apply to it through the
            // chooser, so the receiving app can open the cached file.
            send.clipData = ClipData.newRawUri("جلد کتاب", uri)
            send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            launchShare(send)
        }
    }

    /**
     * Wraps the intent in a chooser and turns an ActivityNotFoundException into a toast instead of
     * a crash.
     */
    private fun launchShare(send: Intent) {
        try {
            startActivity(Intent.createChooser(send, "اشتراک‌گذاری اثر با…"))
        } catch (_: ActivityNotFoundException) {
            Toast.makeText(
                requireContext(),
                "برنامه‌ای برای اشتراک‌گذاری پیدا نشد.",
                Toast.LENGTH_LONG
            ).show()
        }
    }

    /**
     * Only the first image link is used as the cover. A blank or missing URL shows the placeholder
     * and leaves shareCoverLoaded false.
     */
    private fun bindCover(publication: Publication) {
        val bookId = publication.metadata.identifier.orEmpty()
        PrelaunchRuntime.bindBadge(binding.comingSoonBadge, bookId)

        val coverUrl = publication.images
            .firstOrNull()
            ?.href
            ?.toString()

        if (coverUrl.isNullOrBlank()) {
            binding.catalogDetailCoverImage.setImageResource(R.drawable.ic_image_placeholder)
            return
        }

        coverImageTarget = object : Target {
            override fun onBitmapLoaded(bitmap: Bitmap?, from: Picasso.LoadedFrom?) {
                if (_binding != null && bitmap != null) {
                    // Scales to exactly 600 by 900 pixels, a 2:3 shape, whatever the source size,
                    // with filtering on.
                    val scaled = Bitmap.createScaledBitmap(bitmap, 600, 900, true)
                    binding.catalogDetailCoverImage.setImageBitmap(scaled)
                    shareCoverLoaded = true
                }
            }

            override fun onBitmapFailed(e: Exception?, errorDrawable: Drawable?) {
                // On failure shareCoverLoaded stays false, so only the text share works.
                _binding?.catalogDetailCoverImage?.setImageResource(R.drawable.ic_image_error)
            }

            override fun onPrepareLoad(placeHolderDrawable: Drawable?) {
                _binding?.catalogDetailCoverImage?.setImageResource(R.drawable.ic_image_placeholder)
            }
        }
        // Loads into the field-held target so Picasso does not lose the weakly referenced
        // callback.
        Picasso.get().load(coverUrl).into(coverImageTarget!!)
    }

    /**
     * Fills the title, subtitle and labelled rows. Lists are joined with an Arabic comma, and
     * setMetadataRow hides every row whose value ends up blank.
     */
    private fun bindMetadata(publication: Publication) {
        val metadata = publication.metadata
        val title = metadata.title
            ?: getString(R.string.publication_untitled)

        binding.catalogDetailTitleText.text = title

        // A null or blank subtitle hides the view rather than leaving an empty line.
        val subtitle = metadata.localizedSubtitle?.string
        binding.catalogDetailSubtitleText.text = subtitle
        binding.catalogDetailSubtitleText.visibility =
            if (subtitle.isNullOrBlank()) View.GONE else View.VISIBLE

        setMetadataRow(
            row = binding.detailAuthorRow,
            valueView = binding.catalogDetailAuthorText,
            value = metadata.authors.joinToString("، ") { contributor -> contributor.name }
        )
        setMetadataRow(
            row = binding.detailTranslatorRow,
            valueView = binding.catalogDetailTranslatorText,
            value = metadata.translators.joinToString("، ") { contributor -> contributor.name }
        )
        setMetadataRow(
            row = binding.detailPublisherRow,
            valueView = binding.catalogDetailPublisherText,
            value = metadata.publishers.joinToString("، ") { contributor -> contributor.name }
        )
        setMetadataRow(
            row = binding.detailSubjectRow,
            valueView = binding.catalogDetailSubjectText,
            value = metadata.subjects.joinToString("، ") { subject -> subject.name }
        )
        setMetadataRow(
            row = binding.detailLanguageRow,
            valueView = binding.catalogDetailLanguageText,
            value = metadata.languages.joinToString("، ") { code ->
                languageLabel(code)
            }
        )
        // Keeps only the first four characters of the date's string form, which is the year when
        // that form starts with the year.
        setMetadataRow(
            row = binding.detailPublishedRow,
            valueView = binding.catalogDetailPublishedText,
            value = metadata.published?.toString()?.take(4).orEmpty()
        )
        setMetadataRow(
            row = binding.detailPagesRow,
            valueView = binding.catalogDetailPagesText,
            value = metadata.numberOfPages
                ?.let { pages -> getString(R.string.publication_pages_value, localizedNumber(pages)) }
                .orEmpty()
        )
        setMetadataRow(
            row = binding.detailIdentifierRow,
            valueView = binding.catalogDetailIdentifierText,
            value = metadata.identifier.orEmpty()
        )

        // Whitespace-only text counts as missing. Unlike the share text, HTML here is not
        // stripped.
        val description = metadata.description
            ?.trim()
            ?.takeIf { it.isNotBlank() }
            ?: getString(R.string.publication_description_missing)
        binding.catalogDetailDescriptionText.text = description

        // Takes the price of the first link that carries one. With none, the price line is hidden.
        val price = publication.links
            .asSequence()
            .mapNotNull { link -> link.properties.price }
            .firstOrNull()

        binding.catalogDetailPriceText.visibility =
            if (price == null) View.GONE else View.VISIBLE

        if (price != null) {
            val formattedAmount = NumberFormat
                .getNumberInstance(Locale("fa", "IR"))
                .format(price.value)

            // The currency code is compared case-insensitively, using Locale.US so case mapping
            // does not depend on the device locale. Unknown codes are shown as received.
            val currencyLabel = when (price.currency.uppercase(Locale.US)) {
                "IRT", "TOMAN" -> getString(R.string.publication_currency_toman)
                "IRR" -> getString(R.string.publication_currency_rial)
                else -> price.currency
            }

            binding.catalogDetailPriceText.text = getString(
                R.string.publication_price_value,
                formattedAmount,
                currencyLabel
            )
        }
    }

    /**
     * Blank values hide the row and leave the old text in place. Non-blank values show it.
     */
    private fun setMetadataRow(
        row: View,
        valueView: TextView,
        value: String
    ) {
        val hasValue = value.isNotBlank()
        row.visibility = if (hasValue) View.VISIBLE else View.GONE

        if (hasValue) {
            valueView.text = value
        }
    }

    /**
     * Lowercases the code and drops any region part, so "fa-IR" and "FA" both give the Persian
     * label. Other codes come back exactly as passed in, for example "de-AT".
     */
    private fun languageLabel(code: String): String {
        return when (code.lowercase(Locale.US).substringBefore('-')) {
            "fa" -> getString(R.string.publication_language_persian)
            "en" -> getString(R.string.publication_language_english)
            "ar" -> getString(R.string.publication_language_arabic)
            else -> code
        }
    }

    /**
     * Formats with the fa-IR locale's digits and grouping. Every count and page number on this
     * screen goes through here.
     */
    private fun localizedNumber(value: Int): String {
        return NumberFormat
            .getIntegerInstance(Locale("fa", "IR"))
            .format(value)
    }

    /**
     * Uses the first link with the OPDS sample acquisition relation. Without one the button is
     * hidden.
     */
    private fun bindSample(publication: Publication) {
        val sampleLink = publication
            .linksWithRel(SAMPLE_REL)
            .firstOrNull()

        binding.sampleButton.visibility =
            if (sampleLink == null) View.GONE else View.VISIBLE

        // The listener is attached even when no sample exists. In that case the null check makes
        // it do nothing.
        binding.sampleButton.setOnClickListener {
            sampleLink?.let {
                catalogViewModel.downloadSample(publication, it)
                Toast.makeText(
                    requireContext(),
                    getString(R.string.publication_sample_downloading),
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }

    /**
     * A missing or blank identifier hides the card, since the summary and the community screen are
     * both keyed by that id.
     */
    private fun bindCommunity(publication: Publication) {
        val bookId = publication.metadata.identifier
        if (bookId.isNullOrBlank()) {
            binding.communityCard.visibility = View.GONE
            return
        }
        binding.communityCard.visibility = View.VISIBLE
        binding.communityCardStatus.text = getString(R.string.community_card_loading)
        binding.communityOpenReviewsButton.setOnClickListener { openCommunity(publication, "reviews") }
        binding.communityOpenExcerptsButton.setOnClickListener { openCommunity(publication, "excerpts") }
        binding.communityTopReviewBlock.setOnClickListener { openCommunity(publication, "reviews") }
        binding.communityTopExcerptBlock.setOnClickListener { openCommunity(publication, "excerpts") }
        loadCommunitySummary(publication, force = false)
    }

    /**
     * The callback skips work once the view is gone. A null summary keeps the card visible with a
     * connection-error text, and a disabled community hides the card completely.
     */
    private fun loadCommunitySummary(publication: Publication, force: Boolean) {
        val bookId = publication.metadata.identifier.orEmpty()
        if (bookId.isBlank()) return
        BookCommunitySummaryRepository.load(requireContext(), bookId, force) { summary ->
            if (_binding == null) return@load
            if (summary == null) {
                binding.communityCardStatus.text = getString(R.string.community_connection_error)
                return@load
            }
            binding.communityCard.visibility = if (summary.enabled) View.VISIBLE else View.GONE
            if (!summary.enabled) return@load
            // The Double average keeps the number format's default fraction digits, while the
            // stars next to it use only its whole part.
            binding.communityCardAverage.text = NumberFormat.getNumberInstance(Locale("fa", "IR")).format(summary.averageRating)
            binding.communityCardStars.text = communityStars(summary.averageRating)
            binding.communityCardStatus.text = if (summary.ratingCount > 0) {
                getString(R.string.community_summary_counts, localizedNumber(summary.ratingCount), localizedNumber(summary.reviewCount), localizedNumber(summary.excerptCount))
            } else {
                getString(R.string.community_card_no_rating)
            }
            binding.communityCardRatings.text = "${localizedNumber(summary.ratingCount)} امتیاز"
            binding.communityCardReviews.text = "${localizedNumber(summary.reviewCount)} نظر"
            binding.communityCardExcerpts.text = "${localizedNumber(summary.excerptCount)} بریده"
            // A recommend percentage of zero hides the line instead of showing 0.
            binding.communityCardRecommend.visibility = if (summary.recommendPercent > 0) View.VISIBLE else View.GONE
            if (summary.recommendPercent > 0) {
                binding.communityCardRecommend.text = getString(R.string.community_recommend_percent, localizedNumber(summary.recommendPercent))
            }
            // The reviews button also serves ratings, so it appears when either feature is on.
            binding.communityOpenReviewsButton.visibility = if (summary.reviewsEnabled || summary.ratingsEnabled) View.VISIBLE else View.GONE
            binding.communityOpenExcerptsButton.visibility = if (summary.excerptsEnabled) View.VISIBLE else View.GONE
            // Each top block is shown only when its text is non-blank. The excerpt is wrapped in
            // guillemets.
            binding.communityTopReviewBlock.visibility = if (!summary.topReviewText.isNullOrBlank()) View.VISIBLE else View.GONE
            if (!summary.topReviewText.isNullOrBlank()) binding.communityTopReviewText.text = summary.topReviewText
            binding.communityTopExcerptBlock.visibility = if (!summary.topExcerptText.isNullOrBlank()) View.VISIBLE else View.GONE
            if (!summary.topExcerptText.isNullOrBlank()) binding.communityTopExcerptText.text = "«${summary.topExcerptText}»"
        }
    }

    /**
     * Passes the identifier, title, first cover URL (empty string if none) and the tab, which is
     * "reviews" or "excerpts", to the community screen.
     */
    private fun openCommunity(publication: Publication, tab: String) {
        val intent = Intent(requireContext(), BookCommunityActivity::class.java)
        intent.putExtra("community_book_id", publication.metadata.identifier.orEmpty())
        intent.putExtra("community_book_title", publication.metadata.title)
        intent.putExtra("community_book_cover", publication.images.firstOrNull()?.href?.toString() ?: "")
        intent.putExtra("community_initial_tab", tab)
        startActivity(intent)
    }

    /**
     * Truncates toward zero and clamps to 0..5, so 3.9 gives three filled and two empty stars and
     * 7.0 gives five filled.
     */
    private fun communityStars(value: Double): String {
        val full = value.toInt().coerceIn(0, 5)
        return "★".repeat(full) + "☆".repeat(5 - full)
    }


    /**
     * Shows the card in a disabled checking state until loadPhysicalAvailability answers. The
     * click either sends a guest to login or opens the physical order screen with the book's id,
     * title and cover.
     */
    private fun bindPhysicalPurchase(publication: Publication) {
        binding.physicalPurchaseCard.visibility = View.VISIBLE
        binding.btnBuyPhysical.isEnabled = false
        binding.physicalCardStatus.text = getString(R.string.publication_physical_checking)
        binding.physicalCardPrice.visibility = View.GONE
        binding.physicalCardStock.visibility = View.GONE
        binding.btnBuyPhysical.setOnClickListener {
            if (SessionManager.currentPhone.isNullOrBlank()) {
                startActivity(android.content.Intent(requireContext(), LoginActivity::class.java))
            } else {
                startActivity(
                    android.content.Intent(requireContext(), PhysicalOrderActivity::class.java).apply {
                        putExtra("BOOK_ID", publication.metadata.identifier.orEmpty())
                        putExtra("BOOK_TITLE", publication.metadata.title)
                        putExtra("BOOK_COVER", publication.images.firstOrNull()?.href?.toString())
                    }
                )
            }
        }
        loadPhysicalAvailability(publication)
    }

    /**
     * Fetches stock and price for the physical edition. A blank identifier hides the card instead.
     */
    private fun loadPhysicalAvailability(publication: Publication) {
        val bookId = publication.metadata.identifier.orEmpty()
        if (bookId.isBlank()) {
            binding.physicalPurchaseCard.visibility = View.GONE
            return
        }
        // The id is URI-encoded before it is appended to the query.
        val endpoint = "https://books.example/api/submit_order.php?book_id=" + Uri.encode(bookId)
        val request = StringRequest(
            Request.Method.GET,
            endpoint,
            { body ->
                if (_binding == null) return@StringRequest
                // Checked in order: unparseable body or success false gives a connection error,
                // configured false gives the not-configured text, and enabled false hides the
                // card. Only after all of these are the details filled in.
                val json = runCatching { JSONObject(body) }.getOrNull()
                if (json == null) {
                    binding.physicalPurchaseCard.visibility = View.VISIBLE
                    binding.btnBuyPhysical.isEnabled = false
                    binding.physicalCardStatus.text = getString(R.string.physical_connection_error)
                    return@StringRequest
                }
                if (!json.optBoolean("success", false)) {
                    binding.physicalPurchaseCard.visibility = View.VISIBLE
                    binding.btnBuyPhysical.isEnabled = false
                    binding.physicalCardStatus.text = getString(R.string.physical_connection_error)
                    binding.physicalCardPrice.visibility = View.GONE
                    binding.physicalCardStock.visibility = View.GONE
                    return@StringRequest
                }
                if (!json.optBoolean("configured", false)) {
                    binding.physicalPurchaseCard.visibility = View.VISIBLE
                    binding.btnBuyPhysical.isEnabled = false
                    binding.physicalCardStatus.text = getString(R.string.publication_physical_not_configured)
                    binding.physicalCardPrice.visibility = View.GONE
                    binding.physicalCardStock.visibility = View.GONE
                    return@StringRequest
                }
                if (!json.optBoolean("enabled", false)) {
                    binding.physicalPurchaseCard.visibility = View.GONE
                    return@StringRequest
                }
                // Missing fields fall back to defaults: not available, price 0 (hides the price),
                // stock 0 (negative values are clamped to 0), show_stock true, and no variants.
                val available = json.optBoolean("available", false)
                val lowestPrice = json.optLong("lowest_price_toman", 0L)
                val totalStock = json.optInt("total_stock", 0).coerceAtLeast(0)
                val showStock = json.optBoolean("show_stock", true)
                val variantCount = json.optJSONArray("variants")?.length() ?: 0

                binding.physicalPurchaseCard.visibility = View.VISIBLE
                binding.btnBuyPhysical.isEnabled = available
                // Out of stock takes precedence. With stock and, for example, 3 variants, the
                // variant-count text shows 3, while one or no variant shows the plain subtitle.
                binding.physicalCardStatus.text = when {
                    !available -> getString(R.string.physical_out_of_stock)
                    variantCount > 1 -> getString(R.string.publication_physical_variant_count, localizedNumber(variantCount))
                    else -> getString(R.string.publication_physical_card_subtitle)
                }

                // A lowest price of 0 or less hides the price line.
                binding.physicalCardPrice.visibility = if (lowestPrice > 0L) View.VISIBLE else View.GONE
                if (lowestPrice > 0L) {
                    val formatted = NumberFormat.getIntegerInstance(Locale("fa", "IR")).format(lowestPrice)
                    binding.physicalCardPrice.text = getString(R.string.publication_physical_from_price, formatted)
                }

                binding.physicalCardStock.visibility = if (showStock) View.VISIBLE else View.GONE
                if (showStock) {
                    binding.physicalCardStock.text = getString(
                        R.string.publication_physical_total_stock,
                        localizedNumber(totalStock)
                    )
                }
            },
            {
                if (_binding == null) return@StringRequest
                binding.physicalPurchaseCard.visibility = View.VISIBLE
                binding.btnBuyPhysical.isEnabled = false
                binding.physicalCardStatus.text = getString(R.string.physical_connection_error)
            }
        )
        // The shared tag lets onDestroyView cancel every request this screen queued.
        request.tag = REQUEST_TAG
        requestQueue.add(request)
    }

    /**
     * Starts a purchase resolution. A null identifier stops silently, and a blank one passes this
     * check and later fails toIntOrNull.
     */
    private fun configurePurchaseState(forceRefresh: Boolean = false) {
        val book = publication ?: return
        val bookId = book.metadata.identifier ?: return

        showCheckingState()
        binding.btnGiftBook.visibility = View.GONE
        // The callback drops its result if the view is gone or the screen now shows another book.
        // A null response gives the retry state.
        PrelaunchRuntime.load(requireContext(), true) { response ->
            if (_binding == null || publication?.metadata?.identifier != bookId) return@load
            if (response == null) {
                showPurchaseCheckError()
                return@load
            }
            // launchInfo is refreshed on each check, so an older value cannot leak into this
            // book's state.
            launchInfo = PrelaunchRuntime.book(response, bookId)
            // A coming-soon book without preorder goes to the server only when the user is signed
            // in and the id is numeric, since the check needs both. Every other case goes through
            // the verified path, where a coming-soon book with preorder is later routed to the
            // launch state by showPurchasedState or showForSaleState.
            if (launchInfo?.optBoolean("is_coming_soon") == true && launchInfo?.optBoolean("preorder_enabled") != true) {
                val currentPhone = SessionManager.currentPhone
                val productId = bookId.toIntOrNull()
                if (currentPhone.isNullOrBlank() || productId == null) {
                    showLaunchState()
                } else {
                    updatePurchaseButton(currentPhone, productId)
                }
            } else {
                configureVerifiedPurchaseState(forceRefresh)
            }
        }
    }

    /**
     * Shows the coming-soon state. The button is enabled only when preorder is on and the user
     * does not already hold the book, so its payment listener fires only in that case.
     */
    private fun showLaunchState() {
        if (_binding == null) return
        binding.btnGiftBook.visibility = View.GONE
        binding.purchaseStatusText.text = if (launchOwned) {
            "پیش‌خرید شما ثبت شده؛ دریافت پس از انتشار فعال می‌شود."
        } else {
            "بزودی منتشر می‌شود؛ دریافت فایل پس از انتشار فعال خواهد شد."
        }
        binding.btnBuyOrRead.apply {
            text = when {
                launchOwned -> "پیش‌خرید ثبت شده"
                launchInfo?.optBoolean("preorder_enabled") == true -> "پیش‌خرید نسخه دیجیتال"
                else -> "بزودی"
            }
            isEnabled = !launchOwned && launchInfo?.optBoolean("preorder_enabled") == true
            setOnClickListener { startPaymentProcess() }
        }
    }

    /**
     * Shows the gift button only for a released book with a positive toman price. It records the
     * checked phone before branching, so a guest is recorded as null.
     */
    private fun configureVerifiedPurchaseState(forceRefresh: Boolean = false) {
        val book = publication ?: return
        binding.btnGiftBook.visibility = if (
            launchInfo?.optBoolean("is_coming_soon") == true ||
            currentPublicationPriceToman(book) <= 0L
        ) View.GONE else View.VISIBLE
        binding.btnGiftBook.setOnClickListener { startPaymentProcess(asGift = true) }

        val currentPhone = SessionManager.currentPhone
        val bookId = book.metadata.identifier?.toIntOrNull()

        // Recorded even when the guest or invalid-id branch returns early, which stops onResume
        // from re-checking until the session changes.
        lastCheckedPhone = currentPhone
        binding.purchaseStatusText.visibility = View.VISIBLE

        if (currentPhone.isNullOrBlank()) {
            isBookPurchased = false
            binding.purchaseStatusText.text = getString(R.string.publication_guest_status)
            binding.btnBuyOrRead.apply {
                isEnabled = true
                text = getString(R.string.publication_login_to_buy)
                setOnClickListener {
                    startActivity(Intent(requireContext(), LoginActivity::class.java))
                }
            }
            return
        }

        // The server check needs a numeric id: "123" becomes 123, while "abc" gives null and
        // disables the digital purchase.
        if (bookId == null) {
            binding.purchaseStatusText.text = getString(R.string.publication_invalid_identifier)
            binding.btnBuyOrRead.apply {
                isEnabled = false
                text = getString(R.string.publication_digital_unavailable)
                setOnClickListener(null)
            }
            return
        }

        // A cached purchase is reused only when forceRefresh is false. Every forced call goes back
        // to the server.
        if (!forceRefresh && isBookPurchased) {
            showPurchasedState()
            return
        }

        showCheckingState()
        updatePurchaseButton(currentPhone, bookId)
    }

    /**
     * Clears the button's listener so taps during a pending check do nothing.
     */
    private fun showCheckingState() {
        binding.purchaseStatusText.text = getString(R.string.publication_checking_access)
        binding.btnBuyOrRead.apply {
            isEnabled = false
            text = getString(R.string.publication_please_wait)
            setOnClickListener(null)
        }
    }

    /**
     * For a coming-soon book without staff access, ownership means a registered preorder, so it
     * shows the launch state with launchOwned set. The download listener reads publication when
     * tapped, not when bound.
     */
    private fun showPurchasedState() {
        if (!staffTestAccessR29 && launchInfo?.optBoolean("is_coming_soon") == true) {
            launchOwned = true
            showLaunchState()
            return
        }
        if (_binding == null) return
        isBookPurchased = true
        binding.purchaseStatusText.text = if (staffTestAccessR29) {
            "دسترسی آزمایشی مدیریت؛ دریافت بدون خرید"
        } else {
            getString(R.string.publication_owned_status)
        }
        binding.btnBuyOrRead.apply {
            isEnabled = true
            text = getString(R.string.publication_download_and_read)
            setOnClickListener {
                publication?.let { currentPublication ->
                    catalogViewModel.downloadPublication(currentPublication)
                }
            }
        }
    }

    /**
     * A coming-soon book that the user does not hold falls back to the launch state. Otherwise the
     * button starts the digital checkout.
     */
    private fun showForSaleState() {
        if (launchInfo?.optBoolean("is_coming_soon") == true) {
            launchOwned = false
            showLaunchState()
            return
        }
        if (_binding == null) return
        isBookPurchased = false
        binding.purchaseStatusText.text = getString(R.string.publication_for_sale_status)
        binding.btnBuyOrRead.apply {
            isEnabled = true
            text = getString(R.string.publication_buy_digital)
            setOnClickListener { startPaymentProcess() }
        }
    }

    /**
     * The retry runs the whole forced resolution again, including the PrelaunchRuntime load.
     */
    private fun showPurchaseCheckError() {
        if (_binding == null) return
        binding.purchaseStatusText.text = getString(R.string.publication_access_check_failed)
        binding.btnBuyOrRead.apply {
            isEnabled = true
            text = getString(R.string.publication_retry)
            setOnClickListener { configurePurchaseState(forceRefresh = true) }
        }
    }

    /**
     * Maps each download state onto the panel. Idle hides it and, for an owned book, restores the
     * read button that showDownloadPanel had disabled.
     */
    private fun renderDownloadState(state: SecureDownloadState) {
        if (_binding == null) return

        when (state) {
            // Preparing is indeterminate when it has no percent. Verifying and AddingToLibrary
            // disable cancel, while earlier stages allow it.
            SecureDownloadState.Idle -> {
                binding.downloadPanel.visibility = View.GONE
                if (isBookPurchased) showPurchasedState()
            }
            is SecureDownloadState.Preparing -> showDownloadPanel(
                status = state.message,
                indeterminate = state.percent == null,
                percent = state.percent,
                canCancel = true
            )
            SecureDownloadState.RequestingLicense -> showDownloadPanel(
                status = "در حال بررسی خرید و دریافت مجوز امن…",
                indeterminate = true,
                percent = null,
                canCancel = true
            )
            is SecureDownloadState.Downloading -> showDownloadPanel(
                status = "در حال دانلود نسخهٔ رمزشده — " +
                    formatBytes(state.downloadedBytes) + " از " + formatBytes(state.totalBytes),
                indeterminate = false,
                percent = state.percent,
                canCancel = true
            )
            SecureDownloadState.Verifying -> showDownloadPanel(
                status = "در حال بررسی کامل‌بودن و صحت فایل…",
                indeterminate = true,
                percent = null,
                canCancel = false
            )
            SecureDownloadState.AddingToLibrary -> showDownloadPanel(
                status = "در حال افزودن نسخهٔ امن به کتابخانه…",
                indeterminate = true,
                percent = null,
                canCancel = false
            )
            // On completion the panel stays as a close prompt and the main button shows the book
            // as being in the library, disabled, until the result is acknowledged.
            SecureDownloadState.Complete -> {
                showDownloadPanel(
                    status = "کتاب با موفقیت و به‌صورت امن به کتابخانه افزوده شد.",
                    indeterminate = false,
                    percent = 100,
                    canCancel = true,
                    closeMode = true
                )
                binding.purchaseStatusText.text = getString(R.string.publication_owned_status)
                binding.btnBuyOrRead.apply {
                    text = "✓ موجود در کتابخانه"
                    isEnabled = false
                }
            }
            is SecureDownloadState.Failed -> {
                // On failure the progress bar and percent are hidden and a close button is
                // offered. An owned book gets its read button back, otherwise the existing button
                // is simply re-enabled.
                binding.downloadPanel.visibility = View.VISIBLE
                binding.downloadStatus.text = state.message
                binding.downloadProgress.visibility = View.GONE
                binding.downloadPercent.visibility = View.GONE
                binding.downloadCancelButton.visibility = View.VISIBLE
                binding.downloadCancelButton.isEnabled = true
                binding.downloadCancelButton.text = "بستن"
                if (isBookPurchased) showPurchasedState() else binding.btnBuyOrRead.isEnabled = true
            }
        }
    }

    /**
     * Shows the panel and always disables the main button, so no second purchase or download can
     * start while a download is shown.
     */
    private fun showDownloadPanel(
        status: String,
        indeterminate: Boolean,
        percent: Int?,
        canCancel: Boolean,
        closeMode: Boolean = false
    ) {
        binding.downloadPanel.visibility = View.VISIBLE
        binding.downloadStatus.text = status
        // Progress is set only when a percent is known. Indeterminate stages keep the previous
        // value underneath.
        binding.downloadProgress.apply {
            visibility = View.VISIBLE
            isIndeterminate = indeterminate
            if (percent != null) progress = percent
        }
        binding.downloadPercent.apply {
            visibility = if (percent != null) View.VISIBLE else View.GONE
            text = percent?.let { "${localizedNumber(it)}٪" }.orEmpty()
        }
        binding.downloadCancelButton.apply {
            visibility = View.VISIBLE
            isEnabled = canCancel
            text = if (closeMode) "بستن" else "لغو دانلود"
        }
        binding.btnBuyOrRead.isEnabled = false
    }

    /**
     * Sizes of 0 or less, meaning unknown, get a label instead of a number.
     */
    private fun formatBytes(bytes: Long): String {
        if (bytes <= 0L) return "نامشخص"
        val formatter = NumberFormat.getNumberInstance(Locale("fa", "IR"))
        formatter.maximumFractionDigits = 1
        // Converts to mebibytes with at most one decimal: 5,767,168 bytes gives 5.5.
        return formatter.format(bytes / 1_048_576.0) + " مگابایت"
    }

    /**
     * POSTs the phone number and book id and routes the reply. Any parse or processing exception
     * becomes the retry state.
     */
    private fun updatePurchaseButton(phone: String, bookId: Int) {
        val responseListener = Response.Listener<String> { response ->
            try {
                if (_binding == null) return@Listener
                val json = JSONObject(response)
                // When staff_test is set, the response replaces launchInfo, so the coming-soon
                // checks in the show methods read this reply instead of PrelaunchRuntime's data.
                staffTestAccessR29 = json.optBoolean("staff_test", false)
                if (staffTestAccessR29) {
                    launchInfo = json
                }
                // is_coming_soon wins over purchased and sets launchOwned from owned. Otherwise
                // purchased picks the owned state and anything else the for-sale state.
                if (json.optBoolean("is_coming_soon")) {
                    launchInfo = json
                    launchOwned = json.optBoolean("owned")
                    showLaunchState()
                } else if (json.optBoolean("purchased", false)) {
                    showPurchasedState()
                } else {
                    showForSaleState()
                }
            } catch (exception: Exception) {
                Log.e(TAG, "Invalid purchase-status response", exception)
                showPurchaseCheckError()
            }
        }

        // Network or HTTP errors are logged and shown as the retry state, but only if the view
        // still exists.
        val errorListener = Response.ErrorListener { error ->
            if (_binding != null) {
                Log.e(TAG, "Purchase-status request failed: ${error.message}", error)
                showPurchaseCheckError()
            }
        }

        // Sends the phone and book id as form parameters.
        val request = object : StringRequest(
            Request.Method.POST,
            "https://books.example/api/check_purchase.php",
            responseListener,
            errorListener
        ) {
            // Volley sends these as a form-encoded POST body.
            override fun getParams(): MutableMap<String, String> =
                hashMapOf("phone" to phone, "book_id" to bookId.toString())
        }
        request.tag = REQUEST_TAG
        requestQueue.add(request)
    }

    /**
     * Sends a guest to login. A missing publication or blank id gives the retry state, and a price
     * of 0 or less gives a toast and resets to for-sale.
     */
    private fun startPaymentProcess(asGift: Boolean = false) {
        val currentPhone = SessionManager.currentPhone
        if (currentPhone.isNullOrBlank()) {
            startActivity(Intent(requireContext(), LoginActivity::class.java))
            return
        }

        val book = publication ?: run {
            showPurchaseCheckError()
            return
        }
        val bookId = book.metadata.identifier.orEmpty()
        if (bookId.isBlank()) {
            showPurchaseCheckError()
            return
        }

        val priceToman = currentPublicationPriceToman(book)
        if (priceToman <= 0L) {
            Toast.makeText(
                requireContext(),
                getString(R.string.publication_payment_start_failed),
                Toast.LENGTH_LONG
            ).show()
            showForSaleState()
            return
        }
        // Set before launching so the result handler knows whether this checkout was a gift.
        giftCheckout = asGift
        val intent = Intent(requireContext(), PaymentCheckoutActivity::class.java).apply {
            if (asGift) {
                putExtra("checkout_order_type", "gift")
            }
            putExtra("checkout_book_id", bookId)
            putExtra("checkout_book_title", book.metadata.title)
            putExtra("checkout_phone", currentPhone)
            // The listed and final prices get the same toman amount computed here.
            putExtra("checkout_listed_price", priceToman)
            putExtra("checkout_final_price_toman", priceToman)
        }
        paymentLauncher.launch(intent)
    }

    /**
     * Returns the first link price in toman, or 0 when no link has a price.
     */
    private fun currentPublicationPriceToman(publication: Publication): Long {
        val price = publication.links
            .asSequence()
            .mapNotNull { link -> link.properties.price }
            .firstOrNull() ?: return 0L
        // The amount is truncated toward zero and negative amounts become 0.
        val amount = price.value.toLong().coerceAtLeast(0L)
        // Rial is divided by 10 with integer division: 250,005 IRR gives 25,000. Any other code,
        // IRT included, is returned unchanged.
        return if (price.currency.uppercase(Locale.US) == "IRR") amount / 10L else amount
    }

    private fun onPaymentSuccess() {
        // A gift re-queries the server instead of marking the book owned. A normal purchase
        // switches to the owned state at once, without a request.
        if (giftCheckout) configurePurchaseState(forceRefresh = true) else showPurchasedState()
        Toast.makeText(
            requireContext(),
            getString(R.string.publication_payment_success),
            Toast.LENGTH_SHORT
        ).show()
    }

    /**
     * Hides the community, share, purchase and metadata sections and puts the unavailable texts in
     * the title and description.
     */
    private fun showUnavailablePublication() {
        binding.communityCard.visibility = View.GONE
        binding.sharePublicationButton.visibility = View.GONE
        binding.catalogDetailTitleText.text = getString(R.string.publication_unavailable)
        binding.catalogDetailDescriptionText.text =
            getString(R.string.publication_unavailable_description)
        binding.purchaseActions.visibility = View.GONE
        binding.metadataCard.visibility = View.GONE
    }

    override fun onDestroyView() {
        // Cancelled Volley requests do not deliver their listeners. The queue is stopped here
        // because each view creates its own.
        if (::requestQueue.isInitialized) {
            requestQueue.cancelAll(REQUEST_TAG)
            requestQueue.stop()
        }
        // Stops a pending cover load so the target cannot outlive the view.
        coverImageTarget?.let(Picasso.get()::cancelRequest)
        super.onDestroyView()
        // Cleared after super so late callbacks see a null binding and return early.
        _binding = null
    }

    private companion object {
        const val TAG = "PublicationDetail"
        /**
         * Shared by the availability and purchase requests, so one cancelAll removes them all.
         */
        const val REQUEST_TAG = "publication-detail"
        /**
         * The OPDS relation that marks a sample acquisition link.
         */
        const val SAMPLE_REL = "http://opds-spec.org/acquisition/sample"
    }
}
