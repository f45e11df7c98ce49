/*
 * Shows a fantasy world map and turns the map view's callbacks into navigation, lock messages and
 * fading of the header and gesture hint. The fragment registers itself as the map's listener once
 * the view exists and unregisters it before the binding is cleared. When travel starts, the header
 * and hint fade out; after a reset or on resume they return to full opacity. Entering a
 * destination either starts a separate activity or navigates to the catalog screen with a built
 * catalog feed. Entering a locked destination shows a short snackbar.
 */
package ir.callarex.app.catalogs

import android.content.Intent
import android.graphics.Rect
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.snackbar.Snackbar
import ir.callarex.app.R
import ir.callarex.app.authors.AuthorCommunityActivity
import ir.callarex.app.data.model.Catalog
import ir.callarex.app.databinding.FragmentCatalogFeedListBinding
import ir.callarex.app.midgard.MidgardPhaseOneActivity
import ir.callarex.app.podcasts.PodcastActivity

class CatalogFeedListFragment : Fragment(), FantasyWorldMapView.Listener {

    private var _binding: FragmentCatalogFeedListBinding? = null
    /**
     * Throws if read outside the span from onCreateView to onDestroyView, so callbacks that may
     * arrive late must check _binding instead.
     */
    private val binding get() = _binding!!

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentCatalogFeedListBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val density = resources.displayMetrics.density
        // The header is pinned to the top of the frame with margins given in dp and converted to
        // pixels; at density 2.0, 12dp becomes 24px and 14dp becomes 28px.
        binding.worldMapHeader.layoutParams = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            Gravity.TOP
        ).apply {
            leftMargin = (12 * density).toInt()
            rightMargin = leftMargin
            topMargin = (14 * density).toInt()
        }
        binding.fantasyWorldMap.setListener(this)
        // Gives the map a display name for each of its seven destinations from string resources.
        binding.fantasyWorldMap.setLabels(
            mapOf(
                FantasyWorldMapView.Destination.WHISPER_HALL to getString(R.string.world_map_whisper_hall),
                FantasyWorldMapView.Destination.LOST_SONGS to getString(R.string.world_map_lost_songs),
                FantasyWorldMapView.Destination.FORGOTTEN_FOREST to getString(R.string.world_map_forgotten_forest),
                FantasyWorldMapView.Destination.WRITERS_CITADEL to getString(R.string.world_map_writers_citadel),
                FantasyWorldMapView.Destination.EVENTS_LIGHTHOUSE to getString(R.string.world_map_events_lighthouse),
                FantasyWorldMapView.Destination.KETABESTAN_CITY to getString(R.string.world_map_ketabestan_city),
                FantasyWorldMapView.Destination.FORBIDDEN_RUINS to getString(R.string.world_map_forbidden_ruins)
            )
        )

    }

    override fun onResume() {
        super.onResume()
        // Returning from a started activity leaves the header and hint faded from onTravelStarted,
        // so they are restored at once and the camera is reset without animation.
        _binding?.fantasyWorldMap?.resetCamera(animated = false)
        _binding?.worldMapHeader?.alpha = 1f
        _binding?.worldMapGestureHint?.alpha = 1f
    }

    override fun onTravelStarted(destination: FantasyWorldMapView.Destination) {
        binding.worldMapHeader.animate().alpha(0f).setDuration(260L).start()
        binding.worldMapGestureHint.animate().alpha(0f).setDuration(220L).start()
    }

    /**
     * Three destinations open their own activities and return early; only WHISPER_HALL and
     * KETABESTAN_CITY continue to the catalog screen, and any other destination does nothing.
     */
    override fun onEnter(destination: FantasyWorldMapView.Destination) {
        if (destination == FantasyWorldMapView.Destination.LOST_SONGS) {
            startActivity(Intent(requireContext(), PodcastActivity::class.java))
            return
        }
        if (destination == FantasyWorldMapView.Destination.WRITERS_CITADEL) {
            startActivity(
                Intent(requireContext(), AuthorCommunityActivity::class.java)
                    .putExtra("ketabestan.notebook", true)
            )
            return
        }
        if (destination == FantasyWorldMapView.Destination.FORBIDDEN_RUINS) {
            startActivity(Intent(requireContext(), MidgardPhaseOneActivity::class.java))
            return
        }

        // The else branch returns, so the code below runs only for the two library destinations.
        val format = when (destination) {
            FantasyWorldMapView.Destination.WHISPER_HALL -> "audio"
            FantasyWorldMapView.Destination.KETABESTAN_CITY -> "text"
            else -> return
        }
        val title = when (destination) {
            FantasyWorldMapView.Destination.WHISPER_HALL -> getString(R.string.world_map_audio_library)
            FantasyWorldMapView.Destination.KETABESTAN_CITY -> getString(R.string.world_map_text_library)
            else -> return
        }
        // Only the two library destinations get here, so the href is the audio URL for
        // WHISPER_HALL and the XML catalog URL for KETABESTAN_CITY.
        val catalogFeed = Catalog(
            title = title,
            href = if (destination == FantasyWorldMapView.Destination.WHISPER_HALL) AUDIO_CATALOG_URL else MIDGAARD_CATALOG_URL,
            type = 1
        )
        // The feed and the starting format are passed in the bundle under these string keys, so
        // renaming a key changes what the catalog screen receives.
        findNavController().navigate(
            R.id.action_navigation_catalog_list_to_navigation_catalog,
            bundleOf(
                "catalogFeed" to catalogFeed,
                "initialFormat" to format
            )
        )
    }

    /**
     * WHISPER_HALL and LOST_SONGS fall into the else branch and show no message.
     */
    override fun onLocked(destination: FantasyWorldMapView.Destination) {
        val name = when (destination) {
            FantasyWorldMapView.Destination.KETABESTAN_CITY -> getString(R.string.world_map_ketabestan_city)
            FantasyWorldMapView.Destination.FORGOTTEN_FOREST -> getString(R.string.world_map_forgotten_forest)
            FantasyWorldMapView.Destination.WRITERS_CITADEL -> getString(R.string.world_map_writers_citadel)
            FantasyWorldMapView.Destination.EVENTS_LIGHTHOUSE -> getString(R.string.world_map_events_lighthouse)
            FantasyWorldMapView.Destination.FORBIDDEN_RUINS -> getString(R.string.world_map_forbidden_ruins)
            else -> return
        }
        // FORBIDDEN_RUINS uses its own fixed message; every other locked destination has its name
        // inserted into the shared locked-message template.
        val message = if (destination == FantasyWorldMapView.Destination.FORBIDDEN_RUINS) {
            getString(R.string.world_map_midgard_locked_message)
        } else {
            getString(R.string.world_map_locked_message, name)
        }
        Snackbar.make(binding.root, message, Snackbar.LENGTH_SHORT).show()
    }

    override fun onTravelReset() {
        // This guard avoids the throwing binding getter when the reset arrives while the fragment
        // has no view.
        if (_binding == null) {
            return
        }

        binding.worldMapHeader.animate().alpha(1f).setDuration(240L).start()
        binding.worldMapGestureHint.animate().alpha(1f).setDuration(240L).start()
    }

    override fun onDestroyView() {
        // The listener is removed before the binding is nulled, so the map stops calling into a
        // fragment whose views are gone.
        binding.fantasyWorldMap.setListener(null)
        _binding = null
        super.onDestroyView()
    }

    companion object {
        private const val AUDIO_CATALOG_URL = "https://catalog.example/api/audio_catalog.php"
        private const val MIDGAARD_CATALOG_URL = "https://catalog.example/api/catalog.xml"
    }

    /**
     * Adds verticalSpaceHeight pixels of space below every item, including the last one, and
     * leaves the other sides of the offset untouched.
     */
    class VerticalSpaceItemDecoration(private val verticalSpaceHeight: Int) :
        RecyclerView.ItemDecoration() {
        override fun getItemOffsets(
            outRect: Rect,
            view: View,
            parent: RecyclerView,
            state: RecyclerView.State
        ) {
            outRect.bottom = verticalSpaceHeight
        }
    }
}
