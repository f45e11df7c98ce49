/*
 * Adds a guide entry point to each resumed AppCompatActivity whose class name does not contain
 * ".auth." or ".payment.", keeping one Controller per activity. The resume, pause and destroy
 * callbacks drive that controller. It adds a menu item to every such screen. On screens other than
 * MainActivity and ReaderActivity that have no visible action bar, it also pins a 48dp strip to
 * the top of the content frame and pushes the first content child down by the same amount. The
 * controller listens to GuidePreferences, so switching "enabled" shows or hides both. After each
 * resume it posts a delayed first-visit offer, and destroy undoes the menu provider, the listener,
 * the strip and the margin.
 */
package ir.callarex.app.guide

import android.app.Activity
import android.app.Application
import android.content.SharedPreferences
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.MenuProvider
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.Lifecycle
import ir.callarex.app.MainActivity
import ir.callarex.app.R
import ir.callarex.app.reader.ReaderActivity
import java.util.WeakHashMap

/** Installs one persistent, localized guide entry point on every major app screen. */
class GuideHost : Application.ActivityLifecycleCallbacks {
    /**
     * Keyed by activity; an entry is added on first resume and removed in onActivityDestroyed.
     */
    private val controllers = WeakHashMap<Activity, Controller>()

    override fun onActivityResumed(activity: Activity) {
        val appCompat = activity as? AppCompatActivity ?: return
        val name = appCompat.javaClass.name
        // Matches on package segments within the class name, so any activity class under an auth
        // or payment package is skipped.
        if (name.contains(".auth.") || name.contains(".payment.")) return
        // getOrPut builds the controller only on the first resume, so its init registration runs
        // once per activity.
        controllers.getOrPut(appCompat) { Controller(appCompat) }.resume()
    }

    override fun onActivityPaused(activity: Activity) {
        controllers[activity]?.pause()
    }

    override fun onActivityDestroyed(activity: Activity) {
        controllers.remove(activity)?.destroy()
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit
    override fun onActivityStarted(activity: Activity) = Unit
    override fun onActivityStopped(activity: Activity) = Unit
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit

    private class Controller(private val activity: AppCompatActivity) : SharedPreferences.OnSharedPreferenceChangeListener {
        /**
         * The window's content frame; the strip is added to it as a sibling of the screen's own
         * layout.
         */
        private val content = activity.findViewById<FrameLayout>(android.R.id.content)
        private var strip: LinearLayout? = null
        private var root: View? = null
        /**
         * The first content child's top margin before the strip offset, put back by restoreTop.
         */
        private var originalTop = 0
        private var active = false
        /**
         * Runs 650 ms after resume, so it checks again that the screen is still active, not
         * finishing, and still has the guide enabled.
         */
        private val auto = Runnable {
            if (active && !activity.isFinishing && GuidePreferences.enabled(activity)) GuideUi.offerFirstVisit(activity)
        }
        private val provider = object : MenuProvider {
            override fun onCreateMenu(menu: Menu, menuInflater: MenuInflater) {
                if (!GuidePreferences.enabled(activity)) return
                // Order 1000 places the item after items with lower order values, and
                // onMenuItemSelected recognizes it by R.id.guideMenu.
                val item = menu.add(Menu.NONE, R.id.guideMenu, 1_000, "راهنمای کتابستان")
                if (activity is MainActivity) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
                    // A custom action view handles its own clicks, so the avatar opens the hub
                    // directly instead of going through onMenuItemSelected.
                    val avatar = ImageButton(activity).apply {
                        setImageResource(R.drawable.ketabestan_world_sage)
                        scaleType = ImageView.ScaleType.FIT_CENTER
                        contentDescription = "از پیر دانا بپرس؛ راهنمای کتابستان"
                        setBackgroundColor(Color.TRANSPARENT)
                        setPadding(GuideUi.dp(activity, 4), GuideUi.dp(activity, 4), GuideUi.dp(activity, 4), GuideUi.dp(activity, 4))
                        minimumWidth = GuideUi.dp(activity, 48)
                        minimumHeight = GuideUi.dp(activity, 48)
                        layoutParams = ViewGroup.LayoutParams(GuideUi.dp(activity, 48), GuideUi.dp(activity, 48))
                        setOnClickListener { GuideUi.showHub(activity) }
                    }
                    item.actionView = avatar
                } else {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
                }
            }

            override fun onMenuItemSelected(menuItem: MenuItem): Boolean {
                // Returning false leaves other menu items to other handlers.
                if (menuItem.itemId != R.id.guideMenu) return false
                GuideUi.showHub(activity)
                return true
            }
        }

        init {
            // Bound to the RESUMED state, so the provider's items appear only while this activity
            // is resumed.
            activity.addMenuProvider(provider, activity, Lifecycle.State.RESUMED)
            // Must be balanced by the unregister in destroy, or the preferences keep calling a
            // dead controller.
            GuidePreferences.prefs(activity).registerOnSharedPreferenceChangeListener(this)
        }

        fun resume() {
            active = true
            refresh()
            // Removing first keeps repeated resumes from queuing more than one pending offer.
            content.removeCallbacks(auto)
            content.postDelayed(auto, 650L)
        }

        fun pause() {
            active = false
            content.removeCallbacks(auto)
            GuideUi.dismiss(activity)
        }

        fun destroy() {
            // Cancels the pending offer and dismisses any open guide UI before tearing down.
            pause()
            GuidePreferences.prefs(activity).unregisterOnSharedPreferenceChangeListener(this)
            activity.removeMenuProvider(provider)
            strip?.let { content.removeView(it) }
            restoreTop()
        }

        override fun onSharedPreferenceChanged(prefs: SharedPreferences?, key: String?) {
            // Only the on/off switch matters here; seen_ flags written to the same file are
            // ignored.
            if (key != "enabled") return
            if (!GuidePreferences.enabled(activity)) GuideUi.dismiss(activity)
            refresh()
        }

        private fun refresh() {
            // Rebuilds the menu so onCreateMenu checks the enabled flag again.
            activity.invalidateMenu()
            val isMain = activity is MainActivity
            val reader = activity is ReaderActivity
            // These screens rely on the menu item alone, so any strip is hidden and the content
            // margin reset.
            if (isMain || reader || activity.supportActionBar?.isShowing == true) {
                strip?.visibility = View.GONE
                restoreTop()
                return
            }
            val enabled = GuidePreferences.enabled(activity)
            if (strip == null && enabled) {
                // With no content child yet, nothing is created; a later refresh tries again.
                val decorated = content.getChildAt(0) ?: return
                root = decorated
                // Layout params that are not FrameLayout params count as a zero margin.
                originalTop = (decorated.layoutParams as? FrameLayout.LayoutParams)?.topMargin ?: 0
                strip = LinearLayout(activity).apply {
                    orientation = LinearLayout.HORIZONTAL
                    gravity = Gravity.END or Gravity.CENTER_VERTICAL
                    // Children are laid out right to left, so the image comes before the text.
                    layoutDirection = View.LAYOUT_DIRECTION_RTL
                    setBackgroundColor(GuideUi.palette(activity).first)
                    addView(ImageView(activity).apply {
                        setImageResource(R.drawable.ketabestan_world_sage)
                        scaleType = ImageView.ScaleType.FIT_CENTER
                        importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
                    }, LinearLayout.LayoutParams(GuideUi.dp(activity, 40), GuideUi.dp(activity, 40)))
                    addView(TextView(activity).apply {
                        text = "از پیر دانا بپرس"
                        textSize = 13f
                        setTextColor(GuideUi.palette(activity).second)
                    })
                    setPadding(GuideUi.dp(activity, 12), 0, GuideUi.dp(activity, 12), 0)
                    contentDescription = "راهنمای کتابستان"
                    isFocusable = true
                    setOnClickListener { GuideUi.showHub(activity) }
                }
                // A fixed 48dp bar at the top of the content frame; the margin code below pushes
                // the content child down by that same height.
                content.addView(strip, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, GuideUi.dp(activity, 48), Gravity.TOP))
                strip?.let { bar ->
                    ViewCompat.setOnApplyWindowInsetsListener(bar) { view, insets ->
                        val statusTop = (ViewCompat.getRootWindowInsets(content) ?: insets)
                            .getInsets(WindowInsetsCompat.Type.systemBars()).top
                        val contentTop = IntArray(2).also { content.getLocationOnScreen(it) }[1]
                        val p = view.layoutParams as FrameLayout.LayoutParams
                        // Moves the strip below the system bars when the content frame reaches
                        // under them: bars ending at 63 px with content at screen Y 0 give 63,
                        // while content already at 63 gives 0.
                        val nextMargin = (statusTop - contentTop).coerceAtLeast(0)
                        // Writing the params only on change avoids requesting a new layout on
                        // every inset pass.
                        if (p.topMargin != nextMargin) {
                            p.topMargin = nextMargin
                            view.layoutParams = p
                        }
                        insets
                    }
                    // Asks for an insets pass so the margin is set once right after the strip is
                    // added.
                    ViewCompat.requestApplyInsets(bar)
                }
            }
            strip?.visibility = if (enabled) View.VISIBLE else View.GONE
            root?.let { decorated ->
                val params = decorated.layoutParams as? FrameLayout.LayoutParams
                if (params != null) {
                    // Adds the strip height on top of the saved margin while enabled, and falls
                    // back to the saved margin when disabled.
                    params.topMargin = originalTop + if (enabled) GuideUi.dp(activity, 48) else 0
                    decorated.layoutParams = params
                }
            }
        }

        private fun restoreTop() {
            // Does nothing if no strip was ever built, because root is captured only then.
            root?.let { decorated ->
                val params = decorated.layoutParams as? FrameLayout.LayoutParams
                if (params != null) {
                    params.topMargin = originalTop
                    decorated.layoutParams = params
                }
            }
        }
    }
}
