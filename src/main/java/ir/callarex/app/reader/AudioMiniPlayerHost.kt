/*
 * Adds a bottom-anchored container to the content frame of an activity when it starts, and hands
 * the container to AudioMiniPlayerController. MainActivity, non-AppCompat activities, classes
 * whose name contains ".auth." and readers opened on MediaReaderInitData are skipped. The
 * controller's Boolean callback records whether the mini player is visible. While it is, the
 * activity's own views get their bottom margins raised by the container's measured height. A weak
 * set of activities prevents a second attachment and is emptied on destroy.
 */
package ir.callarex.app.reader

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import ir.callarex.app.MainActivity
import java.util.Collections
import java.util.WeakHashMap

class AudioMiniPlayerHost(private val app: ir.callarex.app.Application) : Application.ActivityLifecycleCallbacks {
    /**
     * Weakly keyed, so tracked activities can still be garbage collected.
     */
    private val attached = Collections.newSetFromMap(WeakHashMap<Activity, Boolean>())

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit
    /**
     * By start, onCreate has normally filled the content frame; an empty frame is skipped below.
     */
    override fun onActivityStarted(activity: Activity) = attachAfterCreate(activity)
    override fun onActivityResumed(activity: Activity) = Unit
    override fun onActivityPaused(activity: Activity) = Unit
    override fun onActivityStopped(activity: Activity) = Unit
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
    override fun onActivityDestroyed(activity: Activity) { attached -= activity }

    private fun attachAfterCreate(activity: Activity) {
        if (activity.isFinishing || activity.isDestroyed || activity in attached) return
        if (activity !is AppCompatActivity || activity is MainActivity) return
        if (activity.javaClass.name.contains(".auth.")) return
        if (activity is ReaderActivity && app.readerRepository.get(activity.intent.getLongExtra("bookId", 0L)) is MediaReaderInitData) return
        val content = activity.findViewById<View>(android.R.id.content) as? FrameLayout ?: return
        if (content.childCount == 0) return
        // Captured before the container is added, so only the activity's own views shift, and
        // their current margins become the baseline.
        val originalChildren = (0 until content.childCount).map { content.getChildAt(it) }
        val originalMargins = originalChildren.associateWith { (it.layoutParams as? FrameLayout.LayoutParams)?.bottomMargin ?: 0 }
        var miniVisible = false
        val container = FrameLayout(activity)
        content.addView(container, FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.BOTTOM))
        // Lifts the original content above the mini player while it is visible.
        fun reserveSpace() {
            // A child with margin 8 and a visible container 120 tall gets 128; hiding restores 8.
            val target = if (miniVisible) container.measuredHeight else 0
            originalChildren.forEach { child ->
                val layoutParams = child.layoutParams as? FrameLayout.LayoutParams ?: return@forEach
                val wanted = (originalMargins[child] ?: 0) + target
                // Reassigning layoutParams triggers another layout, which fires the listener
                // again; this check stops a loop.
                if (layoutParams.bottomMargin != wanted) {
                    layoutParams.bottomMargin = wanted
                    child.layoutParams = layoutParams
                }
            }
        }
        container.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
            reserveSpace()
        }
        ViewCompat.setOnApplyWindowInsetsListener(container) { _, insets ->
            container.setPadding(0, 0, 0, insets.getInsets(WindowInsetsCompat.Type.systemBars()).bottom)
            insets
        }
        AudioMiniPlayerController(activity, container) {
            miniVisible = it
            reserveSpace()
            // Repeats after the next layout, once measuredHeight reflects the changed content.
            container.post { reserveSpace() }
        }
        attached += activity
        ViewCompat.requestApplyInsets(container)
    }
}
