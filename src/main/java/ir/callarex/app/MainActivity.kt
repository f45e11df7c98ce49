/*
 * Hosts the app's main screen: a navigation host with five top-level tabs, reached from a bottom
 * bar and a side drawer, plus routes into a book page from release countdowns and from
 * notifications. onCreate must run first, because every navigation entry point checks that
 * navController has been set and otherwise does nothing. A tab switch requested after the fragment
 * manager has saved its state is parked in pendingMainTab and replayed in onPostResume. Routes to
 * a book go through the search tab's catalog list and pass a Catalog feed and a target publication
 * id as navigation arguments. A pending gift token kept in preferences is consumed whenever a
 * requested tab is handled.
 */
package ir.callarex.app

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.widget.Toast

import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.os.bundleOf
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.navigation.NavController
import androidx.navigation.fragment.NavHostFragment
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.NavigationUI
import androidx.navigation.ui.navigateUp
import androidx.navigation.ui.setupActionBarWithNavController
import androidx.navigation.ui.setupWithNavController

import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.navigation.NavigationView
import com.google.android.material.snackbar.Snackbar

import ir.callarex.app.about.AboutActivity
import ir.callarex.app.auth.LoginActivity
import ir.callarex.app.authors.AuthorCommunityActivity
import ir.callarex.app.catalogs.ReleaseCountdownHeader
import ir.callarex.app.catalogs.payment.WalletTopUpActivity
import ir.callarex.app.commerce.GiftActivity
import ir.callarex.app.data.model.Catalog
import ir.callarex.app.messaging.MessagingRuntime
import ir.callarex.app.profile.ShowDeviceActivity
import ir.callarex.app.reader.AudioMiniPlayerController
import ir.callarex.app.utils.SessionManager

import org.json.JSONObject

class MainActivity : AppCompatActivity() {

    /**
     * View model whose event channel delivers publication import results to handleEvent.
     */
    private val viewModel: MainViewModel by viewModels()

    private lateinit var appBarConfiguration: AppBarConfiguration
    private lateinit var drawerLayout: DrawerLayout
    private lateinit var navController: NavController
    /**
     * Tab that could not be opened because state was saved or navigation was changing;
     * onPostResume replays it.
     */
    private var pendingMainTab: Int? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The session is initialised before any view setup, because the drawer's logout and the
        // gift check in handleRequestedTab read or change it.
        SessionManager.init(this)

        enableEdgeToEdge()
        setContentView(R.layout.activity_main)
        // The mini player controller is built with this activity and its slot view; no reference
        // to it is kept here.
        AudioMiniPlayerController(this, findViewById(R.id.audioMiniPlayerSlot))

        // حل مشکل نوار وضعیت
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.container)) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.statusBars())
            // Padding comes only from status bar insets, so navigation bar insets are not added
            // here.
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom)
            insets
        }

        // toolbar
        val toolbar: Toolbar = findViewById(R.id.toolbar)
        // The toolbar must be the support action bar before setupActionBarWithNavController runs,
        // so that titles and the up button follow destinations.
        setSupportActionBar(toolbar)

        val bottomNavView: BottomNavigationView = findViewById(R.id.nav_view)

        // ✅ اتصال drawer
        drawerLayout = findViewById(R.id.drawer_layout)

        // navigation
        val navHostFragment =
            supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment

        val navController = navHostFragment.navController
        // Stored in the field so that other methods can navigate; the isInitialized checks
        // elsewhere guard calls that arrive before this assignment.
        this.navController = navController

        // ✅ top-level
        appBarConfiguration = AppBarConfiguration(
            setOf(
                R.id.tab_home,
                R.id.tab_bookshelf,
                R.id.tab_search,
                R.id.tab_services,
                R.id.tab_profile
            ),
            drawerLayout
        )

        // toolbar setup
        setupActionBarWithNavController(navController, appBarConfiguration)
        // The countdown header is registered as a lifecycle observer, and taps on a release book
        // go to openReleaseBook.
        ReleaseCountdownHeader(findViewById(R.id.releaseCountdowns), ::openReleaseBook)
            .also { lifecycle.addObserver(it) }

        // bottom nav
        bottomNavView.setupWithNavController(navController)
        // This replaces the selection listener that setupWithNavController installed, so each tap
        // goes through openMainTab and gets its tab check, state-saved parking and error handling;
        // a false result leaves the item unselected.
        bottomNavView.setOnItemSelectedListener { openMainTab(it.itemId) }
        // Reselecting the current tab also calls openMainTab, and its result is ignored.
        bottomNavView.setOnItemReselectedListener { openMainTab(it.itemId) }

        // نوار کناری
        val drawer = findViewById<NavigationView>(R.id.nav_drawer)

        // Each item switches tab, starts another activity or shows a placeholder toast; the drawer
        // then closes, and the item counts as handled whichever branch ran, including unknown ids.
        drawer.setNavigationItemSelectedListener { item ->
            when (item.itemId) {
                R.id.nav_profile -> openMainTab(R.id.tab_profile)
                R.id.nav_wallet -> startActivity(Intent(this, WalletTopUpActivity::class.java))
                R.id.nav_authors -> startActivity(Intent(this, AuthorCommunityActivity::class.java))
                R.id.nav_club -> toast("🎯 باشگاه مشتریان به‌زودی")
                R.id.nav_devices -> startActivity(Intent(this, ShowDeviceActivity::class.java))
                R.id.nav_about -> startActivity(Intent(this, AboutActivity::class.java))
                R.id.nav_rules -> toast("📜 قوانین به‌زودی اضافه می‌شود")
                // Logout cancels audio downloads and stops audio before it clears the session,
                // then opens login and finishes this activity so that back does not return here.
                R.id.nav_logout -> {
                    (application as Application).audioDownloads.cancelAll()
                    (application as Application).readerRepository.stopAudioAsync()
                    SessionManager.logout()
                    startActivity(Intent(this, LoginActivity::class.java))
                    finish()
                }
            }
            drawerLayout.closeDrawers()
            true
        }

        // Observe channel for events
        viewModel.channel.receive(this) { event ->
            handleEvent(event)
        }

        // Applies any open-tab extra from the launching intent, now that navController is set.
        handleRequestedTab(intent)
        // Foreground sync with in-app messages and update prompts, the notification permission,
        // and the "opened" report of a notification that started this screen.
        MessagingRuntime.attach(this, ::openNotificationBook)
    }

    fun openNotificationBook(reference: String, audio: Boolean = false) {
        // Returns silently before navigation is ready or after state was saved, unlike
        // openMainTab, which parks the request.
        if (!::navController.isInitialized || supportFragmentManager.isStateSaved) return
        val controller = navController
        // Single-book feed whose title depends on the audio flag; the reference is URI-encoded, so
        // a value containing spaces or & stays one query value.
        val feed = Catalog(
            null,
            if (audio) "کتاب‌های صوتی" else "کتاب‌ها",
            "https://books.example/api/book_catalog.php?book_id=" + android.net.Uri.encode(reference),
            1,
        )
        val arguments = bundleOf("catalogFeed" to feed, "targetPublicationId" to reference)
        // Navigates to the book only if the switch to the search tab reports success; the action
        // starts from the catalog list destination.
        if (openMainTab(R.id.tab_search))
            controller.navigate(R.id.action_navigation_catalog_list_to_navigation_catalog, arguments)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Every permission result is forwarded with its request code, after super has handled it.
        MessagingRuntime.onNotificationPermissionResult(this, requestCode)
    }

    fun openReleaseBook(book: JSONObject) {
        if (!::navController.isInitialized || supportFragmentManager.isStateSaved) return
        val controller = navController
        // The target is the app_id string, trimmed, parsed and kept only in 1..Int.MAX_VALUE, else
        // the id if it is positive, else nothing opens. For example, app_id " 42 " gives "42";
        // app_id "abc" with id 7 gives "7"; app_id "0" with id 0 returns.
        val targetId = book.optString("app_id").trim().toLongOrNull()
            ?.takeIf { it in 1..Int.MAX_VALUE }?.toString()
            ?: book.optLong("id").takeIf { it > 0 }?.toString()
            ?: return
        val feed = Catalog(
            null,
            "کتاب‌های بزودی",
            "https://books.example/api/catalog.xml",
            1,
        )
        val arguments = bundleOf(
            "catalogFeed" to feed,
            "targetPublicationId" to targetId,
        )
        try {
            // From another destination, pop back to the catalog list only when the current
            // destination sits inside the search tab graph; otherwise, or if the pop fails, switch
            // to the search tab.
            if (controller.currentDestination?.id != R.id.navigation_catalog_list) {
                // Pop back to the catalog list when it is already inside the search tab
                val reachable = generateSequence(controller.currentDestination) { it.parent }
                    .any { it.id == R.id.tab_search } &&
                    controller.popBackStack(R.id.navigation_catalog_list, false)
                if (!reachable) openMainTab(R.id.tab_search)
            }
            // Navigates only if the list is now current, so when the tab switch was parked or
            // landed elsewhere nothing opens and no message is shown.
            if (controller.currentDestination?.id == R.id.navigation_catalog_list) {
                controller.navigate(
                    R.id.action_navigation_catalog_list_to_navigation_catalog,
                    arguments,
                )
            }
        } catch (error: IllegalArgumentException) {
            // A navigation argument error leads to a log entry and a retry toast; the request is
            // not kept.
            Log.e("ReleaseCountdown", "Could not resolve release book navigation", error)
            toast("بازکردن صفحه کتاب ممکن نشد؛ دوباره تلاش کنید.")
        } catch (error: IllegalStateException) {
            // A state error is treated as navigation changing under the call; the user is asked to
            // retry, and unlike in openMainTab nothing is parked.
            Log.e("ReleaseCountdown", "Release book navigation state changed", error)
            toast("لطفاً پس از بازگشت به برنامه دوباره تلاش کنید.")
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent keeps getIntent current, so the tab handling and MessagingRuntime read the new
        // intent.
        setIntent(intent)
        handleRequestedTab(intent)
        MessagingRuntime.handleNotificationIntent(this)
    }

    private fun handleRequestedTab(intent: Intent?) {
        val preferences = getSharedPreferences("commerce_state", MODE_PRIVATE)
        // A token is used only when a phone is in session and it is exactly 64 lowercase hex
        // characters; it is removed before GiftActivity starts, so it opens only once.
        val pendingToken = preferences.getString("pending_gift", "").orEmpty()
        if (SessionManager.currentPhone != null && pendingToken.matches(Regex("[a-f0-9]{64}"))) {
            preferences.edit().remove("pending_gift").apply()
            startActivity(
                Intent(this, GiftActivity::class.java)
                    .setData(android.net.Uri.parse("ketabestan://gift/$pendingToken")),
            )
        }
        // A value of 0 means no tab was requested; removing the extra keeps a later pass over the
        // same intent from switching tabs again.
        val tabId = intent?.getIntExtra(EXTRA_OPEN_TAB, 0) ?: 0
        if (tabId == 0 || !::navController.isInitialized) return
        intent?.removeExtra(EXTRA_OPEN_TAB)
        openMainTab(tabId)
    }

    /**
     * Returns whether the switch succeeded: unknown ids and early calls give false, and a request
     * after state was saved is parked. MainTabNavigator gets the controller, the tab set and a
     * fallback that selects the bottom bar's menu item through NavigationUI; the fallback gives
     * false when the menu has no such item.
     */
    fun openMainTab(tabId: Int): Boolean {
        val tabs = setOf(R.id.tab_home, R.id.tab_bookshelf, R.id.tab_search, R.id.tab_services, R.id.tab_profile)
        if (tabId !in tabs || !::navController.isInitialized) return false
        if (supportFragmentManager.isStateSaved) {
            pendingMainTab = tabId
            return false
        }
        return try {
            val controller = navController
            MainTabNavigator(controller, tabs).open(tabId) {
                val item = findViewById<BottomNavigationView>(R.id.nav_view).menu.findItem(tabId)
                    ?: return@open false
                NavigationUI.onNavDestinationSelected(
                    item,
                    navController,
                )
            }
        } catch (error: IllegalArgumentException) {
            Log.e("MainNavigation", "Could not resolve main tab $tabId", error)
            toast("بازکردن این بخش ممکن نشد؛ دوباره تلاش کنید.")
            false
        } catch (error: IllegalStateException) {
            Log.e("MainNavigation", "Main tab requested while navigation was changing", error)
            // Parked for onPostResume instead of shown as an error.
            pendingMainTab = tabId
            false
        }
    }

    override fun onPostResume() {
        super.onPostResume()
        // The field is cleared before the retry, so openMainTab can park the tab again if it fails
        // once more.
        pendingMainTab?.let {
            pendingMainTab = null
            openMainTab(it)
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        // Because AppBarConfiguration includes the drawer, up on a top-level tab opens the drawer
        // instead of navigating.
        return navController.navigateUp(appBarConfiguration) || super.onSupportNavigateUp()
    }

    companion object {
        /**
         * Intent extra holding a tab id; handleRequestedTab reads it and then removes it.
         */
        const val EXTRA_OPEN_TAB = "ketabestan.open_tab"
    }

    private fun toast(msg: String) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }

    private fun handleEvent(event: MainViewModel.Event) {
        when (event) {
            is MainViewModel.Event.ImportPublicationSuccess -> {
                // Success shows a short snackbar anchored to the content root.
                Snackbar.make(
                    findViewById(android.R.id.content),
                    getString(R.string.import_publication_success),
                    Snackbar.LENGTH_SHORT
                ).show()
            }
            is MainViewModel.Event.ImportPublicationError -> {
                // Import errors are converted with toUserError and shown through this activity.
                event.error.toUserError().show(this)
            }
        }
    }
}
