/*
 * Shows the home screen: a greeting, a summary of the user's library with a continue-reading card,
 * and recommendation sections built from a remote JSON feed followed by a podcast shelf.
 * onViewCreated wires the buttons, starts the feed load and subscribes to the shared
 * BookshelfViewModel's book list and one-off events. The feed goes through fetchHomeFeed (three
 * attempts, caching good responses), then loadRemoteSections (falling back to the cached copy),
 * then renderRemoteSections, which builds the views and sets the status line. Card taps either
 * navigate to the search tab with catalog arguments or start the notebook activity, and opening a
 * book goes through the view model, whose answer arrives in handleEvent.
 */
package ir.callarex.app.home

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.os.bundleOf
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.navigation.NavController
import androidx.navigation.NavDestination
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.card.MaterialCardView
import com.squareup.picasso.Picasso
import ir.callarex.app.AppAppearance
import ir.callarex.app.R
import ir.callarex.app.authors.AuthorCommunityActivity
import ir.callarex.app.bookshelf.BookReadingState
import ir.callarex.app.bookshelf.BookshelfReadingHistory
import ir.callarex.app.bookshelf.BookshelfViewModel
import ir.callarex.app.catalogs.PrelaunchRuntime
import ir.callarex.app.data.model.Book
import ir.callarex.app.data.model.Catalog
import ir.callarex.app.databinding.FragmentHomeBinding
import ir.callarex.app.network.KetabestanDns
import ir.callarex.app.podcasts.PodcastActivity
import ir.callarex.app.podcasts.PodcastClient
import ir.callarex.app.podcasts.PodcastUi
import ir.callarex.app.reader.ReaderActivityContract
import ir.callarex.app.utils.viewLifecycle
import java.io.File
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

class HomeFragment : Fragment() {

    companion object {
        private const val MAIN_CATALOG_URL = "https://books.example/api/catalog.xml"
        private const val AUDIO_CATALOG_URL = "https://books.example/api/audio_catalog.php"
        private const val HOME_FEED_URL = "https://books.example/api/home_feed.php"
        /**
         * File name inside the app cache directory where the last feed whose success flag was true
         * is stored for offline fallback.
         */
        private const val HOME_FEED_CACHE_FILE = "ketabestan-home-feed-r46.json"
        private const val CATALOG_LOG_TAG = "KETABESTAN_CATALOG"
    }

    private val bookshelfViewModel: BookshelfViewModel by activityViewModels()
    private var binding: FragmentHomeBinding by viewLifecycle()
    private lateinit var readingHistory: BookshelfReadingHistory
    /**
     * Last list received from the view model, kept so onResume can redraw the library summary
     * without waiting for the flow to emit again.
     */
    private var currentBooks: List<Book> = emptyList()
    /**
     * Held so a new load, such as a retry tap, cancels the previous one, and so onDestroyView can
     * stop it.
     */
    private var homeLoadJob: Job? = null
    /**
     * Built lazily on the first feed request and reused for every attempt after that, with a
     * custom DNS resolver and fairly long read timeout.
     */
    private val homeHttpClient: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(35, TimeUnit.SECONDS)
            .writeTimeout(20, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            .dns(KetabestanDns)
            .build()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = FragmentHomeBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // readingHistory must exist before the books flow is collected, because renderLibraryState
        // calls findContinueBook, which reads it.
        readingHistory = BookshelfReadingHistory(requireContext())
        renderGreeting()
        bindNavigation()
        loadRemoteSections()
        bookshelfViewModel.channel.receive(viewLifecycleOwner) { handleEvent(it) }
        viewLifecycleOwner.lifecycleScope.launch {
            // Collection runs only while the view is at least STARTED, and it restarts, receiving
            // the current list again, each time the view returns to that state.
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                bookshelfViewModel.books.collect { books ->
                    currentBooks = books
                    renderLibraryState(books)
                }
            }
        }
    }

    private fun loadRemoteSections() {
        // Cancels any running load so two loads never race to fill homeRemoteSections.
        homeLoadJob?.cancel()
        binding.homeRemoteProgress.isVisible = true
        binding.homeRemoteState.isVisible = true
        binding.homeRemoteState.text = "در حال دریافت پیشنهادها…"
        // Clears a retry listener left from an earlier failure, so taps during the load do not
        // start another one.
        binding.homeRemoteState.setOnClickListener(null)
        val appContext = requireContext().applicationContext
        val cacheFile = File(appContext.cacheDir, HOME_FEED_CACHE_FILE)
        homeLoadJob = viewLifecycleOwner.lifecycleScope.launch {
            val fresh = runCatching { fetchHomeFeed(cacheFile) }
            // The view may have gone while the network ran; binding must not be touched without
            // it.
            if (!isAdded || view == null) return@launch
            // A fresh response is rendered even when its success flag is false;
            // renderRemoteSections then shows no feed sections, only the podcast entry.
            fresh.getOrNull()?.let { renderRemoteSections(it, fromCache = false); return@launch }
            val error = fresh.exceptionOrNull()
            Log.e(
                CATALOG_LOG_TAG,
                "HOME_FEED failed url=$HOME_FEED_URL type=${error?.javaClass?.simpleName} cause=${error?.cause?.javaClass?.simpleName} message=${error?.message}",
                error
            )
            // Cache fallback: a missing file or unreadable JSON both turn into null rather than an
            // exception.
            val cached = withContext(Dispatchers.IO) {
                runCatching {
                    if (cacheFile.exists()) JSONObject(cacheFile.readText(Charsets.UTF_8)) else null
                }.getOrNull()
            }
            if (cached != null) {
                renderRemoteSections(cached, fromCache = true)
            } else {
                binding.homeRemoteProgress.isVisible = false
                binding.homeRemoteState.isVisible = true
                binding.homeRemoteState.text = "ارتباط با سرور پیشنهادها برقرار نشد. برای تلاش دوباره لمس کنید."
                // With neither network nor cache, the status line becomes a retry button that
                // reruns this whole method.
                binding.homeRemoteState.setOnClickListener { loadRemoteSections() }
            }
        }
    }

    /**
     * Makes up to three attempts and returns the first parsed JSON object. Waits 700 ms after the
     * first failure and 1400 ms after the second, with no wait after the third. It then throws the
     * last failure.
     */
    private suspend fun fetchHomeFeed(cacheFile: File): JSONObject {
        var attempt = 0
        var last: Throwable? = null
        while (attempt < 3) {
            val result = withContext(Dispatchers.IO) {
                runCatching {
                    val request = Request.Builder().url(HOME_FEED_URL)
                        .header("Accept", "application/json")
                        .header("Cache-Control", "no-cache")
                        .header("User-Agent", "Ketabestan-Android-R46")
                        .build()
                    homeHttpClient.newCall(request).execute().use { response ->
                        val text = response.body?.string().orEmpty()
                        if (!response.isSuccessful) {
                            // Keeps only the first 800 characters of an error body so the logged
                            // message stays bounded.
                            throw IOException("HTTP ${response.code}: ${text.take(800)}")
                        }
                        if (text.isBlank()) throw IOException("HOME_FEED returned an empty response")
                        // Parsing comes before the write, so a body that is not a JSON object
                        // throws and leaves the previous cache file untouched. Only an object
                        // whose success flag is true is cached; any other object is returned
                        // without replacing the cache.
                        JSONObject(text).also { json ->
                            if (json.optBoolean("success")) {
                                cacheFile.parentFile?.mkdirs()
                                cacheFile.writeText(json.toString(), Charsets.UTF_8)
                            }
                        }
                    }
                }
            }
            // Any successful attempt ends the loop at once.
            result.getOrNull()?.let { return it }
            last = result.exceptionOrNull()
            Log.w(CATALOG_LOG_TAG, "HOME_FEED attempt=${attempt + 1}/3 failed type=${last?.javaClass?.simpleName} message=${last?.message}")
            // Backoff grows linearly: attempt 0 waits 700 ms and attempt 1 waits 1400 ms; attempt
            // 2 is the last, so it does not wait.
            if (attempt < 2) delay(700L * (attempt + 1))
            attempt++
        }
        // last is set after each failed attempt, so the fallback exception here is only a guard.
        throw last ?: IOException("HOME_FEED network request failed")
    }

    private fun renderRemoteSections(response: JSONObject, fromCache: Boolean) {
        binding.homeRemoteState.setOnClickListener(null)
        val sections = response.optJSONArray("sections")
        // Old views are removed first, so rendering from the cache and then from a fresh response
        // never duplicates sections.
        binding.homeRemoteSections.removeAllViews()
        if (response.optBoolean("success") && sections != null) {
            for (index in 0 until sections.length()) {
                val section = sections.optJSONObject(index) ?: continue
                // Sections with a missing or empty items array are skipped, so no title appears
                // without cards.
                if ((section.optJSONArray("items")?.length() ?: 0) == 0) continue
                binding.homeRemoteSections.addView(remoteSectionView(section))
            }
        }
        val podcastUi = PodcastUi(requireContext())
        binding.homeRemoteSections.addView(
            podcastUi.button("مرکز پادکست  ·  کشف صداهای تازه", true) {
                startActivity(Intent(requireContext(), PodcastActivity::class.java))
            }
        )
        // Empty placeholder added right away, in a fixed position, and filled later by the
        // coroutine below once the podcast list arrives.
        val podcastStrip = LinearLayout(requireContext()).apply { orientation = LinearLayout.VERTICAL }
        binding.homeRemoteSections.addView(podcastStrip)
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                val client = PodcastClient(requireContext())
                val selected = withContext(Dispatchers.IO) {
                    // A failed or malformed podcast request becomes an empty array, which leaves
                    // the shelf empty.
                    runCatching { client.json("list.php").optJSONArray("podcasts") ?: JSONArray() }
                        .getOrDefault(JSONArray())
                }
                // A later render removes this strip through removeAllViews, so a detached strip
                // means this result is stale and is dropped.
                if (!isAdded || !podcastStrip.isAttachedToWindow || selected.length() == 0) return@launch
                podcastStrip.addView(podcastUi.text("صداها و روایت‌های مستقل", 19f))
                val row = LinearLayout(requireContext())
                row.layoutDirection = View.LAYOUT_DIRECTION_RTL
                for (index in 0 until selected.length()) {
                    val producer = selected.getJSONObject(index)
                    // Each producer card opens the podcast screen with that producer's id; optLong
                    // gives 0 when the id is missing.
                    val card = podcastUi.producer(producer) {
                        startActivity(
                            Intent(requireContext(), PodcastActivity::class.java)
                                .putExtra("podcast_id", producer.optLong("id"))
                        )
                    }
                    row.addView(card, LinearLayout.LayoutParams(podcastUi.dp(170), ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                        setMargins(6, 6, 6, 6)
                    })
                }
                podcastStrip.addView(HorizontalScrollView(requireContext()).apply {
                    isHorizontalScrollBarEnabled = false
                    addView(row)
                })
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                Log.w(CATALOG_LOG_TAG, "Podcast shelf unavailable", error)
            }
        }
        // The podcast button and shelf are always added, so feed sections are the children beyond them.
        val hasRemote = binding.homeRemoteSections.childCount > 2
        binding.homeRemoteProgress.isVisible = false
        // Status line cases: fromCache with sections shows a stale-data notice with tap to
        // refresh; fresh with sections hides the line; no sections shows an empty notice, which
        // can be tapped to retry only when it came from the cache.
        when {
            fromCache && hasRemote -> {
                binding.homeRemoteState.isVisible = true
                binding.homeRemoteState.text = "ارتباط موقتاً برقرار نشد؛ نسخه ذخیره‌شده نمایش داده می‌شود. برای تازه‌سازی لمس کنید."
                binding.homeRemoteState.setOnClickListener { loadRemoteSections() }
            }
            hasRemote -> {
                binding.homeRemoteState.isVisible = false
                binding.homeRemoteState.text = ""
            }
            else -> {
                binding.homeRemoteState.isVisible = true
                binding.homeRemoteState.text = "فعلاً پیشنهادی برای نمایش نیست."
                if (fromCache) binding.homeRemoteState.setOnClickListener { loadRemoteSections() }
            }
        }
    }

    /**
     * Builds one feed section: a tappable title that opens the whole catalog for the section's
     * content type (or the notebook), above a horizontal right-to-left list of item cards at a
     * fixed height of 278dp.
     */
    private fun remoteSectionView(section: JSONObject): View {
        val contentType = section.optString("content_type", "text")
        return LinearLayout(requireContext()).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(0, dp(18), 0, 0)
            addView(TextView(context).apply {
                text = section.optString("title")
                textSize = 18f
                setTextColor(AppAppearance.foreground(context, Color.rgb(43, 32, 51)))
                setTypeface(typeface, Typeface.BOLD)
                gravity = Gravity.RIGHT
                setPadding(0, 0, 0, dp(8))
                // The title opens the catalog with no target id, so openRemoteCatalog picks the
                // list URL for the type.
                setOnClickListener { if (contentType == "notebook") openNotebook() else openRemoteCatalog(contentType, null) }
            })
            // remoteSectionView is only called for sections with items, so this early return is a
            // guard.
            val items = section.optJSONArray("items") ?: return@apply
            addView(RecyclerView(requireContext()).apply {
                layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
                layoutDirection = View.LAYOUT_DIRECTION_RTL
                isNestedScrollingEnabled = false
                itemAnimator = null
                setHasFixedSize(true)
                adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
                    // The adapter reads straight from the section's JSONArray; positions map one
                    // to one to array indexes.
                    override fun getItemCount(): Int = items.length()

                    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
                        object : RecyclerView.ViewHolder(FrameLayout(parent.context)) {}

                    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
                        // Recycled holders drop the previous card and its pending cover loads.
                        val container = holder.itemView as FrameLayout
                        cancelCoverRequests(container)
                        container.removeAllViews()
                        // A position holding a non-object leaves the holder empty, since its old
                        // card was already removed.
                        val item = items.optJSONObject(position) ?: return
                        container.addView(remoteItemCard(item, contentType))
                    }
                }
            }, LinearLayout.LayoutParams(-1, dp(278)))
        }
    }

    /**
     * Walks the view tree depth first, so a cover ImageView nested inside card frames is reached.
     * It cancels pending Picasso loads into each ImageView and clears the tag of each TextView.
     */
    internal fun cancelCoverRequests(view: View) {
        if (view is ImageView) {
            Picasso.get().cancelRequest(view)
        }
        if (view is TextView) {
            view.tag = null
        }
        if (view is ViewGroup) {
            for (index in 0 until view.childCount) {
                cancelCoverRequests(view.getChildAt(index))
            }
        }
    }

    /**
     * Builds a 144dp-wide card: cover with a badge, a title of up to two lines, and a one-line
     * subtitle.
     */
    internal fun remoteItemCard(item: JSONObject, contentType: String): View {
        val image = ImageView(requireContext()).apply {
            scaleType = ImageView.ScaleType.CENTER_CROP
            setImageResource(R.drawable.cover)
            contentDescription = item.optString("title")
        }
        val coverFrame = FrameLayout(requireContext()).apply {
            addView(image, FrameLayout.LayoutParams(-1, -1))
            addView(TextView(requireContext()).apply {
                text = "بزودی"; setTextColor(Color.BLACK); setBackgroundColor(Color.rgb(120, 227, 135))
                setPadding(dp(7), dp(4), dp(7), dp(4)); textSize = 12f
                // Notebook items never show the badge; for any other type,
                // PrelaunchRuntime.bindBadge receives the badge view and the item id as a string.
                if (contentType != "notebook") PrelaunchRuntime.bindBadge(this, item.optString("id")) else visibility = View.GONE
            }, FrameLayout.LayoutParams(-2, -2, Gravity.END or Gravity.TOP))
        }
        val content = LinearLayout(requireContext()).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(8), dp(8), dp(8), dp(10))
            addView(coverFrame, LinearLayout.LayoutParams(dp(126), dp(168)))
            // Only https cover URLs are loaded; any other value keeps the bundled cover drawable
            // set above.
            item.optString("cover").takeIf { it.startsWith("https://") }?.let { cover ->
                Picasso.get().load(cover).placeholder(R.drawable.cover).error(R.drawable.cover)
                    .resize(dp(126), dp(168)).centerCrop().into(image)
            }
            addView(homeLabel(item.optString("title"), 14f, true).apply { maxLines = 2 })
            // Audio and podcast items show the narrator with a prefix, falling back to the author
            // when the narrator is blank; other types show the author.
            val subtitle = if (contentType in listOf("audio", "podcast")) {
                item.optString("narrator").takeIf { it.isNotBlank() }?.let { "راوی: $it" } ?: item.optString("author")
            } else item.optString("author")
            addView(homeLabel(subtitle, 11f, false).apply {
                setTextColor(AppAppearance.foreground(context, Color.rgb(112, 101, 119)))
                maxLines = 1
            })
        }
        return MaterialCardView(requireContext()).apply {
            radius = dp(14).toFloat(); cardElevation = dp(1).toFloat(); strokeWidth = dp(1)
            strokeColor = AppAppearance.outline(context, Color.rgb(222, 214, 229))
            setCardBackgroundColor(AppAppearance.surface(context))
            isClickable = true; isFocusable = true; addView(content)
            // A missing id becomes 0, so a notebook card then opens with series id 0 and other
            // cards ask for target "0".
            setOnClickListener { if (contentType == "notebook") openNotebook(item.optLong("id")) else openRemoteCatalog(contentType, item.optLong("id").toString()) }
            layoutParams = LinearLayout.LayoutParams(dp(144), ViewGroup.LayoutParams.WRAP_CONTENT).apply { marginEnd = dp(10) }
        }
    }

    private fun homeLabel(value: String, size: Float, bold: Boolean): TextView = TextView(requireContext()).apply {
        text = value; textSize = size; gravity = Gravity.RIGHT
        setTextColor(AppAppearance.foreground(context, Color.rgb(50, 37, 61)))
        setPadding(0, dp(7), 0, 0); if (bold) setTypeface(typeface, Typeface.BOLD)
    }

    /**
     * Picks a title and URL for the content type and navigates to the search tab. The catalog
     * itself is opened by a destination listener registered before navigating.
     */
    private fun openRemoteCatalog(contentType: String, targetId: String?) {
        val mediaCatalog = contentType in listOf("audio", "podcast")
        val title = when (contentType) { "audio" -> "کتاب‌های صوتی"; "podcast" -> "پادکست‌ها"; "comic" -> "داستان‌های تصویری"; else -> "کتاب‌های متنی" }
        // A target id beats the type: ("audio", "42") uses the single-book URL, ("podcast", null)
        // uses the audio catalog with kind=podcast, and ("comic", null) falls to the main catalog
        // with the comic title.
        val url = when {
            targetId != null -> "https://books.example/api/book_catalog.php?book_id=${Uri.encode(targetId)}"
            contentType == "podcast" -> "$AUDIO_CATALOG_URL?kind=podcast"
            mediaCatalog -> AUDIO_CATALOG_URL
            else -> MAIN_CATALOG_URL
        }
        val feed = Catalog(null, title, url, 1)
        val navController = findNavController()
        val startupArguments = bundleOf(
            "catalogFeed" to feed,
            "initialFormat" to contentType,
            "targetPublicationId" to targetId
        )
        // Once the search tab's list is current, the listener opens the catalog from it.
        val openCatalogStartupRoute = CatalogNavigationListener(startupArguments)
        // The listener is added before navigate so it sees the tab_search change triggered by that
        // call.
        navController.addOnDestinationChangedListener(openCatalogStartupRoute)
        try {
            navController.navigate(R.id.tab_search)
        } catch (e: Exception) {
            // If navigation throws, the listener is removed so it cannot fire on some later,
            // unrelated navigation; the error is then rethrown.
            navController.removeOnDestinationChangedListener(openCatalogStartupRoute)
            Log.e(CATALOG_LOG_TAG, "Could not enter catalog tab", e)
            throw e
        }
    }
    /**
     * Converts dp to pixels and truncates: at density 2.75, dp(18) is 49.5 and becomes 49.
     */
    internal fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    override fun onResume() {
        super.onResume()
        // Only after onViewCreated has set readingHistory; this redraws the greeting and library
        // summary and asks the view model to refresh the owned library.
        if (::readingHistory.isInitialized) {
            renderGreeting()
            renderLibraryState(currentBooks)
            bookshelfViewModel.refreshOwnedLibrary()
        }
    }

    private fun renderGreeting() {
        val name = requireContext()
            .getSharedPreferences("user_session", Context.MODE_PRIVATE)
            .getString("name", null)
            ?.trim()
            .orEmpty()
        // A stored name that is only spaces trims to blank and gets the guest greeting.
        binding.homeGreeting.text = if (name.isBlank()) {
            getString(R.string.home_stage7_greeting_guest)
        } else {
            getString(R.string.home_stage7_greeting_user, name)
        }
    }

    /**
     * Called with no argument from the notebook button and section titles, so series id 0 goes
     * with those.
     */
    private fun openNotebook(seriesId: Long = 0L) {
        startActivity(Intent(requireContext(), AuthorCommunityActivity::class.java)
            .putExtra("ketabestan.notebook", true)
            .putExtra("ketabestan.series_id", seriesId))
    }

    private fun bindNavigation() {
        binding.homeNotebookButton.setOnClickListener { openNotebook() }
        binding.homeOpenLibrary.setOnClickListener {
            findNavController().navigate(R.id.tab_bookshelf)
        }
        binding.homeOpenSearch.setOnClickListener { openRemoteCatalog("text", null) }
        binding.homeOpenServices.setOnClickListener {
            findNavController().navigate(R.id.tab_services)
        }
        binding.homeOpenProfile.setOnClickListener {
            findNavController().navigate(R.id.tab_profile)
        }
        binding.homeDiscoverButton.setOnClickListener {
            findNavController().navigate(R.id.tab_search)
        }
        // The continue card's tag holds the book chosen by renderLibraryState; null means there is
        // nothing to open.
        binding.homeContinueButton.setOnClickListener {
            (binding.homeContinueCard.tag as? Book)?.let(::openBook)
        }
        binding.homeContinueCard.setOnClickListener {
            (binding.homeContinueCard.tag as? Book)?.let(::openBook)
        }
    }

    /**
     * Updates the library and reading counts, then shows either the continue-reading card or the
     * discover card, never both.
     */
    internal fun renderLibraryState(books: List<Book>) {
        binding.homeLibraryCount.text = resources.getQuantityString(
            R.plurals.home_stage7_library_count,
            books.size,
            books.size
        )

        val startedCount = books.count { BookReadingState.from(it).hasStarted }
        binding.homeReadingCount.text = resources.getQuantityString(
            R.plurals.home_stage7_reading_count,
            startedCount,
            startedCount
        )

        val continueBook = findContinueBook(books)
        binding.homeContinueCard.isVisible = continueBook != null
        binding.homeDiscoverCard.isVisible = continueBook == null
        if (continueBook == null) {
            // Clearing the tag makes the continue-card listeners do nothing while the discover
            // card is shown.
            binding.homeContinueCard.tag = null
            return
        }

        val state = BookReadingState.from(continueBook)
        binding.homeContinueCard.tag = continueBook
        binding.homeContinueTitle.text = continueBook.title
            ?.takeIf { it.isNotBlank() }
            ?: getString(R.string.publication_untitled)
        binding.homeContinueAuthor.text = continueBook.author
            ?.takeIf { it.isNotBlank() }
            ?: getString(R.string.bookshelf_unknown_author)
        binding.homeContinueProgress.progress = state.percent
        binding.homeContinueProgressText.text =
            getString(R.string.bookshelf_progress_value, state.percent)
        // Finished wins over started: a finished book gets the read-again label even though it has
        // also started.
        binding.homeContinueButton.text = when {
            state.isFinished -> getString(R.string.bookshelf_read_again)
            state.hasStarted -> getString(R.string.bookshelf_continue_short)
            else -> getString(R.string.bookshelf_start_reading)
        }
        Picasso.get()
            .load(File(continueBook.cover))
            .placeholder(R.drawable.cover)
            .error(R.drawable.cover)
            .fit()
            .centerCrop()
            .into(binding.homeContinueCover)
    }

    /**
     * Considers only books with a positive id. It prefers the last opened book if it is still in
     * the list. Next comes the started, unfinished book with the highest fraction, then the book
     * with the largest creation value. Example: last opened id 7 is missing; book A is at 0.3, B
     * at 0.8, C is finished; B is chosen.
     */
    private fun findContinueBook(allBooks: List<Book>): Book? {
        val readableBooks = allBooks.filter { (it.id ?: 0L) > 0L }
        if (readableBooks.isEmpty()) return null

        readingHistory.lastOpenedBookId()?.let { lastId ->
            readableBooks.firstOrNull { it.id == lastId }?.let { return it }
        }

        return readableBooks
            .map { book -> book to BookReadingState.from(book) }
            .filter { (_, state) -> state.hasStarted && !state.isFinished }
            .maxByOrNull { (_, state) -> state.fraction }
            ?.first
            ?: readableBooks.maxByOrNull { it.creation ?: 0L }
    }

    private fun openBook(book: Book) {
        val bookId = book.id ?: return
        // Recorded before opening, so findContinueBook prefers this book on the next render.
        readingHistory.markOpened(bookId)
        // Hidden again by handleEvent when the view model answers with any event.
        binding.homeOpeningProgress.isVisible = true
        bookshelfViewModel.openPublication(bookId)
    }

    private fun handleEvent(event: BookshelfViewModel.Event) {
        // Every event type ends an open attempt, so the spinner is hidden before dispatching.
        binding.homeOpeningProgress.isVisible = false
        when (event) {
            is BookshelfViewModel.Event.OpenPublicationError ->
                event.error.toUserError().show(requireActivity())
            is BookshelfViewModel.Event.Message ->
                Toast.makeText(requireContext(), event.text, Toast.LENGTH_LONG).show()
            is BookshelfViewModel.Event.LaunchReader -> startActivity(
                ReaderActivityContract().createIntent(requireContext(), event.arguments)
            )
        }
    }

    override fun onDestroyView() {
        // Stops the feed load and pending cover downloads so neither delivers into views that are
        // being destroyed.
        homeLoadJob?.cancel()
        homeLoadJob = null
        cancelCoverRequests(binding.root)
        super.onDestroyView()
    }

}
