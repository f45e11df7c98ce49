/*
 * Shows one catalog feed as a single two-column RecyclerView that combines showcase shelves,
 * navigation links, groups, a publication grid and the layout's static views, with search and
 * filters narrowing the publications. onCreateView subscribes handleEvent to the view model's
 * channel and reads the required Catalog argument. onViewCreated builds the adapters, starts
 * parseCatalog and loads author spotlights. handleEvent stores the parsed feed in fields, then
 * calls loadShowcase and applyFilters. Showcase and author data come from Volley JSON requests on
 * one shared queue and are cached in SharedPreferences by key and timestamp. Filter changes all
 * end in applyFilters, which recomputes every list from the current query and selections.
 */
package ir.callarex.app.catalogs

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.ArrayAdapter
import android.widget.Filter
import android.widget.ScrollView
import androidx.appcompat.app.AlertDialog
import androidx.core.os.BundleCompat
import androidx.core.os.bundleOf
import androidx.core.view.MenuProvider
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Lifecycle
import androidx.navigation.Navigation
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.ConcatAdapter
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.android.volley.DefaultRetryPolicy
import com.android.volley.NoConnectionError
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.TimeoutError
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.Volley
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.snackbar.Snackbar
import ir.callarex.app.MainActivity
import ir.callarex.app.R
import ir.callarex.app.authors.AuthorCommunityActivity
import ir.callarex.app.data.model.Catalog
import ir.callarex.app.databinding.FragmentCatalogBinding
import ir.callarex.app.utils.SessionManager
import ir.callarex.app.utils.viewLifecycle
import org.json.JSONArray
import org.json.JSONObject
import org.readium.r2.shared.opds.Facet
import org.readium.r2.shared.opds.Group
import org.readium.r2.shared.publication.Link
import org.readium.r2.shared.publication.Publication
import java.security.MessageDigest
import java.util.Locale
import kotlin.text.Charsets

class CatalogFragment : Fragment() {

    /**
     * Set in onViewCreated; applyFilters checks whether it is initialized to tell whether the
     * views exist yet.
     */
    lateinit var publicationAdapter: PublicationAdapter

    /**
     * Activity-scoped, so this instance outlives the fragment; the tapped publication is written
     * to it before navigating to detail.
     */
    private val catalogViewModel: CatalogViewModel by activityViewModels()

    /**
     * Async callbacks call _bindingUnavailable before touching this, because a response can arrive
     * after the view is gone.
     */
    private var binding: FragmentCatalogBinding by viewLifecycle()
    /**
     * Set to true only when a parsed feed has facets, and never reset here; onCreateMenu reads
     * facets only while it is true.
     */
    private var showFacetMenu: Boolean = false
    private lateinit var showcaseAdapter: ShowcaseSectionAdapter
    private lateinit var groupAdapter: GroupAdapter
    private lateinit var authorSpotlightAdapter: AuthorSpotlightAdapter
    private lateinit var navigationAdapter: NavigationAdapter
    private lateinit var facets: List<Facet>
    private var catalogGroups: List<Group> = emptyList()
    private var showcaseSections: List<CatalogShowcaseSection> = emptyList()
    /**
     * The in-flight requests are kept so a newer load, or onDestroyView, can cancel them.
     */
    private var showcaseRequest: JsonObjectRequest? = null
    private var authorRequest: JsonObjectRequest? = null
    private var navigationLinks: List<Link> = emptyList()
    /**
     * Normalized titles whose navigation links are hidden. It starts with one fixed name and is
     * rebuilt from the spotlight names once they arrive.
     */
    private var specialAuthorNames: Set<String> = setOf(CatalogTaxonomy.normalize("نویسنده نمونه"))

    /**
     * Makes openRequestedPublication navigate at most once per fragment instance, even if parse
     * events repeat.
     */
    private var targetOpened: Boolean = false
    private var allPublications: List<Publication> = emptyList()
    /**
     * Raw trimmed text; the debounced path leaves it empty until the normalized input reaches
     * three characters, while submitSearch sets it directly.
     */
    private var query: String = ""
    /**
     * For each filter dimension, null means no restriction.
     */
    private var selectedFormat: CatalogTaxonomy.ContentFormat? = null
    private var selectedAccess: CatalogTaxonomy.AccessMode? = null
    private var selectedGenre: String? = null
    private var selectedAuthor: String? = null
    private var selectedPublisher: String? = null
    private lateinit var catalog: Catalog

    /**
     * Main-looper handler that runs the debounced search runnables.
     */
    private val searchHandler = Handler(Looper.getMainLooper())

    /**
     * Only the most recently posted runnable is kept, so it can be removed before a new keystroke
     * posts another one.
     */
    private var pendingSearch: Runnable? = null
    private var searchSuggestions: ArrayAdapter<String>? = null
    /**
     * Non-null only while the dialog is shown; its dismiss listener clears it.
     */
    private var filtersDialog: AlertDialog? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Parse results from the view model reach handleEvent through this registration, with the
        // fragment as the receiver.
        catalogViewModel.channel.receive(this) { handleEvent(it) }

        // The catalogFeed argument is mandatory; the !! throws if it is missing or cannot be read
        // as a Catalog.
        catalog = arguments?.let { BundleCompat.getParcelable(it, "catalogFeed", Catalog::class.java) }!!

        binding =
            FragmentCatalogBinding.inflate(inflater, container, false)

        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Tapping a publication stores it in the view model first, because the detail destination
        // gets no argument for it.
        publicationAdapter =
            PublicationAdapter { publication ->
                catalogViewModel.publication = publication
                findNavController()
                    .navigate(R.id.action_navigation_catalog_to_navigation_catalog_detail)
            }
        // The first lambda opens a shelf's "see all" view: a new instance of this fragment for
        // section.allUrl. It carries the current initial format and the section_grid_r29 flag,
        // which later skips the showcase and author loads. Nothing happens when allUrl is blank.
        showcaseAdapter = ShowcaseSectionAdapter(
            { section ->
                val allCatalog = Catalog(title = section.title, href = section.allUrl, type = catalog.type)
                if (section.allUrl.isNotBlank()) {
                    findNavController().navigate(
                        R.id.action_navigation_catalog_self,
                        bundleOf("catalogFeed" to allCatalog,"initialFormat" to (arguments?.getString(ARG_INITIAL_FORMAT)?:"all"),"section_grid_r29" to true)
                    )
                }
            }
        ) { publication ->
            catalogViewModel.publication = publication
            findNavController().navigate(R.id.action_navigation_catalog_to_navigation_catalog_detail)
        }

        navigationAdapter = NavigationAdapter(catalog.type)
        // Tapping an author opens the community activity with the author's slug as the extra.
        authorSpotlightAdapter =
            AuthorSpotlightAdapter { author ->
                startActivity(
                    Intent(requireContext(), AuthorCommunityActivity::class.java)
                        .putExtra("ketabestan.author", author.slug)
                )
            }
        groupAdapter = GroupAdapter(catalog.type) { publication ->
            catalogViewModel.publication = publication
            findNavController().navigate(R.id.action_navigation_catalog_to_navigation_catalog_detail)
        }
        // Spotlights scroll in their own horizontal row, separate from the main grid.
        binding.featuredAuthorsList.layoutManager =
            LinearLayoutManager(requireContext(), RecyclerView.HORIZONTAL, false)
        binding.featuredAuthorsList.adapter = authorSpotlightAdapter
        binding.allAuthorsButton.setOnClickListener {
            startActivity(Intent(requireContext(), AuthorCommunityActivity::class.java))
        }
        binding.featuredAuthorsRetry.setOnClickListener {
            loadAuthorSpotlights(force = true)
        }

        // Holds the adapters in the same order as the layout's children, so the merged list keeps
        // the layout's visual order.
        val concatAdapter = ArrayList<RecyclerView.Adapter<out RecyclerView.ViewHolder>>()

        // The layout's children are moved into one scrolling list; known lists map to their adapters
        while (binding.catalogLinearLayout.childCount > 0) {
            // The index is always 0 because each removal shifts the remaining children down; the
            // loop ends when the container is empty.
            val childView = binding.catalogLinearLayout.getChildAt(0)
            binding.catalogLinearLayout.removeViewAt(0)

            // Each child is taken out before being wrapped, since a view can have only one parent
            // and the static adapter reuses it.
            concatAdapter.add(
                when (childView.id) {
                    R.id.catalogShowcaseList -> showcaseAdapter
                    R.id.catalog_PublicationsList -> publicationAdapter
                    R.id.catalog_NavigationList -> navigationAdapter
                    R.id.catalog_GroupList -> groupAdapter
                    else -> CatalogStaticViewAdapter(childView)
                }
            )
        }

        val gridAdapter = ConcatAdapter(concatAdapter)
        // Two spans per row: publications fill one span each and every other item fills the row.
        val shelfLayoutManager = GridLayoutManager(requireContext(), 2)
        // For example, a position inside publicationAdapter gets span 1, so two books sit side by
        // side; a shelf or navigation row gets span 2.
        shelfLayoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                val wrapped = gridAdapter.getWrappedAdapterAndPosition(position).first
                return if (wrapped === publicationAdapter) 1 else 2
            }
        }
        binding.catalogScrollList.layoutManager = shelfLayoutManager
        binding.catalogScrollList.adapter = gridAdapter
        // Animations are disabled, and the lists are resubmitted often by applyFilters.
        binding.catalogScrollList.itemAnimator = null
        // Shelf auto-scroll pauses while the user drags or flings the list, and resumes when it
        // becomes idle.
        binding.catalogScrollList.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                showcaseAdapter.setAutoScrollEnabled(newState == RecyclerView.SCROLL_STATE_IDLE)
            }
        })

        (activity as MainActivity).supportActionBar?.title = catalog.title

        // The loading state stays until handleEvent runs for either outcome; the list is dimmed
        // rather than hidden.
        binding.catalogProgressBar.visibility = View.VISIBLE
        binding.catalogLoadingMessage.visibility = View.VISIBLE
        binding.catalogScrollList.alpha = 0.38f

        // The result arrives asynchronously through the channel registered in onCreateView.
        catalogViewModel.parseCatalog(catalog)
        // "See all" views opened with section_grid_r29 skip the author row.
        if (arguments?.getBoolean("section_grid_r29") != true) loadAuthorSpotlights(false)
        binding.catalogFiltersToggle.setOnClickListener { showFilters() }
        // Listeners are bound before applyInitialFormat so that its programmatic chip check goes
        // through the format listener and sets selectedFormat.
        bindDiscoveryControls()
        applyInitialFormat()

        // The menu provider is tied to the view lifecycle and shown while RESUMED;
        // invalidateOptionsMenu in handleEvent makes it rebuild once facets are known.
        requireActivity().addMenuProvider(
            object : MenuProvider {
                override fun onCreateMenu(menu: Menu, menuInflater: MenuInflater) {
                    // Clearing first keeps submenus from piling up each time the menu is rebuilt.
                    menu.clear()
                    if (showFacetMenu) {
                        // Each facet becomes a submenu and each of its links an item. Tapping an
                        // item opens this fragment on the link's href with no initialFormat, so
                        // that view starts from "all".
                        for (facetIndex in facets.indices) {
                            val subMenu = menu.addSubMenu(facets[facetIndex].title)
                            for (link in facets[facetIndex].links) {
                                subMenu.add(link.title)
                                    .setOnMenuItemClickListener {
                                        Navigation.findNavController(requireView()).navigate(
                                            R.id.action_navigation_catalog_self,
                                            bundleOf(
                                                "catalogFeed" to Catalog(
                                                    title = link.title!!,
                                                    href = link.href.toString(),
                                                    type = catalog.type
                                                )
                                            )
                                        );
                                        true
                                    }
                            }
                        }
                    }
                }

                // Clicks are handled by the listeners attached to each item, so none are consumed
                // here.
                override fun onMenuItemSelected(menuItem: MenuItem) = false
            },
            viewLifecycleOwner, Lifecycle.State.RESUMED
        )

    }

    /**
     * Moves the advanced-filter view out of the page into a scrolling dialog, and the dismiss
     * listener puts it back.
     */
    private fun showFilters() {
        // Prevents a second dialog from taking the same view while one is open.
        if (filtersDialog?.isShowing == true) return
        val filter = binding.catalogAdvancedFilters
        // If the filter view has no ViewGroup parent (for example, it is still inside the dialog's
        // ScrollView), nothing happens.
        val hostGroup = filter.parent as? ViewGroup ?: return
        // Saved so the view returns to its parent with the same layout params; addView appends it
        // as the last child.
        val placeholderParams = filter.layoutParams
        hostGroup.removeView(filter)
        val scrollView = ScrollView(requireContext()).apply {
            isFillViewport = false
            // -1 and -2 are MATCH_PARENT and WRAP_CONTENT: full width, height fitted to content.
            addView(filter, ViewGroup.LayoutParams(-1, -2))
        }
        filter.visibility = View.VISIBLE
        // The positive button only dismisses, because each control inside already applies its
        // change immediately; the neutral button runs resetFilters.
        filtersDialog = MaterialAlertDialogBuilder(requireContext()).setTitle("دسته\u200cبندی و فیلتر آثار").setView(scrollView).setPositiveButton("نمایش نتیجه\u200cها", null).setNeutralButton("پاک\u200cکردن فیلترها") { _, _ -> resetFilters() }.create().also {
        // The view must leave the ScrollView before it can be added back, since a view can have
        // only one parent. It is hidden again on return.
        it.setOnDismissListener { scrollView.removeView(filter); filter.visibility = View.GONE; hostGroup.addView(filter, placeholderParams); filtersDialog = null }
        it.show()
        }
    }

    /**
     * Maps the initialFormat argument to its chip. "all", null or unknown values leave the default
     * chip checked. The podcast chip is accessed with a safe call because the binding types it as
     * nullable.
     */
    private fun applyInitialFormat() {
        when (arguments?.getString(ARG_INITIAL_FORMAT)) {
            FORMAT_TEXT -> binding.catalogFormatText.isChecked = true
            FORMAT_PODCAST -> binding.catalogFormatPodcast?.isChecked = true
            FORMAT_AUDIO -> binding.catalogFormatAudio.isChecked = true
            FORMAT_COMIC -> binding.catalogFormatComic.isChecked = true
        }
    }

    private fun bindDiscoveryControls() {
        // Built here with an empty title list; handleEvent rebuilds it once publications arrive.
        refreshSuggestions()
        binding.catalogSearchLayout.setEndIconOnClickListener { submitSearch() }
        binding.catalogSearchInput.setOnItemClickListener { _, _, _, _ -> submitSearch() }
        // Runs on the IME search action or on Enter key-up, and returns true only in those cases
        // so the event is consumed just then.
        binding.catalogSearchInput.setOnEditorActionListener { _, actionId, event ->
            val enter = event != null && event.keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_UP
            if (actionId == EditorInfo.IME_ACTION_SEARCH || enter) submitSearch()
            actionId == EditorInfo.IME_ACTION_SEARCH || enter
        }
        binding.catalogSearchInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(text: CharSequence?, start: Int, count: Int, after: Int) = Unit; override fun afterTextChanged(text: Editable?) = Unit
            // Debounce: every change cancels the pending runnable and posts a new one 250 ms
            // later. Once it runs, "ab" (normalized length 2) clears query and shows everything,
            // while "abc" becomes the query. query keeps the raw trimmed text, not its normalized
            // form.
            override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) { pendingSearch?.let(searchHandler::removeCallbacks); val value = text?.toString().orEmpty().trim(); pendingSearch = Runnable { query = if (CatalogTaxonomy.normalize(value).length < 3) "" else value; applyFilters() }.also { searchHandler.postDelayed(it, 250) } }
        })
        // Only the first checked chip counts, and no chip or the "all" chip means null. Choosing
        // podcast outside a podcast catalog opens the podcast catalog and skips filtering; the
        // initialFormat check keeps that catalog from navigating to itself again.
        binding.catalogFormatChips.setOnCheckedStateChangeListener { _, ids -> selectedFormat = when (ids.firstOrNull()) { R.id.catalogFormatText -> CatalogTaxonomy.ContentFormat.TEXT; R.id.catalogFormatPodcast -> CatalogTaxonomy.ContentFormat.PODCAST; R.id.catalogFormatAudio -> CatalogTaxonomy.ContentFormat.AUDIO; R.id.catalogFormatComic -> CatalogTaxonomy.ContentFormat.COMIC; else -> null }; if (selectedFormat == CatalogTaxonomy.ContentFormat.PODCAST && !catalog.href.contains("audio_catalog.php") && arguments?.getString(ARG_INITIAL_FORMAT) != FORMAT_PODCAST) { findNavController().navigate(R.id.action_navigation_catalog_self, bundleOf("catalogFeed" to Catalog(title = "پادکست\u200cها", href = "https://books-portal.example/api/audio_catalog.php?kind=podcast", type = 1), "initialFormat" to FORMAT_PODCAST)); return@setOnCheckedStateChangeListener }; applyFilters() }
        // Access chips follow the same pattern, with the first checked id or null.
        binding.catalogAccessChips.setOnCheckedStateChangeListener { _, ids -> selectedAccess = when (ids.firstOrNull()) { R.id.catalogAccessFree -> CatalogTaxonomy.AccessMode.FREE; R.id.catalogAccessPaid -> CatalogTaxonomy.AccessMode.PAID; R.id.catalogAccessSubscription -> CatalogTaxonomy.AccessMode.SUBSCRIPTION; else -> null }; applyFilters() }
        // Genre, author and publisher options are built from the currently loaded publications
        // each time the dialog opens. A null choice restores the "all" label.
        binding.catalogGenreFilter.setOnClickListener { showSelectionDialog(getString(R.string.catalog_filter_genre), taxonomyOptions { it.genres }, selectedGenre) { selectedGenre = it; binding.catalogGenreFilter.text = it ?: getString(R.string.catalog_filter_all_genres); applyFilters() } }
        binding.catalogAuthorFilter.setOnClickListener { showSelectionDialog(getString(R.string.catalog_filter_author), taxonomyOptions { it.authors }, selectedAuthor) { selectedAuthor = it; binding.catalogAuthorFilter.text = it ?: getString(R.string.catalog_filter_all_authors); applyFilters() } }
        binding.catalogPublisherFilter.setOnClickListener { showSelectionDialog(getString(R.string.catalog_filter_publisher), taxonomyOptions { it.publishers }, selectedPublisher) { selectedPublisher = it; binding.catalogPublisherFilter.text = it ?: getString(R.string.catalog_filter_all_publishers); applyFilters() } }
        binding.catalogResetFilters.setOnClickListener { resetFilters() }
    }

    /**
     * Removes values that are equal after normalization, keeping the first spelling seen, and
     * sorts them by normalized form. For example, two spellings that normalize the same appear
     * once.
     */
    private fun taxonomyOptions(selector: (CatalogTaxonomy.Metadata) -> List<String>): List<String> = allPublications.flatMap { selector(CatalogTaxonomy.from(it)) }.distinctBy(CatalogTaxonomy::normalize).sortedBy(CatalogTaxonomy::normalize)

    /**
     * Row 0 is the "all" entry, so each value sits one row lower than its index in values.
     */
    private fun showSelectionDialog(title: String, values: List<String>, selected: String?, onSelected: (String?) -> Unit) {
        val labels = listOf(getString(R.string.catalog_filter_all)) + values
        // A selection at values index 2 preselects row 3. A selection no longer present gives -1 +
        // 1 = 0, which takeIf rejects, so "all" is preselected.
        val current = selected?.let { value -> values.indexOfFirst { CatalogTaxonomy.normalize(it) == CatalogTaxonomy.normalize(value) } + 1 }?.takeIf { it > 0 } ?: 0
        // Tapping row 0 calls getOrNull(-1), which returns null and clears the filter.
        MaterialAlertDialogBuilder(requireContext()).setTitle(title).setSingleChoiceItems(labels.toTypedArray(), current) { dialog, i -> onSelected(values.getOrNull(i - 1)); dialog.dismiss() }.setNegativeButton(R.string.cancel, null).show()
    }

    /**
     * Recomputes what every list and control shows from the current query and selections.
     */
    private fun applyFilters() {
        // Returns early before onViewCreated has created the adapters.
        if (!::publicationAdapter.isInitialized) return
        // Groups are hidden while a search query is active.
        groupAdapter.submitList(if (query.isBlank()) catalogGroups else emptyList())
        submitFilteredNavigation()
        val normalizedQuery = CatalogTaxonomy.normalize(query)
        // A publication must pass every active criterion. The text test looks for the normalized
        // query as a substring of the normalized title, authors, publishers and genres joined by
        // spaces.
        val filtered = allPublications.filter { publication ->
            val data = CatalogTaxonomy.from(publication)
            val searchable = CatalogTaxonomy.normalize("${publication.metadata.title.orEmpty()} ${data.authors.joinToString(" ")} ${data.publishers.joinToString(" ")} ${data.genres.joinToString(" ")}")
            (selectedFormat == null || data.format == selectedFormat) && (selectedAccess == null || data.accessMode == selectedAccess) && selectedGenre.matchesAny(data.genres) && selectedAuthor.matchesAny(data.authors, true) && selectedPublisher.matchesAny(data.publishers, true) && (normalizedQuery.isBlank() || searchable.contains(normalizedQuery))
        }
        // Shelves appear only in the default view: not a "see all" grid, no query, no access,
        // genre, author or publisher filter, and the format matching the initial one.
        val initial = arguments?.getString(ARG_INITIAL_FORMAT) ?: "all"
        val selected = selectedFormat?.name?.lowercase(Locale.ROOT) ?: "all"
        // For example, an initial "audio" with the audio chip checked gives "audio" == "audio", so
        // shelves stay; switching to text disconnects them.
        val disconnectFormat = arguments?.getBoolean("section_grid_r29") == true || query.isNotBlank() || selectedAccess != null || selectedGenre != null || selectedAuthor != null || selectedPublisher != null || selected != initial
        val shelves = if (disconnectFormat) emptyList() else showcaseSections
        showcaseAdapter.submitList(shelves)
        // The flat grid and the shelves are never shown together. When there are no shelves, even
        // without filters, the flat grid takes their place.
        publicationAdapter.submitList(if (shelves.isEmpty()) filtered else emptyList())
        // The count reflects the filtered matches even when shelves are shown instead of the grid.
        binding.catalogResultCount.text = resources.getQuantityString(R.plurals.catalog_results_count, filtered.size, filtered.size)
        // The empty-state view appears only when the catalog has items and none of them match, not
        // when the feed itself is empty.
        binding.catalogEmptyState.visibility = if (filtered.isEmpty() && allPublications.isNotEmpty()) View.VISIBLE else View.GONE
        // The badge counts each active access, genre, author or publisher filter, plus one when
        // the format differs from the initial one. The query is not counted: a genre plus the text
        // chip in an "all" catalog gives 2.
        val count = listOf(selectedAccess, selectedGenre, selectedAuthor, selectedPublisher).count { it != null } + if (selected != initial) 1 else 0
        binding.catalogFiltersToggle.text = if (count > 0) "فیلترها ($count) ⌄" else "فیلترها ⌄"
        // This button uses different rules from the badge: a query, or any non-null format even if
        // it equals the initial one, shows it.
        binding.catalogResetFilters.visibility = if (query.isBlank() && selectedFormat == null && selectedAccess == null && selectedGenre == null && selectedAuthor == null && selectedPublisher == null) View.GONE else View.VISIBLE
    }

    /**
     * A null selection matches anything. Author and publisher checks go through
     * CatalogTaxonomy.matchesContributor; genres need exact normalized equality.
     */
    private fun String?.matchesAny(values: List<String>, contributor: Boolean = false) = this == null || values.any { if (contributor) CatalogTaxonomy.matchesContributor(it, this) else CatalogTaxonomy.normalize(it) == CatalogTaxonomy.normalize(this) }

    /**
     * Fields are cleared before the widgets, so listeners fired by setText and the chip checks see
     * the cleared state. The last applyFilters call covers whatever did not fire.
     */
    private fun resetFilters() { query = ""; selectedFormat = null; selectedAccess = null; selectedGenre = null; selectedAuthor = null; selectedPublisher = null; binding.catalogSearchInput.setText(""); binding.catalogFormatAll.isChecked = true; binding.catalogAccessAll.isChecked = true; binding.catalogGenreFilter.setText(R.string.catalog_filter_all_genres); binding.catalogAuthorFilter.setText(R.string.catalog_filter_all_authors); binding.catalogPublisherFilter.setText(R.string.catalog_filter_all_publishers); applyFilters() }

    /**
     * Handles a parse outcome. Both branches end by clearing the loading state.
     */
    private fun handleEvent(event: CatalogViewModel.Event) {
        when (event) {
            is CatalogViewModel.Event.CatalogParseSuccess -> {
                // A feed without facets leaves showFacetMenu as it was.
                facets = event.result.feed?.facets ?: listOf()
                if (facets.size > 0) {
                    showFacetMenu = true
                }
                // Makes the menu provider rebuild its facet submenus.
                requireActivity().invalidateOptionsMenu()

                // The success branch treats feed as present; the !! throws if it is null.
                navigationLinks = event.result.feed!!.navigation
                submitFilteredNavigation()

                // Publications are stored before the calls below, which all read allPublications.
                // loadShowcase returns early while it is empty, and opening the requested
                // publication comes last.
                allPublications = event.result.feed!!.publications
                refreshSuggestions()
                catalogViewModel.retainPublications(allPublications)
                catalogGroups = event.result.feed!!.groups
                loadShowcase()
                applyFilters()
                openRequestedPublication()
            }
            is CatalogViewModel.Event.CatalogParseFailed -> {
                // Whitespace runs become single spaces and the text is cut to 180 characters, so a
                // long error body fits the snackbar.
                val detail = event.message
                    .replace(Regex("\\s+"), " ")
                    .take(180)
                Snackbar.make(
                    requireView(),
                    "دریافت کاتالوگ ناموفق بود. $detail",
                    Snackbar.LENGTH_INDEFINITE
                ).setAction("تلاش دوباره") {
                    // Retry restores the loading state and parses again; the result comes back
                    // through handleEvent.
                    binding.catalogProgressBar.visibility = View.VISIBLE
                    binding.catalogLoadingMessage.visibility = View.VISIBLE
                    binding.catalogScrollList.alpha = 0.38f
                    catalogViewModel.parseCatalog(catalog)
                }.show()
            }
        }
        // Runs for success and failure alike, so the list is always undimmed after a parse.
        binding.catalogProgressBar.visibility = View.GONE
        binding.catalogLoadingMessage.visibility = View.GONE
        binding.catalogScrollList.alpha = 1f
    }


    /**
     * Opens the publication named by the targetPublicationId argument once the feed is loaded.
     */
    private fun openRequestedPublication() {
        if (targetOpened) return
        val requestedId = arguments?.getString(ARG_TARGET_ID)?.trim().orEmpty()
        if (requestedId.isBlank()) return
        // Ids are compared after normalization, so a requested "0042" matches identifier "42".
        // Otherwise, for a catalog whose href contains "/book_catalog.php?", the only publication
        // is taken: singleOrNull yields null for zero or several.
        val target = allPublications.firstOrNull {
            normalizePublicationId(it.metadata.identifier?.toString()) == normalizePublicationId(requestedId)
        } ?: allPublications.singleOrNull().takeIf { catalog.href.contains("/book_catalog.php?") } ?: return
        targetOpened = true
        catalogViewModel.publication = target
        // Navigation is posted to run after the current pass, and skipped if the fragment was
        // detached or its view destroyed in the meantime.
        binding.root.post {
            if (isAdded && view != null) findNavController().navigate(R.id.action_navigation_catalog_to_navigation_catalog_detail)
        }
    }

    /**
     * Cancels any earlier request and shows the loading row. Cached data is rendered at once; a
     * cache under a minute old ends the call unless force is set. Older cache, or none, is
     * refreshed from the network.
     */
    private fun loadAuthorSpotlights(force: Boolean) {
        authorRequest?.cancel()
        binding.featuredAuthorsSection.visibility = View.VISIBLE
        binding.featuredAuthorsProgress.visibility = View.VISIBLE
        binding.featuredAuthorsState.visibility = View.VISIBLE
        binding.featuredAuthorsState.text = getString(R.string.catalog_authors_loading)
        binding.featuredAuthorsRetry.visibility = View.GONE
        binding.featuredAuthorsList.visibility = View.GONE

        val cacheKey = "authors"
        cachedCatalogJson(cacheKey)?.let { (data, fresh) ->
            renderAuthorSpotlights(data)
            if (fresh && !force) return
        }

        authorRequest = JsonObjectRequest(
            Request.Method.GET,
            "$AUTHOR_SPOTLIGHT_API?client=android-r33",
            null,
            { response ->
                if (_bindingUnavailable()) return@JsonObjectRequest
                // Only responses whose success flag is true are cached and rendered; others show
                // their message as an error.
                if (response.optBoolean("success", false)) {
                    storeCatalogJson(cacheKey, response)
                    renderAuthorSpotlights(response)
                } else {
                    showAuthorSpotlightError(response.optString("message").trim())
                }
            },
            { error ->
                if (_bindingUnavailable()) return@JsonObjectRequest
                // Uses the HTTP status code when there is a response, otherwise a message chosen
                // by error type.
                val status = error.networkResponse?.statusCode?.toString()
                    ?: when (error) {
                        is TimeoutError -> "زمان دریافت پاسخ تمام شد"
                        is NoConnectionError -> "اتصال به سرور برقرار نشد"
                        else -> "پاسخ نامعتبر (${error::class.java.simpleName})"
                    }
                // The body is tried as JSON with a message field, then checked for an HTML page.
                // For example, status 500 with a message "x" gives "500: x"; otherwise the text is
                // just the status.
                val raw = error.networkResponse?.data?.toString(Charsets.UTF_8)?.trim().orEmpty()
                val serverMessage = runCatching { JSONObject(raw).optString("message").trim() }.getOrDefault("")
                val html = raw.startsWith("<!DOCTYPE", ignoreCase = true) || raw.startsWith("<html", ignoreCase = true)
                val detail = if (serverMessage.isNotBlank()) {
                    "$status: $serverMessage"
                } else if (html) {
                    "$status: پاسخ HTML از وب\u200cسرور"
                } else {
                    status
                }
                // Only the first 500 characters of the body are logged.
                Log.e("KETABESTAN_AUTHORS", "spotlight request failed status=$status url=$AUTHOR_SPOTLIGHT_API?client=android-r33 body=${raw.take(500)}", error)
                showAuthorSpotlightError(detail)
            }
        )
        // Volley's own cache is bypassed; freshness is handled by the SharedPreferences cache
        // instead.
        authorRequest!!.setShouldCache(false)
        // 20-second timeout, no retries, backoff multiplier 1.0.
        authorRequest!!.retryPolicy = DefaultRetryPolicy(
            20000,
            0,
            1.0f
        )
        // Uses the queue shared across fragment instances.
        catalogQueue(requireContext()).add(authorRequest!!)
    }

    /**
     * If an earlier list exists, it stays visible and the error text is hidden; only the retry
     * button shows.
     */
    private fun showAuthorSpotlightError(detail: String) {
        binding.featuredAuthorsProgress.visibility = View.GONE
        val hasStaleData = authorSpotlightAdapter.currentList.isNotEmpty()
        binding.featuredAuthorsList.visibility = if (hasStaleData) View.VISIBLE else View.GONE
        binding.featuredAuthorsState.visibility = if (hasStaleData) View.GONE else View.VISIBLE
        binding.featuredAuthorsState.text = getString(R.string.catalog_authors_error, detail)
        binding.featuredAuthorsRetry.visibility = View.VISIBLE
    }

    /**
     * Turns the JSON data array into spotlight items and refreshes the names used to hide
     * navigation links.
     */
    private fun renderAuthorSpotlights(response: JSONObject) {
        if (_bindingUnavailable()) return
        val array = response.optJSONArray("data") ?: JSONArray()
        // At most 15 entries are read. Entries that are not objects, or lack a positive id, slug
        // or display name, are dropped.
        val spotlights = (0 until minOf(array.length(), 15)).mapNotNull { index ->
            val item = array.optJSONObject(index) ?: return@mapNotNull null
            val id = item.optLong("id")
            val slug = item.optString("slug").trim()
            val displayName = item.optString("display_name").trim()
            if (id <= 0L || slug.isBlank() || displayName.isBlank()) return@mapNotNull null
            AuthorSpotlight(
                id = id,
                slug = slug,
                displayName = displayName,
                legalName = item.optString("legal_name").trim(),
                portraitUrl = item.optString("portrait_url").trim(),
                hasActiveRing = item.optBoolean("has_active_ring") || item.optInt("has_active_ring") == 1
            )
        }
        // Rebuilt from scratch: the fixed name plus each author's display name and any non-blank
        // legal name, all normalized.
        specialAuthorNames = buildSet {
            add(CatalogTaxonomy.normalize("نویسنده نمونه"))
            spotlights.forEach { author ->
                add(CatalogTaxonomy.normalize(author.displayName))
                author.legalName.takeIf(String::isNotBlank)?.let { add(CatalogTaxonomy.normalize(it)) }
            }
        }
        authorSpotlightAdapter.submitList(spotlights)
        binding.featuredAuthorsProgress.visibility = View.GONE
        binding.featuredAuthorsList.visibility = if (spotlights.isNotEmpty()) View.VISIBLE else View.GONE
        binding.featuredAuthorsState.visibility = if (spotlights.isEmpty()) View.VISIBLE else View.GONE
        // Always set, but visible only when the list is empty.
        binding.featuredAuthorsState.text = getString(R.string.catalog_authors_empty)
        binding.featuredAuthorsRetry.visibility = if (spotlights.isEmpty()) View.VISIBLE else View.GONE
        // Reapplies link hiding with the new names.
        submitFilteredNavigation()
    }

    /**
     * Hides all navigation links during a search; otherwise drops those whose normalized title is
     * in specialAuthorNames.
     */
    private fun submitFilteredNavigation() {
        if (!::navigationAdapter.isInitialized) return
        val linksToDisplay = if (query.isNotBlank()) {
            emptyList()
        } else {
            navigationLinks.filterNot { link ->
                specialAuthorNames.contains(CatalogTaxonomy.normalize(link.title.orEmpty()))
            }
        }
        navigationAdapter.submitList(linksToDisplay)
    }

    /**
     * Skipped before the adapters exist, for an empty catalog, or in a "see all" grid.
     */
    private fun loadShowcase() {
        if (!::showcaseAdapter.isInitialized || allPublications.isEmpty() ||
            arguments?.getBoolean("section_grid_r29") == true
        ) return
        showcaseRequest?.cancel()
        val cacheKey = showcaseCacheKey()
        // A placeholder shelf goes in first, so something shows while cache or network answers.
        localShowcase()
        // A cache under a minute old is final; an older one is rendered and then refreshed.
        cachedCatalogJson(cacheKey)?.let { (data, fresh) ->
            renderShowcase(data)
            if (fresh) return
        }
        // Shows the placeholder or stale shelves before the request is sent.
        applyFilters()
        // Sends the identifiers of the loaded publications, dropping blank ones, so the response
        // can name books this feed has.
        val entities = allPublications.mapNotNull { it.metadata.identifier?.toString()?.trim()?.takeIf(String::isNotEmpty) }
        val body = JSONObject().apply {
            put("format", arguments?.getString(ARG_INITIAL_FORMAT) ?: "all")
            put("available_ids", JSONArray(entities))
            // If reading the session throws, or gives a blank value, the field is left out of the
            // request.
            runCatching { SessionManager.currentPhone }.getOrNull()?.takeIf(String::isNotBlank)
                ?.let { put("phone", it) }
            runCatching { SessionManager.currentToken }.getOrNull()?.takeIf(String::isNotBlank)
                ?.let { put("session_token", it) }
        }
        showcaseRequest = JsonObjectRequest(
            com.android.volley.Request.Method.POST,
            SHOWCASE_URL,
            body,
            { response ->
                if (_bindingUnavailable()) return@JsonObjectRequest
                if (response.optBoolean("success", false)) {
                    storeCatalogJson(cacheKey, response)
                    renderShowcase(response)
                }
            },
            { error ->
                if (_bindingUnavailable()) return@JsonObjectRequest
                // On failure the current shelves, placeholder or cached, stay in place.
                Log.w("KETABESTAN_SHOWCASE", "Using retained shelves: ${error.javaClass.simpleName}", error)
                applyFilters()
            })
        showcaseRequest!!.setShouldCache(false)
        showcaseRequest!!.retryPolicy = DefaultRetryPolicy(
            20000,
            0,
            1.0f
        )
        catalogQueue(requireContext()).add(showcaseRequest!!)
    }

    /**
     * Each shelf's book ids are resolved against the loaded publications by normalized id. Unknown
     * ids are skipped, duplicates removed by identifier, and shelves with no books dropped.
     */
    private fun renderShowcase(response: JSONObject) {
        if (_bindingUnavailable()) return
        val bookById = allPublications.associateBy { normalizePublicationId(it.metadata.identifier?.toString()) }
        val array = response.optJSONArray("sections") ?: JSONArray()
        showcaseSections = (0 until array.length()).mapNotNull { sectionIndex ->
            val section = array.optJSONObject(sectionIndex) ?: return@mapNotNull null
            val ids = section.optJSONArray("book_ids") ?: JSONArray()
            val books = (0 until ids.length()).mapNotNull { bookIndex ->
                bookById[normalizePublicationId(ids.optString(bookIndex))]
            }.distinctBy { it.metadata.identifier }
            if (books.isEmpty()) return@mapNotNull null
            // Missing fields use defaults: key "section-<index>", direction "rtl", speed 16.
            CatalogShowcaseSection(
                key = section.optString("key", "section-$sectionIndex"),
                title = section.optString("title"),
                direction = section.optString("direction", "rtl"),
                speedDpPerSecond = section.optInt("speed_dp_per_second", 16),
                publications = books,
                allUrl = section.optString("all_url"),
                bannerTitle = section.optJSONObject("banner")
                    ?.optString("title").orEmpty(),
                bannerImage = section.optJSONObject("banner")
                    ?.optString("image_url").orEmpty(),
                bannerUrl = section.optJSONObject("banner")
                    ?.optString("target_url").orEmpty(),
                banners = section.optJSONArray("banners")?.let { items ->
                    (0 until minOf(3, items.length())).mapNotNull { index ->
                        items.optJSONObject(index)?.let { banner ->
                            val image = banner.optString("image_url").trim()
                            if (image.isBlank()) null else CatalogShowcaseBanner(
                                title = banner.optString("title"),
                                image = image,
                                url = banner.optString("target_url")
                            )
                        }
                    }
                } ?: emptyList()
            )
        }
        // Replaces any placeholder with the server shelves and redraws.
        applyFilters()
    }

    /**
     * The key covers phone, href, initial format and the identifiers. Sorting the ids keeps it
     * stable when feed order changes, while another user or a changed book set gives a new key.
     */
    private fun showcaseCacheKey(): String {
        val phone = runCatching { SessionManager.currentPhone }.getOrNull().orEmpty()
        val ids = allPublications.map { it.metadata.identifier.orEmpty() }.sorted().joinToString(",")
        val source = "$phone:${catalog.href}:${arguments?.getString(ARG_INITIAL_FORMAT) ?: "all"}:$ids"
        // SHA-256 digest as lowercase hex: each byte is masked to 0..255 and printed as two
        // digits, so -1 becomes "ff" and the key ends in 64 hex characters.
        return "shelves-" + MessageDigest.getInstance("SHA-256").digest(source.toByteArray())
            .joinToString("") { "%02x".format(it.toInt() and 255) }
    }

    // Returns a cached response no older than a day, paired with whether it is younger than a minute
    private fun cachedCatalogJson(key: String): Pair<JSONObject, Boolean>? = runCatching {
        // Any exception, such as stored text that is not valid JSON, makes the result null.
        val preferences = requireContext().getSharedPreferences("catalog-presentation-r33", android.content.Context.MODE_PRIVATE)
        val storedAt = preferences.getLong("$key-time", 0)
        val json = preferences.getString(key, null)
        // A missing timestamp reads as 0, so the age is huge and the entry counts as expired.
        // 86,400,000 ms is 24 hours; 60,000 ms is one minute.
        if (System.currentTimeMillis() - storedAt > 86_400_000 || json == null) null else
            JSONObject(json) to (System.currentTimeMillis() - storedAt < 60_000)
    }.getOrNull()

    private fun storeCatalogJson(key: String, response: JSONObject) {
        // The value and its timestamp are written in the same edit; apply() writes to disk
        // asynchronously.
        requireContext().getSharedPreferences("catalog-presentation-r33", android.content.Context.MODE_PRIVATE)
            .edit().putString(key, response.toString()).putLong("$key-time", System.currentTimeMillis()).apply()
    }

    /**
     * Used only when there are no shelves yet: one non-moving shelf (speed 0) of the first 12
     * publications, titled and linked like the catalog.
     */
    private fun localShowcase() {
        if (showcaseSections.isEmpty() && allPublications.isNotEmpty()) {
            showcaseSections = listOf(
                CatalogShowcaseSection(
                    key = "catalog-pending",
                    title = catalog.title,
                    direction = "rtl",
                    speedDpPerSecond = 0,
                    publications = allPublications.take(12),
                    allUrl = catalog.href
                )
            )
        }
    }

    /**
     * Trims whitespace and leading zeros: "007" becomes "7", and null, "" or "000" become "0".
     */
    private fun normalizePublicationId(value: String?) =
        value.orEmpty().trim().trimStart('0').ifEmpty { "0" }

    /**
     * True once the fragment is detached or its view is gone; async callbacks check it first.
     */
    private fun _bindingUnavailable() = !isAdded || view == null

    /**
     * Auto-scroll runs only while the fragment is started.
     */
    override fun onStart() {
        super.onStart()
        if (::showcaseAdapter.isInitialized) showcaseAdapter.setAutoScrollEnabled(true)
    }

    override fun onStop() {
        if (::showcaseAdapter.isInitialized) showcaseAdapter.setAutoScrollEnabled(false)
        super.onStop()
    }

    /**
     * Stops pending work and releases the view-bound objects before the binding goes away.
     */
    override fun onDestroyView() {
        pendingSearch?.let(searchHandler::removeCallbacks); pendingSearch = null
        searchSuggestions = null
        filtersDialog?.dismiss(); filtersDialog = null
        showcaseRequest?.cancel(); showcaseRequest = null
        authorRequest?.cancel(); authorRequest = null
        // Adapters are detached from the lists so they no longer point at destroyed views.
        if (::authorSpotlightAdapter.isInitialized) binding.featuredAuthorsList.adapter = null
        if (::showcaseAdapter.isInitialized) {
            showcaseAdapter.setAutoScrollEnabled(false)
        }
        binding.catalogScrollList.adapter = null
        super.onDestroyView()
    }

    /**
     * Rebuilds title suggestions from the distinct titles of the loaded publications.
     */
    private fun refreshSuggestions() {
        val source = allPublications.mapNotNull { it.metadata.title }.distinct()
        searchSuggestions = object : ArrayAdapter<String>(requireContext(), android.R.layout.simple_dropdown_item_1line, ArrayList<String>()) {
            // Matches titles on their normalized form rather than by prefix
            private val titleFilter = object : Filter() {
                override fun performFiltering(constraint: CharSequence?): Filter.FilterResults {
                    val needle = CatalogTaxonomy.normalize(constraint?.toString().orEmpty())
                    // An empty needle offers every title; otherwise a title matches when its
                    // normalized form contains the normalized input anywhere.
                    val matches = if (needle.isEmpty()) source else source.filter { CatalogTaxonomy.normalize(it).contains(needle) }
                    return Filter.FilterResults().apply { values = matches; count = matches.size }
                }

                override fun publishResults(constraint: CharSequence?, results: Filter.FilterResults?) {
                    clear()
                    @Suppress("UNCHECKED_CAST")
                    (results?.values as? List<String>)?.let { addAll(it) }
                    notifyDataSetChanged()
                }
            }

            override fun getFilter(): Filter = titleFilter
        }
        binding.catalogSearchInput.setAdapter(searchSuggestions)
    }
    /**
     * Cancels the pending debounce and uses the raw text at once, without the three-character
     * minimum, then closes the dropdown and hides the keyboard.
     */
    private fun submitSearch() { pendingSearch?.let(searchHandler::removeCallbacks); query = binding.catalogSearchInput.text.toString().trim(); applyFilters(); binding.catalogSearchInput.dismissDropDown(); binding.catalogSearchInput.clearFocus(); (requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(binding.catalogSearchInput.windowToken, 0) }

    companion object { const val ARG_INITIAL_FORMAT = "initialFormat"; const val ARG_TARGET_ID = "targetPublicationId"; const val FORMAT_TEXT = "text"; const val FORMAT_PODCAST = "podcast"; const val FORMAT_AUDIO="audio"; const val FORMAT_COMIC="comic"; private const val SHOWCASE_URL = "https://books-portal.example/api/showcase.php"; private const val AUTHOR_SPOTLIGHT_API = "https://books-portal.example/api/author_spotlights.php"; private var sharedCatalogQueue: RequestQueue? = null; @Synchronized private fun catalogQueue(context: Context): RequestQueue { val current = sharedCatalogQueue; return if (current != null) current else Volley.newRequestQueue(context.applicationContext).also { sharedCatalogQueue = it } } }
}
