/*
 * Builds an in-app help layer of dialogs and spotlight overlays over the current activity, drawing
 * topics from GuideContent and the on/off and seen state from GuidePreferences. The entry points
 * showHub and offerFirstVisit work out a section key for the current screen. From there they
 * branch into a searchable question list, an inspect mode that lays tappable marks over explained
 * controls, or a tour that highlights one control per step. Every dialog goes through present,
 * which keeps one dialog and its owning activity in shared object state, so a new dialog closes
 * the old one. Targets are found by walking the decor view tree and matching view id entry names
 * against GuideContent.explanations, and overlay geometry is computed in a posted callback once
 * the overlay has been laid out.
 */
package ir.callarex.app.guide

import android.app.Dialog
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.webkit.WebView
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.navigation.fragment.NavHostFragment

import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import com.google.android.material.dialog.MaterialAlertDialogBuilder

import ir.callarex.app.MainActivity
import ir.callarex.app.R
import ir.callarex.app.reader.ReaderActivity

import java.lang.ref.WeakReference

object GuideUi {
    /**
     * Held weakly, so this singleton does not keep the activity reachable; once the activity is
     * collected, get() returns null and dismiss matches no caller.
     */
    private var owner = WeakReference<AppCompatActivity>(null)
    /**
     * The one guide dialog currently presented, or null when none is open.
     */
    private var dialog: Dialog? = null

    /**
     * Pairs a visible view with the topic that explains it; built only by scanTargets.
     */
    private data class Target(val view: View, val topic: GuideTopic)

    /** Only one guide dialog is shown at a time; a new one replaces the previous. */
    private fun present(activity: AppCompatActivity, dialog: Dialog) {
        /**
         * Closes whatever guide dialog was open before this one takes the shared slot.
         */
        this.dialog?.dismiss()
        owner = WeakReference(activity)
        this.dialog = dialog
        dialog.setOnDismissListener {
            // The identity check keeps a late dismiss callback from a replaced dialog from
            // clearing the newer dialog and its owner.
            if (this.dialog === dialog) {
                this.dialog = null
                owner.clear()
            }
        }
        /**
         * After showing, the activity window's FLAG_SECURE bit, if set, is copied to the dialog
         * window so the guide carries the same screen-capture restriction.
         */
        dialog.show()
        (activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE)
            .takeIf { it != 0 }
            ?.let { dialog.window?.addFlags(it) }
    }

    /**
     * Closes the guide only when the caller owns it; a call from any other activity, or after the
     * owner has been collected, changes nothing.
     */
    fun dismiss(activity: AppCompatActivity) {
        if (owner.get() === activity) {
            dialog?.dismiss()
            dialog = null
            owner.clear()
        }
    }

    /**
     * Every entry point checks this first, so a click callback that fires after the activity is
     * finishing or destroyed shows nothing.
     */
    private fun enabled(activity: AppCompatActivity) =
        GuidePreferences.enabled(activity) && !activity.isFinishing && !activity.isDestroyed

    /**
     * Returns the resource entry name of the view's id, or null for views without an id or whose
     * id cannot be resolved, since runCatching swallows the lookup exception.
     */
    private fun idName(view: View) = view.takeIf { it.id != View.NO_ID }
        ?.let { runCatching { it.resources.getResourceEntryName(it.id) }.getOrNull() }

    /**
     * Maps the current screen to the section key used to filter topics and choose tours.
     */
    private fun section(activity: AppCompatActivity): String {
        if (activity is MainActivity) {
            // The current destination and its parent graphs decide the section.
            val host = activity.supportFragmentManager
                .findFragmentById(R.id.nav_host_fragment) as? NavHostFragment
            // Walks from the current destination up through its parent graphs, e.g. a screen
            // nested in the tab_bookshelf graph yields its own name, then "tab_bookshelf", then
            // the root graph's name, giving "library".
            val destinationIds = generateSequence(host?.navController?.currentDestination) { it.parent }
                .mapNotNull { destination ->
                    runCatching { activity.resources.getResourceEntryName(destination.id) }.getOrNull()
                }
                .toList()
            // The first matching branch wins, so a destination inside both tab_profile and another
            // listed graph resolves to "profile".
            return when {
                "tab_profile" in destinationIds -> "profile"
                "tab_bookshelf" in destinationIds -> "library"
                "tab_services" in destinationIds -> "services"
                "navigation_catalog_list" in destinationIds -> "world"
                "tab_search" in destinationIds -> "catalog"
                else -> "home"
            }
        }
        // Other activities are classified by substrings of their class simple name, again first
        // match first.
        val name = activity::class.java.simpleName
        return when {
            // A reader counts as audio only when a view whose id is named playPause exists in its
            // layout.
            activity is ReaderActivity -> if (find(activity, "playPause") != null) "audio" else "reading"
            name.contains("AudioChapters") -> "audio"
            name.contains("Podcast") -> "podcast"
            name.contains("Profile") || name.contains("Account") || name.contains("Commerce") -> "profile"
            else -> "services"
        }
    }

    /**
     * Opens the four-item menu; the indices passed to the click handler follow the label order.
     */
    fun showHub(activity: AppCompatActivity) {
        if (!enabled(activity)) return
        val area = section(activity)
        val labels = arrayOf(
            "راهنمای همین صفحه",
            "این گزینه چیست؟",
            "پرسش‌های آماده و جست‌وجو",
            "آموزش دوباره بخش‌های اصلی",
        )
        MaterialAlertDialogBuilder(activity)
            .setTitle("از پیر دانا بپرس")
            .setIcon(R.drawable.ketabestan_world_sage)
            .setItems(labels) { dialogInterface, which ->
                dialogInterface.dismiss()
                when (which) {
                    // Items 0 and 2 open the same search dialog; only item 0 narrows an empty
                    // query to this section.
                    0 -> showQuestions(activity, area, true)
                    1 -> inspect(activity)
                    2 -> showQuestions(activity, area)
                    3 -> tour(activity)
                }
            }
            .setNegativeButton("بستن", null)
            .create()
            .also { present(activity, it) }
    }

    /**
     * Builds a search field above a scrolling list of topic buttons, re-rendered on every text
     * change.
     */
    private fun showQuestions(activity: AppCompatActivity, area: String, sectionOnly: Boolean = false) {
        if (!enabled(activity)) return
        val root = column(activity)

        val input = EditText(activity).apply {
            hint = "جست‌وجو در راهنما"
            isSingleLine = true
            textDirection = View.TEXT_DIRECTION_RTL
            setTextColor(palette(activity).second)
            setHintTextColor(palette(activity).second)
            inputType = android.text.InputType.TYPE_CLASS_TEXT
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_NO
            }
        }
        root.addView(input)

        // The list height is the smaller of 300dp and a third of the screen, e.g. on a 2400px
        // screen at density 3 that is min(900, 800) = 800px.
        val list = column(activity)
        root.addView(
            ScrollView(activity).apply { addView(list) },
            LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                minOf(dp(activity, 300), activity.resources.displayMetrics.heightPixels / 3),
            ),
        )
        fun render(query: String) {
            list.removeAllViews()
            // Results come from GuideContent.search for the typed query within this area.
            var topics = GuideContent.search(query, area)
            if (sectionOnly && query.isBlank()) {
                // Without a query, prefer this section's topics; otherwise show the first few results.
                val sectionTopics = topics.filter { it.section == area }
                topics = if (sectionTopics.isNotEmpty()) sectionTopics else topics.take(4)
            }
            // An empty result shows a single hint line, and the loop below then adds no buttons.
            if (topics.isEmpty()) {
                list.addView(text(activity, "پاسخی پیدا نشد؛ با واژه‌ای کوتاه‌تر جست‌وجو کن."))
            }
            topics.forEach { topic ->
                list.addView(button(activity, topic.title) { answer(activity, topic) })
            }
        }
        // Rendered once before the listener is attached, so the list is filled when the dialog
        // opens.
        render("")
        input.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(charSequence: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(editable: Editable?) {
                render(editable?.toString().orEmpty())
            }
        })

        MaterialAlertDialogBuilder(activity)
            .setTitle("راهنمای کتابستان")
            .setView(root)
            .setNegativeButton("بستن", null)
            .create()
            .also { present(activity, it) }
        // This reads the shared slot that present has just set to the new dialog, so the window
        // resizes for the keyboard instead of being covered by it.
        dialog?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
    }

    /**
     * Shows one topic's answer, with a way back to the question list and, when the topic names a
     * tab, a jump to it.
     */
    private fun answer(activity: AppCompatActivity, topic: GuideTopic) {
        if (!enabled(activity)) return
        MaterialAlertDialogBuilder(activity)
            .setTitle(topic.title)
            .setIcon(R.drawable.ketabestan_world_sage)
            .setMessage(topic.answer)
            .setNegativeButton("بستن", null)
            .setNeutralButton("پرسش‌های دیگر") { _, _ -> showQuestions(activity, section(activity)) }
            .apply {
                // The tab name is turned into an id in the package that owns R.id.guideMenu;
                // getIdentifier returns 0 when no such id exists.
                topic.tab?.let { tabName ->
                    setPositiveButton("رفتن به این بخش") { _, _ ->
                        val targetId = activity.resources.getIdentifier(
                            tabName,
                            "id",
                            activity.resources.getResourcePackageName(R.id.guideMenu),
                        )
                        // Inside MainActivity the tab is switched directly.
                        if (activity is MainActivity) {
                            activity.openMainTab(targetId)
                        } else {
                            // Elsewhere MainActivity is started with CLEAR_TOP and SINGLE_TOP so
                            // an existing instance is brought forward, with the target id passed
                            // in the extra.
                            activity.startActivity(
                                Intent(activity, MainActivity::class.java)
                                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                                    .putExtra("ketabestan.open_tab", targetId),
                            )
                        }
                    }
                }
            }
            .create()
            .also { present(activity, it) }
    }

    /** Offers a short tour the first time the main screen or the reader is opened. */
    internal fun offerFirstVisit(activity: AppCompatActivity) {
        // Never replaces a guide dialog that is already showing.
        if (!enabled(activity) || dialog?.isShowing == true) return
        val area = section(activity)
        // Only MainActivity and ReaderActivity get a first-visit offer; any other activity returns
        // without marking anything seen.
        val key = when {
            activity is MainActivity -> "welcome"
            activity is ReaderActivity && area == "audio" -> "audio"
            activity is ReaderActivity -> "reading"
            else -> return
        }
        // The key is marked seen before the dialog appears, so the offer is made at most once per
        // key even if it is dismissed with the negative button.
        if (GuidePreferences.seen(activity, key)) return
        GuidePreferences.markSeen(activity, key)
        val message = when (key) {
            "audio" -> "می‌خواهی دانلود فصل‌ها و کنترل پخش را نشانت بدهم؟"
            "reading" -> "می‌خواهی ابزارهای مطالعه را بشناسی؟"
            else -> "سلام، مسافر خیال! من راهنمای کتابستانم. می‌خواهی در چند قدم کوتاه راه‌ها را نشانت بدهم؟"
        }
        MaterialAlertDialogBuilder(activity)
            .setTitle("پیر دانا")
            .setIcon(R.drawable.ketabestan_world_sage)
            .setMessage(message)
            .setPositiveButton("نشانم بده") { _, _ ->
                if (key == "welcome") tour(activity) else screenTour(activity, area)
            }
            .setNegativeButton("بعداً", null)
            .create()
            .also { present(activity, it) }
    }

    /**
     * Runs the tour of MainActivity's main tabs, or from another activity offers to go there
     * first.
     */
    private fun tour(activity: AppCompatActivity) {
        if (!enabled(activity)) return
        if (activity !is MainActivity) {
            MaterialAlertDialogBuilder(activity)
                .setTitle("آموزش بخش‌های اصلی")
                .setMessage("برای آموزش زبانه‌های اصلی به خانه برو؛ سپس راهنما را باز کن و آموزش دوباره را بزن.")
                .setPositiveButton("رفتن به خانه") { _, _ ->
                    activity.startActivity(
                        Intent(activity, MainActivity::class.java)
                            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                            .putExtra("ketabestan.open_tab", R.id.tab_home),
                    )
                }
                .setNegativeButton("بستن", null)
                .create()
                .also { present(activity, it) }
            return
        }
        // Only views whose id names are in this list join the tour, sorted by list position, e.g.
        // found [tab_profile, tab_home] becomes [tab_home, tab_profile].
        val order = listOf("tab_home", "tab_bookshelf", "tab_search", "tab_services", "tab_profile")
        val ordered = targets(activity).filter { idName(it.view) in order }
            .sortedBy { order.indexOf(idName(it.view)) }
        // If no tab view was found, step gets an empty list and falls straight back to the hub.
        step(activity, ordered, 0)
    }

    private fun screenTour(activity: AppCompatActivity, area: String) {
        // Tours the visible controls whose topic belongs to the given section, in tree order.
        val ordered = targets(activity).filter { it.topic.section == area }
        if (ordered.isEmpty()) showQuestions(activity, area, true) else step(activity, ordered, 0)
    }

    /**
     * Scans afresh on each call, so results reflect the current view state.
     */
    private fun targets(activity: AppCompatActivity) = ArrayList<Target>()
        .also { scanTargets(it, activity.window.decorView) }

    private fun scanTargets(result: MutableList<Target>, view: View) {
        // Prunes the whole subtree when the view or any ancestor is not shown, or when it is fully
        // transparent.
        if (!view.isShown || view.alpha == 0f) return
        val id = idName(view)
        val topic = when {
            // explanations maps an id name to a topic key; if that key has no topic, the view is
            // not a target and its children are still scanned.
            id != null && GuideContent.explanations[id] != null -> GuideContent.topics[GuideContent.explanations[id]!!]
            id?.startsWith("profile") == true && view is MaterialCardView && view.isClickable -> {
                // Profile action cards carry their own title and subtitle; use them as the help text.
                val title = view.findViewById<TextView>(R.id.actionTitle)?.text?.toString().orEmpty()
                val subtitle = view.findViewById<TextView>(R.id.actionSubtitle)?.text?.toString().orEmpty()
                if (title.isNotBlank() && subtitle.isNotBlank()) GuideTopic(title, subtitle, "profile") else null
            }
            else -> null
        }
        val bounds = Rect()
        // A match needs a visible rectangle over 8px in both width and height; once matched, its
        // children are not scanned, so nested explained views are skipped.
        if (topic != null && view.getGlobalVisibleRect(bounds) && bounds.width() > 8 && bounds.height() > 8) {
            result += Target(view, topic)
            return
        }
        // WebView children are never scanned.
        if (view is ViewGroup && view !is WebView) {
            for (index in 0 until view.childCount) scanTargets(result, view.getChildAt(index))
        }
    }

    /** Shows [content] in a transparent full-screen dialog above the activity. */
    private fun overlay(activity: AppCompatActivity, content: View): Dialog {
        // Wraps content in a title-less dialog with a transparent window that is then stretched to
        // fill the screen.
        val shown = Dialog(activity)
        shown.requestWindowFeature(Window.FEATURE_NO_TITLE)
        shown.setContentView(content)
        shown.window?.apply {
            setBackgroundDrawableResource(android.R.color.transparent)
            // Dimming is removed so the Spotlight's own shade is the only darkening.
            clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            if ((activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE) != 0) {
                addFlags(WindowManager.LayoutParams.FLAG_SECURE)
            }
        }
        present(activity, shown)
        shown.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        return shown
    }

    /**
     * Shows tour step index over targets[index], with previous, next and close buttons; each step
     * replaces the last one's overlay through present.
     */
    private fun step(activity: AppCompatActivity, targets: List<Target>, index: Int) {
        if (!enabled(activity)) return
        // An index outside the list, including any index of an empty list, returns to the hub.
        if (index !in targets.indices) return showHub(activity)
        val target = targets[index]

        val spotlight = Spotlight(activity)
        val controls = column(activity)
        controls.background = GradientDrawable().apply {
            setColor(palette(activity).first)
            cornerRadius = dp(activity, 18).toFloat()
        }
        controls.addView(ImageView(activity).apply {
            setImageResource(R.drawable.ketabestan_world_sage)
            scaleType = ImageView.ScaleType.FIT_CENTER
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        }, LinearLayout.LayoutParams(dp(activity, 64), dp(activity, 64)))
        // The header counts from one, e.g. index 0 of five targets reads "1 / 5 — " then the
        // title.
        controls.addView(text(activity, "${index + 1} / ${targets.size} — ${target.topic.title}", 18f))
        controls.addView(text(activity, target.topic.answer))
        // The back button appears only from the second step on.
        if (index > 0) controls.addView(button(activity, "قبلی") { step(activity, targets, index - 1) })
        // On the last step the forward button closes the tour instead of advancing.
        controls.addView(button(activity, if (index == targets.lastIndex) "تمام؛ آماده‌ام" else "بعدی") {
            if (index == targets.lastIndex) dismiss(activity) else step(activity, targets, index + 1)
        })
        controls.addView(button(activity, "بستن آموزش") { dismiss(activity) })

        val scroller = ScrollView(activity).apply {
            isFillViewport = false
            addView(controls)
        }
        spotlight.addView(scroller, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.WRAP_CONTENT,
            Gravity.TOP,
        ).apply { setMargins(dp(activity, 16), dp(activity, 16), dp(activity, 16), dp(activity, 16)) })
        overlay(activity, spotlight)

        // Posted so the overlay is attached and measured; the target's global rectangle is shifted
        // by the spotlight's screen position into spotlight-local coordinates.
        spotlight.post {
            val bounds = Rect()
            // If the target is no longer visible, the step stays up with no hole and the card
            // stays at the top.
            if (!target.view.getGlobalVisibleRect(bounds)) return@post
            val root = IntArray(2)
            spotlight.getLocationOnScreen(root)
            spotlight.hole = RectF(bounds).apply { offset(-root[0].toFloat(), -root[1].toFloat()) }
            val params = scroller.layoutParams as FrameLayout.LayoutParams
            // The card is capped at 64% of the overlay height, e.g. 1280px on a 2000px overlay.
            params.height = minOf(scroller.measuredHeight, (spotlight.height * 0.64f).toInt())
            // Keep the card on the half of the screen away from the highlighted control.
            params.gravity = if (spotlight.hole!!.centerY() > spotlight.height / 2f) Gravity.TOP else Gravity.BOTTOM
            scroller.layoutParams = params
            // Redraws so the shade picks up the new hole.
            spotlight.invalidate()
        }
    }

    /** "Show me what this is": marks each explained control; tapping a mark shows its answer. */
    private fun inspect(activity: AppCompatActivity) {
        // Finds the explained controls and overlays one tappable mark on each; with none found it
        // falls back to this section's questions.
        if (!enabled(activity)) return
        val found = targets(activity)
        if (found.isEmpty()) return showQuestions(activity, section(activity), true)
        val spotlight = Spotlight(activity)

        val instructions = column(activity).apply { setBackgroundColor(palette(activity).first) }
        instructions.addView(text(activity, "گزینهٔ علامت‌دار را لمس کن؛ هیچ عملیاتی اجرا نمی‌شود.", 14f))
        instructions.addView(button(activity, "خروج از حالت راهنما") { dismiss(activity) })
        spotlight.addView(instructions, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.WRAP_CONTENT,
            Gravity.TOP,
        ))
        overlay(activity, spotlight)
        spotlight.post {
            val root = IntArray(2)
            spotlight.getLocationOnScreen(root)

            // A tappable question mark covers every explained control.
            found.forEach { item ->
                val bounds = Rect()
                // Each target that is still visible gets a mark sized and placed exactly over it.
                if (item.view.getGlobalVisibleRect(bounds)) {
                    bounds.offset(-root[0], -root[1])
                    val mark = TextView(activity).apply {
                        text = "؟"
                        textSize = 22f
                        gravity = Gravity.CENTER
                        setTextColor(Color.rgb(255, 235, 170))
                        contentDescription = item.topic.title
                        isFocusable = true
                        background = GradientDrawable().apply {
                            setColor(0x452B233C)
                            cornerRadius = dp(activity, 8).toFloat()
                            setStroke(dp(activity, 2), Color.rgb(219, 186, 109))
                        }
                        // Tapping a mark opens the answer, which through present replaces this
                        // overlay.
                        setOnClickListener { answer(activity, item.topic) }
                    }
                    spotlight.addView(mark, FrameLayout.LayoutParams(
                        bounds.width(),
                        bounds.height(),
                        Gravity.TOP or Gravity.LEFT,
                    ).apply {
                        leftMargin = bounds.left
                        topMargin = bounds.top
                    })
                }
            }

            // Place the exit panel where it overlaps the fewest detected targets.
            val targetBounds = found.mapNotNull { item ->
                Rect().takeIf { item.view.getGlobalVisibleRect(it) }?.apply { offset(-root[0], -root[1]) }
            }
            // The panel's measured height is taken as at least 100dp when weighing positions.
            val panelHeight = instructions.measuredHeight.coerceAtLeast(dp(activity, 100))
            // Three candidate tops: 8dp from the top, vertically centred, and 8dp above the
            // bottom, each kept at zero or more.
            val candidates = intArrayOf(
                dp(activity, 8),
                ((spotlight.height - panelHeight) / 2).coerceAtLeast(0),
                (spotlight.height - panelHeight - dp(activity, 8)).coerceAtLeast(0),
            )
            val params = instructions.layoutParams as FrameLayout.LayoutParams
            // Picks the top with the least total overlapped area in square pixels, e.g. 200×100 =
            // 20000 at the top versus 0 in the middle picks the middle; ties keep the earlier
            // candidate.
            params.topMargin = candidates.minBy { top ->
                val panel = Rect(0, top, spotlight.width, top + panelHeight)
                targetBounds.sumOf { bounds ->
                    val intersection = Rect(bounds)
                    // Areas are summed as Long so large overlaps cannot overflow Int.
                    if (intersection.intersect(panel)) intersection.width().toLong() * intersection.height() else 0L
                }
            }
            instructions.layoutParams = params
            // The panel was added before the marks, so bringing it to the front makes it draw
            // above them and take touches first.
            instructions.bringToFront()
        }
    }

    /**
     * Makes a right-to-left text view in the palette's text colour, with 3dp of extra line
     * spacing.
     */
    private fun text(activity: AppCompatActivity, value: String, sizeSp: Float = 16f) = TextView(activity).apply {
        text = value
        textSize = sizeSp
        setTextColor(palette(activity).second)
        textDirection = View.TEXT_DIRECTION_RTL
        gravity = Gravity.START
        setLineSpacing(dp(activity, 3).toFloat(), 1f)
    }

    /**
     * A vertical, right-to-left container with 16dp padding, used for dialog bodies, lists and
     * step cards.
     */
    private fun column(activity: AppCompatActivity) = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        layoutDirection = View.LAYOUT_DIRECTION_RTL
        setPadding(dp(activity, 16), dp(activity, 16), dp(activity, 16), dp(activity, 16))
    }

    /**
     * A button of at least 48dp height that runs action on click.
     */
    private fun button(activity: AppCompatActivity, label: String, action: () -> Unit) = MaterialButton(activity).apply {
        text = label
        isAllCaps = false
        minHeight = dp(activity, 48)
        setOnClickListener { action() }
    }

    /**
     * Returns null when the name is not an id in the app package (getIdentifier gives 0) or no
     * such view is in the activity's layout.
     */
    private fun find(activity: AppCompatActivity, name: String): View? {
        val id = activity.resources.getIdentifier(name, "id", activity.resources.getResourcePackageName(R.id.guideMenu))
        return if (id == 0) null else activity.findViewById(id)
    }

    /**
     * first is the background colour and second the text colour, chosen by the night-mode bit of
     * the current configuration.
     */
    internal fun palette(activity: AppCompatActivity): Pair<Int, Int> {
        val dark = (activity.resources.configuration.uiMode and
            Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
        return if (dark) Color.rgb(27, 31, 42) to Color.rgb(245, 239, 222)
        else Color.rgb(255, 251, 242) to Color.rgb(39, 35, 47)
    }

    /**
     * Converts dp to pixels and truncates, e.g. 16dp at density 2.75 gives 44.0, so 44px.
     */
    internal fun dp(activity: AppCompatActivity, value: Int): Int =
        (value * activity.resources.displayMetrics.density).toInt()

    /** Dims the screen and outlines a highlighted hole around the current target. */
    private class Spotlight(activity: AppCompatActivity) : FrameLayout(activity) {
        // The highlighted rectangle in this view's own coordinates; null shades the whole view.
        var hole: RectF? = null
        private val shade = Paint().apply { color = -1207959552 }
        private val line = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.rgb(219, 186, 109)
            style = Paint.Style.STROKE
            strokeWidth = GuideUi.dp(activity, 2).toFloat()
        }
        init {
            // FrameLayout skips onDraw by default, so drawing must be switched on for the shade to
            // appear.
            setWillNotDraw(false)
            // Clickable, so touches on the shaded area are consumed by the overlay instead of
            // passing through it.
            isClickable = true
            layoutDirection = View.LAYOUT_DIRECTION_RTL
        }

        override fun onDraw(canvas: Canvas) {
            super.onDraw(canvas)
            // With even-odd filling, the rounded rectangle added inside the full rectangle is left
            // unpainted, so the target shows through the shade.
            val path = Path().apply {
                fillType = Path.FillType.EVEN_ODD
                addRect(0f, 0f, width.toFloat(), height.toFloat(), Path.Direction.CW)
            }
            val selected = hole
            if (selected != null) path.addRoundRect(selected, 12f, 12f, Path.Direction.CW)
            canvas.drawPath(path, shade)
            // The outline is drawn only when a hole is set, over the same rounded rectangle.
            if (selected != null) canvas.drawRoundRect(selected, 12f, 12f, line)
        }
    }
}
