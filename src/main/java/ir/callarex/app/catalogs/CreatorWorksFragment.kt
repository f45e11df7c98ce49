/*
 * Shows one author's publications in a two-column grid and, when a session exists, fills in extra
 * header details from a remote channel request. onViewCreated works out the author, reads that
 * author's list from the activity-scoped CatalogViewModel, fills the header and grid, then calls
 * loadSpecialChannel. Tapping a publication stores it on the shared view model before navigating.
 * The request runs on the view lifecycle scope. onDestroyView cancels the request and drops the
 * binding, so the coroutine checks the binding before it touches any views.
 */
package ir.callarex.app.catalogs

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.GridLayoutManager
import com.squareup.picasso.Picasso
import ir.callarex.app.MainActivity
import ir.callarex.app.R
import ir.callarex.app.authors.AuthorCommunityActivity
import ir.callarex.app.databinding.FragmentCreatorWorksBinding
import ir.callarex.app.profile.DeviceUtils
import ir.callarex.app.utils.SessionManager
import java.text.NumberFormat
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

class CreatorWorksFragment : Fragment() {

    private var _binding: FragmentCreatorWorksBinding? = null
    /**
     * Valid only between onCreateView and onDestroyView; reading it outside that window throws.
     */
    private val binding get() = _binding!!
    private val catalogViewModel: CatalogViewModel by activityViewModels()
    /**
     * A client per fragment lets onDestroyView cancel only this screen's calls.
     */
    private val httpClient = OkHttpClient()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentCreatorWorksBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A missing, empty or blank argument falls back to a fixed default name, so the lookup
        // always has an author.
        val author = arguments?.getString(ARG_AUTHOR).orEmpty().ifBlank { "بهرام نمونه" }
        val works = catalogViewModel.publicationsByAuthor(author)
        (activity as? MainActivity)?.supportActionBar?.title = getString(R.string.creator_works_toolbar)
        binding.creatorName.text = author
        // Stays hidden unless the channel request succeeds.
        binding.creatorBadge.isVisible = false
        binding.creatorDescription.text = getString(R.string.creator_works_description, author)
        // The count both picks the plural form and fills it in, e.g. 3 works selects the form for
        // 3 and prints 3.
        binding.creatorWorksCount.text = resources.getQuantityString(
            R.plurals.creator_works_count,
            works.size,
            works.size
        )
        loadSpecialChannel(author)
        val adapter = PublicationAdapter { publication ->
            catalogViewModel.publication = publication
            // The detail screen gets the publication through the shared view model, so it must be
            // set before navigate runs.
            findNavController().navigate(R.id.action_creator_works_to_publication_detail)
        }
        binding.creatorWorksList.layoutManager = GridLayoutManager(requireContext(), 2)
        binding.creatorWorksList.adapter = adapter
        adapter.submitList(works)
        // Exactly one of the empty state and the grid is visible.
        binding.creatorEmptyState.isVisible = works.isEmpty()
        binding.creatorWorksList.isVisible = works.isNotEmpty()
    }

    // Fetches the author's channel details; only attempted for a signed-in user.
    private fun loadSpecialChannel(author: String) {
        val phone = SessionManager.currentPhone.orEmpty()
        val token = SessionManager.currentToken.orEmpty()
        // With either credential blank, no request is made and the header keeps what onViewCreated
        // set.
        if (phone.isBlank() || token.isBlank()) return
        viewLifecycleOwner.lifecycleScope.launch {
            val channel = withContext(Dispatchers.IO) {
                // Network errors, cancellation and a body that is not JSON all become null here,
                // and a null result ends the coroutine.
                runCatching {
                    val body = FormBody.Builder()
                        .add("action", "channel")
                        .add("author", author)
                        .add("phone", phone)
                        .add("session_token", token)
                        .add("device_id", DeviceUtils.deviceId(requireContext()))
                        .build()
                    val request = Request.Builder().url(AUTHOR_API).post(body).build()
                    httpClient.newCall(request).execute().use { response ->
                        val root = JSONObject(response.body?.string().orEmpty())
                        // Yields the channel only for a 2xx status with a true success flag; a
                        // missing data or channel object also gives null.
                        if (response.isSuccessful && root.optBoolean("success")) root.optJSONObject("data")?.optJSONObject("channel") else null
                    }
                }.getOrNull()
            } ?: return@launch
            // The view may have been destroyed while the request ran.
            if (_binding == null) return@launch
            binding.creatorName.text = channel.optString("display_name", author)
            val avatarUrl = channel.optString("avatar_url")
            // Non-https URLs are skipped, leaving the portrait as the layout set it.
            if (avatarUrl.startsWith("https://")) {
                Picasso.get().load(avatarUrl).fit().centerCrop().placeholder(R.drawable.ic_featured_author_28).error(R.drawable.ic_featured_author_28).into(binding.creatorPortrait)
            }
            binding.creatorBadge.isVisible = true
            binding.creatorBadge.text = channel.optString("badge_label", getString(R.string.catalog_featured_author_badge))
            binding.creatorFollowersCount.isVisible = true
            // A missing follower_count formats as 0.
            binding.creatorFollowersCount.text = "${NumberFormat.getIntegerInstance(Locale("fa", "IR")).format(channel.optLong("follower_count"))} دنبال\u200cکننده"
            binding.creatorCommunityButton.isVisible = true
            binding.creatorCommunityButton.setOnClickListener {
                // Uses the author name when the channel has no slug.
                startActivity(Intent(requireContext(), AuthorCommunityActivity::class.java).putExtra("ketabestan.author", channel.optString("slug", author)))
            }
        }
    }

    override fun onDestroyView() {
        // Cancelling makes a running execute throw, which runCatching turns into null.
        httpClient.dispatcher.cancelAll()
        // Detaching the adapter before clearing the binding lets the list release its views.
        binding.creatorWorksList.adapter = null
        _binding = null
        super.onDestroyView()
    }

    companion object {
        const val ARG_AUTHOR = "author"
        private const val AUTHOR_API = "https://callarex.example/api/author_community_api.php"
    }
}
