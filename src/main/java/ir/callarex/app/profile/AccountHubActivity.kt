/*
 * Shows one account section per launch inside a single scrolling activity, with the section chosen
 * by an intent extra. Partner sections are forwarded to the commerce hub, and the about and rules
 * pages are built from fixed text. Every other section is fetched from the account hub endpoint
 * and drawn as cards. Loading reads the phone and session token from the user_session preferences,
 * runs the HTTP call on the IO dispatcher, writes the summary figures back into those preferences
 * and then branches on the section to build views. Mission, challenge and reward buttons post an
 * action to a second endpoint. On success the result is shown, the column is cleared and the whole
 * section reloads.
 */
package ir.callarex.app.profile

import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.Window
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.lifecycleScope
import ir.callarex.app.AppAppearance
import ir.callarex.app.R
import ir.callarex.app.auth.LoginActivity
import ir.callarex.app.catalogs.payment.WalletTopUpActivity
import ir.callarex.app.commerce.CommerceHubActivity
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.text.NumberFormat
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * The activity keeps no data model between passes. Each render reads straight from the JSON it is
 * given and appends views to content in call order, so the order of helper calls inside a branch
 * is the on-screen order from top to bottom.
 */
class AccountHubActivity : AppCompatActivity() {
    companion object {
        /**
         * This is the intent extra key that callers use to pass one of the section values below.
         * The section property reads it once, and a missing extra becomes an empty string. An
         * empty string matches no branch, so it gets the generic title and, after a successful
         * fetch, the default branch of render.
         */
        const val EXTRA_SECTION =
            "section"

        // کاربر
        const val SECTION_PURCHASES =
            "purchases"

        const val SECTION_WALLET =
            "wallet"

        // باشگاه
        const val SECTION_CLUB =
            "club"

        const val SECTION_RANK =
            "rank"

        const val SECTION_MISSIONS =
            "missions"

        const val SECTION_CHALLENGES =
            "challenges"

        const val SECTION_STREAK =
            "streak"

        const val SECTION_BADGES =
            "badges"

        const val SECTION_REWARDS =
            "rewards"

        // شریک
        const val SECTION_PARTNER_OVERVIEW =
            "overview"

        /**
         * The partner values are also written out as literal strings in the redirect check in
         * onCreate. Renaming one of these constants without updating that set would stop that
         * section from being forwarded to the commerce hub.
         */
        const val SECTION_WORKS =
            "works"

        const val SECTION_SALES =
            "sales"

        const val SECTION_REVENUE =
            "revenue"

        const val SECTION_SETTLEMENTS =
            "settlements"

        /**
         * Finance appears both in the partner redirect set and in the admin group of render.
         * onCreate forwards it to the commerce hub as the overview section before any fetch
         * starts.
         */
        const val SECTION_FINANCE =
            "finance"

        // مدیریت
        const val SECTION_USERS =
            "users"

        /**
         * The admin sections share a single render branch, which is gated by the admin_allowed
         * flag in the fetched data.
         */
        const val SECTION_CONTENT =
            "content"

        const val SECTION_ACCESS =
            "access"

        const val SECTION_AUDIT =
            "audit"

        const val SECTION_EXPORTS =
            "exports"

        // تنظیمات و مستندات
        const val SECTION_ABOUT =
            "about"

        /**
         * About and rules are drawn from fixed text in onCreate. They never reach the network and
         * do not need a signed-in phone.
         */
        const val SECTION_RULES =
            "rules"
    }

    /**
     * The value is lazy so the intent is read only when first used, which is during onCreate,
     * after the activity has its launching intent.
     */
    private val section by lazy {
        intent.getStringExtra(
            EXTRA_SECTION
        ).orEmpty()
    }

    /**
     * This one formatter is used for every count and amount on the page. It applies the grouping
     * rules of the fa-IR locale, so a value such as 1250000 is shown with group separators rather
     * than as a bare run of digits.
     */
    private val nf =
        NumberFormat
            .getNumberInstance(
                Locale("fa", "IR")
            )

    /**
     * This is the vertical column inside the scroll view that every render helper appends to. It
     * is assigned only in buildPage, so calling any helper before setContentView(buildPage())
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var content:
        LinearLayout

    /**
     * A thin indeterminate bar under the header. It is made visible while a section fetch or an
     * action post is running.
     */
    private lateinit var progress:
        ProgressBar

    private var actionRunning = false

    override fun onCreate(
        savedInstanceState: Bundle?
    ) {
        // The theme is set before super.onCreate so the window and every view inflated afterwards
        // pick it up.
        setTheme(
            R.style.
                AppTheme_NoActionBar
        )
        super.onCreate(
            savedInstanceState
        )
        // بخش‌های شریک در هاب تجارت نمایش داده می‌شوند
        if (section in setOf("overview", "works", "sales", "revenue", "settlements", "finance")) {
            // Partner sections go to the commerce hub with mode partner. Finance is sent as
            // overview, and every other partner value is passed on unchanged: works stays works.
            startActivity(Intent(this, CommerceHubActivity::class.java).putExtra("mode", "partner").putExtra("section", if (section == "finance") "overview" else section))
            // Finishing and returning here, before any window setup or layout, means this activity
            // never shows a page for partner sections.
            finish(); return
        }
        // Window features must be requested before setContentView. Requesting them after content
        // is set throws, so this call cannot move below the setContentView call.
        requestWindowFeature(
            Window.FEATURE_NO_TITLE
        )

        // Edge-to-edge drawing lets the page extend behind the transparent status bar. The insets
        // listener in buildPage pushes the header down to compensate.
        WindowCompat.setDecorFitsSystemWindows(
            window,
            false
        )

        window.statusBarColor =
            Color.TRANSPARENT

        // buildPage assigns content and progress. Every later step in this method depends on both
        // being set.
        setContentView(
            buildPage()
        )

        // About and rules return before loadData, so they need no session and make no request.
        if (section == SECTION_ABOUT) {
            renderAbout()
            return
        }

        if (section == SECTION_RULES) {
            renderRules()
            return
        }

        // Every remaining section, including unknown ones, goes through the network fetch.
        loadData()
    }

    /**
     * Builds a vertical page with three parts: a header row, a 4dp progress strip and a scroll
     * view. The scroll view is weighted to take all the height left over. As side effects it
     * assigns the content and progress fields.
     */
    private fun buildPage():
        View {
        val page =
            LinearLayout(this)

        page.orientation =
            LinearLayout.VERTICAL

        page.setBackgroundColor(
            AppAppearance.surface(this)
        )

        val header =
            LinearLayout(this)

        header.orientation =
            LinearLayout.HORIZONTAL

        header.gravity =
            Gravity.CENTER_VERTICAL

        // This padding only holds until the first insets dispatch. The listener below then
        // replaces it with a version that adds the status bar height on top.
        header.setPadding(
            dp(12),
            dp(8),
            dp(12),
            dp(8)
        )

        header.setBackgroundColor(
            AppAppearance.surface(this)
        )

        val back =
            TextView(this)

        // The back control is a single arrow glyph. Tapping it only finishes the activity and
        // returns no result.
        back.text =
            "→"

        back.textSize =
            28f

        back.gravity =
            Gravity.CENTER

        // AppAppearance.foreground is passed a fallback colour. It is called here and in the other
        // text helpers so text follows the app's appearance.
        back.setTextColor(
            AppAppearance.foreground(this, Color.rgb(36, 27, 49))
        )
        back.setOnClickListener {
            finish()
        }
        header.addView(
            back,
            LinearLayout.LayoutParams(
                dp(48),
                dp(48)
            )
        )

        val title =
            TextView(this)

        // titleFor maps the section to its heading. Values not in its table, including an empty
        // section, get the generic account title.
        title.text =
            titleFor(section)

        title.textSize =
            19f

        title.setTypeface(
            title.typeface,
            Typeface.BOLD
        )

        title.setTextColor(
            AppAppearance.foreground(this, Color.rgb(36, 27, 49))
        )

        // Right gravity aligns the Persian heading to the right edge. With zero width and weight
        // 1, the title takes all the row width not used by the 48dp back button.
        title.gravity =
            Gravity.RIGHT or
                Gravity.CENTER_VERTICAL

        header.addView(
            title,
            LinearLayout.LayoutParams(
                0,
                dp(56),
                1f
            )
        )

        // The listener recomputes the top padding on every insets dispatch as the status bar top
        // plus dp(8). For example, a 72px inset at density 3 gives 72 + 24 = 96px. The insets are
        // returned unconsumed, so other views still receive them.
        ViewCompat
            .setOnApplyWindowInsetsListener(
                header
            ) {
                view,
                insets
                ->

                val top =
                    insets
                        .getInsets(
                            WindowInsetsCompat
                                .Type
                                .statusBars()
                        )
                        .top

                view.setPadding(
                    dp(12),
                    top + dp(8),
                    dp(12),
                    dp(8)
                )

                insets
            }

        // The layout values -1 and -2 are MATCH_PARENT and WRAP_CONTENT. The same pair is used
        // throughout this class.
        page.addView(
            header,
            LinearLayout.LayoutParams(
                -1,
                -2
            )
        )

        // The bar starts hidden. loadData and performAction show it, and they hide it again when
        // their work ends.
        progress =
            ProgressBar(
                this
            ).apply {
                isIndeterminate =
                    true

                visibility =
                    View.GONE
            }

        page.addView(
            progress,
            LinearLayout.LayoutParams(
                -1,
                dp(4)
            )
        )

        // The bottom padding is larger than the top padding, which leaves space after the last
        // card inside the scroll view.
        content =
            LinearLayout(
                this
            ).apply {
                orientation =
                    LinearLayout.VERTICAL

                setPadding(
                    dp(16),
                    dp(14),
                    dp(16),
                    dp(32)
                )
            }

        // A height of 0 with weight 1 makes the scroll view fill exactly what the header and
        // progress strip leave over. Long sections then scroll instead of pushing the page taller.
        page.addView(
            ScrollView(
                this
            ).apply {
                addView(
                    content
                )
            },
            LinearLayout
                .LayoutParams(
                    -1,
                    0,
                    1f
                )
        )

        return page
    }

    /**
     * Fetches and renders the current section. If the phone is missing, it shows a sign-in prompt
     * with a login button and makes no request. The token falls back to an empty string and is
     * sent as is. This method never clears content itself, so the retry button and performAction
     * remove the old views before calling it again.
     */
    private fun loadData() {
        val prefs =
            getSharedPreferences(
                "user_session",
                MODE_PRIVATE
            )

        val phone =
            prefs.getString(
                "phone",
                null
            )

        val token =
            prefs.getString(
                "session_token",
                null
            ).orEmpty()

        // A null phone and a blank phone are treated the same, as signed out.
        if (
            phone.isNullOrBlank()
        ) {
            emptyState(
                "برای مشاهده این بخش ابتدا وارد حساب کاربری شوید."
            )

            action(
                "ورود به حساب"
            ) {
                // This opens the login screen without finishing the hub, so the prompt stays
                // behind it.
                startActivity(
                    Intent(
                        this,
                        LoginActivity::class.java
                    )
                )
            }

            return
        }

        progress.visibility =
            View.VISIBLE

        // The coroutine is launched in lifecycleScope, so it is cancelled when the activity is
        // destroyed.
        lifecycleScope.launch {
            try {
                val response =
                    withContext(
                        Dispatchers.IO
                    ) {
                        // getOrThrow turns a failed Result back into an exception. Network, HTTP,
                        // JSON and server-side failures therefore all land in the same catch block
                        // below.
                        fetchAccountHub(
                            phone,
                            token
                        ).getOrThrow()
                    }

                // The activity may have closed while the request was in flight. In that case all
                // view and preference work is skipped.
                if (isFinishing || isDestroyed) return@launch
                // The summary is cached before rendering. If render throws afterwards, the cached
                // figures are still written, and the catch block shows the error page.
                cacheSummary(
                    response
                )
                // A missing data object becomes an empty JSONObject. Every branch then reads its
                // defaults: zeros, fallback texts or its empty-state message.
                render(
                    response
                        .optJSONObject(
                            "data"
                        )
                        ?: JSONObject()
                )
            } catch (
                error:
                    CancellationException
            ) {
                // Cancellation is rethrown so that leaving the screen is not logged and shown as a
                // load failure. Without this, the Exception catch below would swallow it.
                throw error
            } catch (
                error: Exception
            ) {
                Log.e(
                    "AccountHub",
                    "Could not load or render section $section",
                    error
                )

                if (isFinishing || isDestroyed) return@launch

                // render may have appended some cards before it threw, so they are removed before
                // the error message is drawn.
                content.removeAllViews()

                emptyState(
                    "دریافت یا نمایش اطلاعات حساب ناموفق بود؛ دوباره تلاش کنید."
                )

                action(
                    "تلاش دوباره"
                ) {
                    // The error text and the retry button both live in content. They must be
                    // cleared here because loadData only appends.
                    content.removeAllViews()

                    loadData()
                }

            } finally {
                // The finally block runs after success, failure and cancellation. The isDestroyed
                // guard keeps it from touching a bar whose activity has been torn down.
                if (
                    !isDestroyed
                ) {
                    progress
                        .visibility =
                        View.GONE
                }

            }

        }

    }

    /**
     * Runs on the IO dispatcher. It sends a GET whose query carries the device id, phone, token
     * and section, each URL-encoded as UTF-8; for example, a leading plus in a phone number
     * becomes %2B. runCatching wraps every exception, including the ones thrown deliberately
     * below, into a failed Result.
     */
    internal fun fetchAccountHub(
        phone: String,
        token: String
    ):
        Result<
            JSONObject
            > = runCatching {
        val query =
            "device_id=" +
                URLEncoder.encode(
                    DeviceUtils
                        .deviceId(this),
                    "UTF-8"
                ) +
                "&phone=" +
                URLEncoder.encode(
                    phone,
                    "UTF-8"
                ) +
                "&session_token=" +
                URLEncoder.encode(
                    token,
                    "UTF-8"
                ) +
                "&section=" +
                URLEncoder.encode(
                    section,
                    "UTF-8"
                )

        val connection =
            URL(
                "https://library.example/api/account_hub.php?" +
                    query
            )
                .openConnection() as
                    HttpURLConnection

        // Both timeouts are in milliseconds: 12 seconds to connect and 20 seconds to read.
        connection.connectTimeout =
            12000

        connection.readTimeout =
            20000

        connection.requestMethod =
            "GET"

        connection.setRequestProperty(
            "Accept",
            "application/json"
        )

        try {
            // Reading responseCode is what sends the request and waits for the status line.
            val code =
                connection
                    .responseCode

            // For a non-2xx status the error stream is read instead, so a server error body that
            // carries a message is still parsed. A null stream reaches the empty-response
            // exception below.
            val stream =
                if (
                    code in 200..299
                ) {
                    connection
                        .inputStream
                } else {
                    connection
                        .errorStream
                }

            val text =
                stream
                    ?.bufferedReader(
                        Charsets.UTF_8
                    )
                    ?.use {
                        it.readText()
                    }
                    ?: throw
                        IllegalStateException(
                            "پاسخ سرور خالی است"
                        )

            // The JSONObject constructor throws JSONException on a body that is not JSON, and
            // runCatching turns that into a failure.
            val json =
                JSONObject(
                    text
                )

            // A missing success field reads as false and is treated as a failure. The server
            // message is used as the error text, or a fixed fallback if there is none.
            if (
                !json
                    .optBoolean(
                        "success"
                    )
            ) {
                throw IllegalStateException(
                    json.optString(
                        "message",
                        "خطای سرور"
                    )
                )
            }

            json
        } finally {
            // The finally block means the connection is released on every path, including each
            // exception thrown above.
            connection
                .disconnect()
        }
    }

    /**
     * Copies the summary figures of a fetch into the user_session preferences, so they stay stored
     * after this screen closes. If there is no summary object, nothing is written and the earlier
     * values stay. Missing individual fields are written as 0, except that next XP defaults to 100
     * and the rank title to a fixed default. apply() commits the edit asynchronously.
     */
    private fun cacheSummary(
        response:
        JSONObject
    ) {
        val s =
            response
                .optJSONObject(
                    "summary"
                )
                ?: return

        getSharedPreferences(
            "user_session",
            MODE_PRIVATE
        ).edit()
            .putLong(
                "wallet_balance_toman",
                s.optLong(
                    "wallet_balance_toman"
                )
            )
            .putLong(
                "club_points",
                s.optLong(
                    "club_points"
                )
            )
            .putInt(
                "wizard_xp",
                s.optInt(
                    "wizard_xp"
                )
            )
            .putInt(
                "wizard_next_xp",
                s.optInt(
                    "wizard_next_xp",
                    100
                )
            )
            .putString(
                "wizard_rank_title",
                s.optString(
                    "wizard_rank_title",
                    "رهگذر کتابخانه نمونه"
                )
            )
            .putInt(
                "purchases_count",
                s.optInt(
                    "purchases_count"
                )
            )
            .putInt(
                "reading_streak_days",
                s.optInt(
                    "reading_streak_days"
                )
            )
            .apply()
    }

    /**
     * Branches on section and appends that section's views in order, then returns. It expects
     * content to be empty on entry, which holds on first load and after every clear. A section
     * with no branch gets a single unavailable notice.
     */
    private fun render(
        data: JSONObject
    ) {
        when (section) {
            SECTION_PURCHASES -> {
                // The purchases page puts two buttons above the list. They open the commerce hub
                // in orders mode and in gifts mode.
                action("سفارش‌های چاپی و تأیید دریافت") { startActivity(Intent(this, CommerceHubActivity::class.java).putExtra("mode", "orders")) }
                action("هدیه‌های ارسال‌شده") { startActivity(Intent(this, CommerceHubActivity::class.java).putExtra("mode", "gifts")) }
                list(
                data.optJSONArray(
                    "purchases"
                ),
                "هنوز خریدی ثبت نشده است"
            ) {
                // Each purchase becomes a card whose title is the book title and whose subtitle is
                // the purchase time. Each field has a fallback when it is missing.
                it.optString(
                    "title",
                    "کتاب"
                ) to
                    "خرید: " +
                        it.optString(
                            "purchased_at",
                            "—"
                        )
            }

                return
            }

            SECTION_WALLET -> {
                // A missing balance reads as 0. The formatted number is followed by the toman
                // unit.
                heroStat(
                "موجودی کیف پول",
                nf.format(
                    data.optLong(
                        "balance_toman"
                    )
                ) +
                    " تومان",
                "گردش‌های مالی و شارژ حساب"
            )

                action(
                "شارژ کیف پول"
            ) {
                startActivity(
                    Intent(
                        this,
                        WalletTopUpActivity::class.java
                    )
                )
            }

                list(
                data.optJSONArray(
                    "wallet_entries"
                ),
                "گردش مالی ثبت نشده است"
            ) {
                // Wallet entries show the amount through signed, so credits get a leading plus and
                // debits keep their minus sign, followed by the creation time.
                it.optString(
                    "description",
                    "گردش کیف پول"
                ) to
                    signed(
                        it.optLong(
                            "amount_toman"
                        )
                    ) + " تومان • " +
                        it.optString(
                            "created_at",
                            ""
                        )
            }

                return
            }

            SECTION_CLUB -> {
                // Club points are shown on their own here. The subtitle sets them apart from XP,
                // which the rank section shows instead.
                heroStat(
                "امتیاز قابل مصرف",
                nf.format(
                    data.optLong(
                        "club_points"
                    )
                ),
                "امتیاز با XP متفاوت و قابل خرج‌کردن است"
            )

                list(
                data.optJSONArray(
                    "point_entries"
                ),
                "هنوز امتیازی ثبت نشده است"
            ) {
                it.optString(
                    "reason",
                    "امتیاز باشگاه"
                ) to
                    signed(
                        it.optLong(
                            "points"
                        )
                    ) + " امتیاز • " +
                        it.optString(
                            "created_at",
                            ""
                        )
            }

                return
            }

            SECTION_RANK -> {
                // The rank title and level both fall back to defaults; a missing level is shown as
                // level 1.
                val title =
                data.optString(
                "wizard_rank_title",
                "رهگذر کتابخانه نمونه"
            )

                val level =
                "سطح " +
                    nf.format(
                        data.optInt(
                            "level",
                            1
                        )
                    )

                heroStat(
                title,
                level,
                data.optString(
                    "wizard_rank_description",
                    "با مطالعه و مأموریت‌ها تجربه کسب کنید."
                )
            )

                // Progress toward the next rank compares xp with next_rank_xp, which defaults to
                // 100. progressCard clamps the bar but prints both raw numbers in its label.
                progressCard(
                "پیشرفت تا رتبه بعد",
                data.optInt(
                    "xp"
                ),
                data.optInt(
                    "next_rank_xp",
                    100
                )
            )

                list(
                data.optJSONArray(
                    "benefits"
                ),
                "برای این رتبه مزیتی تعریف نشده است"
            ) {
                it.optString(
                    "title"
                ) to
                    it.optString(
                        "description"
                    )
            }

                return
            }

            SECTION_MISSIONS -> {
                // Missions are drawn as action cards rather than plain list rows, so each one can
                // carry a claim button.
                val rows =
                data.optJSONArray(
                    "missions"
                )

                if (
                    rows == null ||
                    rows.length() == 0
                ) {
                    emptyState(
                        "در حال حاضر مأموریت فعالی وجود ندارد"
                    )
                } else {
                    for (
                        i in
                        0 until
                        rows.length()
                    ) {
                        // Entries that are not JSON objects are skipped, so a malformed element
                        // never stops the loop.
                        val item =
                            rows.optJSONObject(
                                i
                            )
                                ?: continue

                        val progress =
                            item.optInt(
                                "progress"
                            )

                        // The target is forced to at least 1. A missing or zero target therefore
                        // cannot make a mission with zero progress count as complete: 0 against 1
                        // is still short.
                        val target =
                            item.optInt(
                                "target",
                                1
                            )
                                .coerceAtLeast(
                                    1
                                )

                        val status =
                            item.optString(
                                "status",
                                "active"
                            )

                        val body =
                            item.optString(
                                "description"
                            ) +
                                "\nپیشرفت: " +
                                progress +
                                "/" +
                                target +
                                " • جایزه: " +
                                item.optInt(
                                    "reward_points"
                                ) +
                                " امتیاز + " +
                                item.optInt(
                                    "reward_xp"
                                ) +
                                " XP"

                        // There are three outcomes. A claimed status gives the already-claimed
                        // label. Progress 5 against target 5 gives the claim label. Progress 3
                        // against target 5 gives null, which means no button at all.
                        val buttonText =
                            if (
                                status ==
                                "claimed"
                            ) {
                                "دریافت‌شده"
                            } else if (
                                progress >=
                                target
                            ) {
                                "دریافت جایزه"
                            } else {
                                null
                            }

                        // The button is enabled only when it shows the claim label. An
                        // already-claimed mission shows a grey, inert button.
                        actionCard(
                            item.optString(
                                "title"
                            ),
                            body,
                            buttonText,
                            buttonText ==
                                "دریافت جایزه"
                        ) {
                            // A missing id reads as 0, and performAction ignores any id below 1.
                            performAction(
                                "claim_mission",
                                item.optInt(
                                    "id"
                                )
                            )
                        }
                    }
                }

                return
            }

            SECTION_CHALLENGES -> {
                val rows =
                data.optJSONArray(
                    "challenges"
                )

                if (
                    rows == null ||
                    rows.length() == 0
                ) {
                    emptyState(
                        "چالش فعالی وجود ندارد"
                    )
                } else {
                    for (
                        i in
                        0 until
                        rows.length()
                    ) {
                        val item =
                            rows.optJSONObject(
                                i
                            )
                                ?: continue

                        // Despite its name, this holds the full status string: not_joined, joined,
                        // completed, claimed or any other value the server sends.
                        val joined =
                            item.optString(
                                "status",
                                "not_joined"
                            )

                        val progress =
                            item.optInt(
                                "progress"
                            )

                        val target =
                            item.optInt(
                                "target",
                                1
                            )
                                .coerceAtLeast(
                                    1
                                )

                        // The order of the cases matters. Claimed wins first, then the claim label
                        // once the target is reached by a participant, then leave for joined or
                        // completed, and join otherwise. For example, not_joined at 5/5 gives
                        // join, completed at 5/5 gives claim, and joined at 2/5 gives leave.
                        val action =
                            when {
                                joined ==
                                    "claimed" ->
                                    "دریافت‌شده"

                                progress >=
                                    target &&
                                    joined !=
                                    "not_joined" ->
                                    "دریافت جایزه"

                                joined ==
                                    "joined" ||
                                    joined ==
                                    "completed" ->
                                    "انصراف از چالش"

                                else ->
                                    "شرکت در چالش"
                            }

                        // Every challenge card has a button. It is enabled for every status except
                        // claimed.
                        actionCard(
                            item.optString(
                                "title"
                            ),
                            item.optString(
                                "description"
                            ) +
                                "\nپیشرفت: " +
                                progress +
                                "/" +
                                target +
                                " • " +
                                item.optInt(
                                    "participants"
                                ) +
                                " شرکت‌کننده • تا " +
                                item.optString(
                                    "ends_at",
                                    "—"
                                ),
                            action,
                            joined !=
                                "claimed"
                        ) {
                            // The button label is mapped back to the action name, so these labels
                            // must stay identical to the ones chosen in the when above. Any label
                            // not matched here posts join_challenge.
                            performAction(
                                when {
                                    action ==
                                        "دریافت جایزه" ->
                                        "claim_challenge"

                                    action ==
                                        "انصراف از چالش" ->
                                        "leave_challenge"

                                    else ->
                                        "join_challenge"
                                },
                                item.optInt(
                                    "id"
                                )
                            )
                        }
                    }
                }

                return
            }

            SECTION_STREAK -> {
                // The hero card shows the current streak as its value and the best streak in its
                // subtitle. Both are counted in days.
                heroStat(
                "زنجیره فعلی",
                nf.format(
                    data.optInt(
                        "current_days"
                    )
                ) +
                    " روز",
                "بهترین رکورد: " +
                    nf.format(
                        data.optInt(
                            "best_days"
                        )
                    ) +
                    " روز"
            )

                // The next milestone defaults to 7 days when the server omits it.
                progressCard(
                "هدف بعدی",
                data.optInt(
                    "current_days"
                ),
                data.optInt(
                    "next_milestone",
                    7
                )
            )

                message(
                "روز مطالعه زمانی ثبت می‌شود که مجموع مطالعه معتبر روزانه به حد تعیین‌شده برسد. محافظ زنجیره فقط طبق قوانین پنل مصرف می‌شود."
            )

                return
            }

            SECTION_BADGES -> {
                // The badge state follows a fixed precedence: unlocked, then hidden, then a
                // progress fraction. A badge that is both unlocked and hidden shows as unlocked.
                // The fraction is built with toString rather than nf, so 2 of 10 prints as plain
                // 2/10 digits.
                list(
                data.optJSONArray(
                    "badges"
                ),
                "هنوز نشانی دریافت نکرده‌اید"
            ) { item ->
                val state =
                    if (
                        item.optBoolean(
                            "unlocked"
                        )
                    ) {
                        "آزادشده"
                    } else if (
                        item.optBoolean(
                            "hidden"
                        )
                    ) {
                        "نشان مخفی"
                    } else {
                        item.optInt(
                            "progress"
                        )
                            .toString() +
                            "/" +
                            item.optInt(
                                "target"
                            )
                    }

                item.optString(
                    "title",
                    "نشان"
                ) to
                    item.optString(
                        "description"
                    ) +
                        " • " +
                        state
            }

                return
            }

            SECTION_REWARDS -> {
                // Rewards need a loop of action cards and a second, history list, so they are
                // drawn in their own method.
                renderRewards(
                data
            )

                return
            }

            SECTION_WORKS -> {
                // Each work is listed with its title and its status. Both fall back to
                // placeholders when missing.
                list(
                data.optJSONArray(
                    "works"
                ),
                "اثری برای این حساب ثبت نشده است"
            ) {
                it.optString(
                    "title",
                    "اثر"
                ) to
                    "وضعیت: " +
                        it.optString(
                            "status",
                            "—"
                        )
            }

                return
            }

            SECTION_SALES -> {
                // The hero card shows gross revenue as its value and the number of sales in its
                // subtitle. Both are formatted by nf.
                heroStat(
                "فروش ناخالص",
                nf.format(
                    data.optLong(
                        "gross_revenue_toman"
                    )
                ) +
                    " تومان",
                nf.format(
                    data.optLong(
                        "sale_count"
                    )
                ) +
                    " فروش"
            )

                list(
                data.optJSONArray(
                    "sales"
                ),
                "فروشی ثبت نشده است"
            ) {
                it.optString(
                    "title",
                    "فروش"
                ) to
                    nf.format(
                        it.optLong(
                            "amount_toman"
                        )
                    ) +
                        " تومان • " +
                        it.optString(
                            "created_at",
                            ""
                        )
            }

                return
            }

            SECTION_REVENUE -> {
                // Revenue draws only a hero card, with the payable share and the amount already
                // settled. It has no list.
                heroStat(
                "سهم قابل پرداخت",
                nf.format(
                    data.optLong(
                        "payable_toman"
                    )
                ) +
                    " تومان",
                "تسویه‌شده: " +
                    nf.format(
                        data.optLong(
                            "paid_toman"
                        )
                    ) +
                    " تومان"
            )

                return
            }

            SECTION_SETTLEMENTS -> {
                // Each settlement is titled by its period start and end. The subtitle shows the
                // payable amount and a status, using the localized status_fa and falling back to
                // the raw status.
                list(
                data.optJSONArray(
                    "settlements"
                ),
                "درخواست تسویه‌ای ثبت نشده است"
            ) {
                "تسویه " +
                    it.optString(
                        "period_start"
                    ) +
                    " تا " +
                    it.optString(
                        "period_end"
                    ) to
                    nf.format(
                        it.optLong(
                            "payable_amount_toman"
                        )
                    ) +
                        " تومان • " +
                        it.optString(
                            "status_fa",
                            it.optString(
                                "status"
                            )
                        )
            }

                return
            }

            SECTION_USERS,
            SECTION_CONTENT,
            SECTION_ACCESS,
            SECTION_AUDIT,
            SECTION_EXPORTS,
            SECTION_FINANCE -> {
                // A missing admin_allowed flag reads as false and shows the restriction notice.
                // The flag controls only what this page shows.
                if (
                    !data.optBoolean(
                        "admin_allowed"
                    )
                ) {
                    emptyState(
                        "این بخش فقط برای حساب‌های مدیریتی مجاز است."
                    )

                    return
                }

                // The server's summary text is shown if present. Otherwise a fixed note about the
                // management panel is shown.
                message(
                    data.optString(
                        "summary",
                        "مدیریت کامل این بخش در پنل امن کتابخانه نمونه انجام می‌شود."
                    )
                )

                action(
                    "ورود به پنل مدیریت"
                ) {
                    // The panel opens in an external browser through ACTION_VIEW, not inside this
                    // app.
                    startActivity(
                        Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse(
                                "https://library.example/api/admin/"
                            )
                        )
                    )
                }

                return
            }

            else -> {
                // This is reached only by sections with no branch above, such as an empty or
                // unknown extra.
                emptyState(
                    "اطلاعات این بخش در دسترس نیست."
                )
            }

        }

    }

    /**
     * Draws a points hero card, then one redeem card per reward, then the redemption history when
     * there is any. If the rewards array is missing or empty, an empty-state line takes the place
     * of the cards, and the history is still drawn.
     */
    private fun renderRewards(
        data: JSONObject
    ) {
        heroStat(
            "امتیاز قابل مصرف",
            nf.format(
                data.optLong(
                    "club_points"
                )
            ),
            "با امتیازها جایزه‌های واقعی دریافت کنید"
        )

        val rewards =
            data.optJSONArray(
                "rewards"
            )

        if (
            rewards == null ||
            rewards.length() == 0
        ) {
            emptyState(
                "جایزه فعالی در فروشگاه وجود ندارد"
            )
        } else {
            for (
                i in
                0 until
                rewards.length()
            ) {
                val item =
                    rewards.optJSONObject(
                        i
                    )
                        ?: continue

                // isNull is true both for a missing key and for an explicit JSON null, so either
                // case shows the unlimited label. A stock of 0 shows the formatted 0.
                val stock =
                    if (
                        item.isNull(
                            "stock"
                        )
                    ) {
                        "نامحدود"
                    } else {
                        nf.format(
                            item.optInt(
                                "stock"
                            )
                        )
                    }

                val body =
                    item.optString(
                        "description"
                    ) +
                        "\nهزینه: " +
                        nf.format(
                            item.optInt(
                                "points_cost"
                            )
                        ) +
                        " امتیاز • موجودی: " +
                        stock

                // Every reward gets an enabled redeem button, whatever its stock or cost. Whether
                // the redemption succeeds is known only from the action response.
                actionCard(
                    item.optString(
                        "title"
                    ),
                    body,
                    "دریافت جایزه",
                    true
                ) {
                    performAction(
                        "redeem_reward",
                        item.optInt(
                            "id"
                        )
                    )
                }
            }
        }

        val redemptions =
            data.optJSONArray(
                "redemptions"
            )

        // The heading for past redemptions is added only when there is at least one entry.
        if (
            redemptions != null &&
            redemptions.length() > 0
        ) {
            message(
                "جوایز دریافت‌شده"
            )

            // The empty text passed here is never shown, because this call only runs for a
            // non-empty array.
            list(
                redemptions,
                ""
            ) {
                // The stored delivery JSON is reduced to one readable line. A blank payload gives
                // an empty string, and no extra line is appended.
                val delivery =
                    formatDeliveryPayload(
                        it.optString(
                            "delivery_payload_json"
                        )
                    )

                it.optString(
                    "title"
                ) to
                    buildString {
                        // Points spent are appended with toString, so they show as plain digits
                        // rather than through nf.
                        append(
                            it.optInt(
                                "points_spent"
                            ).toString()
                        )

                        append(
                            " امتیاز • " +
                                it.optString(
                                    "created_at"
                                )
                        )

                        if (
                            delivery.isNotBlank()
                        ) {
                            append(
                                "\n" +
                                    delivery
                            )
                        }

                    }

            }

        }

    }

    /**
     * Appends a card with a bold title, a subtitle and an optional full-width button. A disabled
     * button is drawn grey on pale grey, gets isEnabled false and never receives the click
     * handler, so onClick can only run for enabled cards.
     */
    private fun actionCard(
        title: String,
        subtitle: String,
        buttonText: String?,
        enabled: Boolean,
        onClick: () -> Unit
    ) {
        val card =
            LinearLayout(this)

        card.orientation =
            LinearLayout.VERTICAL

        card.setPadding(
            dp(15),
            dp(14),
            dp(15),
            dp(14)
        )

        card.setBackgroundColor(
            AppAppearance.surface(this)
        )

        card.addView(
            text(
                title,
                16f,
                AppAppearance.foreground(this, Color.rgb(36, 27, 49)),
                true
            )
        )

        card.addView(
            text(
                subtitle,
                13f,
                AppAppearance.foreground(this, Color.rgb(117, 108, 128)),
                false
            ).apply {
                setPadding(
                    0,
                    dp(6),
                    0,
                    0
                )
            }
        )

        // A null or blank label means the card is drawn without any button.
        if (
            !buttonText.isNullOrBlank()
        ) {
            card.addView(
                text(
                    buttonText,
                    14f,
                    if (enabled) Color.WHITE else Color.GRAY,
                    true
                ).apply {
                    gravity =
                        Gravity.CENTER

                    setPadding(
                        dp(12),
                        dp(10),
                        dp(12),
                        dp(10)
                    )

                    setBackgroundColor(
                        if (enabled)
                            Color.rgb(
                                45,
                                28,
                                73
                            )
                        else
                            Color.rgb(
                                230,
                                226,
                                235
                            )
                    )

                    isEnabled =
                        enabled

                    if (enabled) {
                        setOnClickListener {
                            onClick()
                        }
                    }

                },
                LinearLayout
                    .LayoutParams(
                        -1,
                        -2
                    ).apply {
                        topMargin =
                            dp(12)
                    }
            )
        }

        // All cards get the same 9dp gap below them, which keeps spacing even in the list.
        content.addView(
            card,
            margins(
                0,
                0,
                0,
                dp(9)
            )
        )
    }

    /**
     * Posts one mission, challenge or reward action, then refreshes the section. An id below 1,
     * which is what a missing id reads as, is ignored. A blank phone is also ignored silently. On
     * success it shows the result, clears content and runs loadData again. On failure it toasts
     * the exception message.
     */
    private fun performAction(
        actionName: String,
        id: Int
    ) {
        if (id < 1) return

        val prefs =
            getSharedPreferences(
                "user_session",
                MODE_PRIVATE
            )

        val phone =
            prefs.getString(
                "phone",
                null
            )
                .orEmpty()

        val token =
            prefs.getString(
                "session_token",
                null
            )
                .orEmpty()

        if (
            phone.isBlank()
        ) {
            return
        }

        if (actionRunning) return
        actionRunning = true

        progress.visibility =
            View.VISIBLE

        // There is no try block here because postAction returns a Result, so failures arrive as a
        // value instead of an exception.
        lifecycleScope.launch {
            val result =
                withContext(
                    Dispatchers.IO
                ) {
                    postAction(
                        phone,
                        token,
                        actionName,
                        id
                    )
                }

            // The bar is hidden before the outcome is checked, so both success and failure stop
            // it.
            progress.visibility =
                View.GONE
            actionRunning = false

            result.onSuccess {
                showActionResult(
                    actionName,
                    it
                )

                // The old section must be cleared before reloading, because loadData only appends
                // to content.
                content.removeAllViews()

                loadData()
            }

            result.onFailure {
                Toast.makeText(
                    this@AccountHubActivity,
                    it.message
                        ?: "عملیات ناموفق بود",
                    Toast.LENGTH_LONG
                ).show()
            }

        }

    }

    /**
     * Only a redemption can open the reward dialog. Every other action, and a redemption whose
     * delivery object is missing or empty, just toasts the server message or a default.
     */
    private fun showActionResult(
        actionName: String,
        response: JSONObject
    ) {
        val message =
            response.optString(
                "message",
                "انجام شد"
            )

        if (
            actionName !=
            "redeem_reward"
        ) {
            Toast.makeText(
                this,
                message,
                Toast.LENGTH_LONG
            ).show()

            return
        }

        val delivery =
            response
                .optJSONObject(
                    "delivery"
                )

        if (
            delivery == null ||
            delivery.length() == 0
        ) {
            Toast.makeText(
                this,
                message,
                Toast.LENGTH_LONG
            ).show()

            return
        }

        showRewardDelivery(
            message,
            delivery
        )

    }

    /**
     * Builds the reward dialog body in a fixed order of precedence: a coupon code, then an added
     * streak freeze, then a profile frame, then a generic delivered line. The percent and expiry
     * lines are added only inside the coupon case, and only when they are positive or non-blank.
     */
    private fun showRewardDelivery(
        message: String,
        delivery:
        JSONObject
    ) {
        val code =
            delivery.optString(
                "coupon_code"
            )

        val percent =
            delivery.optInt(
                "discount_percent"
            )

        val expires =
            delivery.optString(
                "expires_at"
            )

        val freeze =
            delivery.optInt(
                "freeze_added"
            )

        val frame =
            delivery.optString(
                "frame_key"
            )

        val body =
            buildString {
                append(
                    message
                )

                if (
                    code.isNotBlank()
                ) {
                    append(
                        "\n\nکد تخفیف: " +
                            code
                    )

                    if (
                        percent > 0
                    ) {
                        append(
                            "\nمیزان تخفیف: " +
                                percent +
                                "٪"
                        )

                    }

                    if (
                        expires
                            .isNotBlank()
                    ) {
                        append(
                            "\nاعتبار تا: " +
                                expires
                        )

                    }

                } else if (
                    freeze > 0
                ) {
                    append(
                        "\n\nیک محافظ زنجیره به حساب شما افزوده شد."
                    )

                } else if (
                    frame.isNotBlank()
                ) {
                    append(
                        "\n\nقاب پروفایل با شناسه " +
                            frame +
                            " آزاد شد."
                    )

                } else {
                    append(
                        "\n\nجایزه به حساب شما تحویل شد."
                    )

                }

            }

        // The positive button has a null listener, so it only dismisses the dialog.
        val dialog =
            AlertDialog.Builder(this)
                .setTitle(
                    "جایزه دریافت شد"
                )
                .setMessage(
                    body
                )
                .setPositiveButton(
                    "بستن",
                    null
                )

        // The copy button is added only when there is a coupon code. It puts the code on the
        // clipboard as a plain-text clip and confirms with a short toast.
        if (
            code.isNotBlank()
        ) {
            dialog
                .setNeutralButton(
                    "کپی کد"
                ) { _, _ ->
                    val clipboard =
                        getSystemService(
                            Context
                                .CLIPBOARD_SERVICE
                        ) as
                            ClipboardManager

                    clipboard
                        .setPrimaryClip(
                            ClipData
                                .newPlainText(
                                    "کد تخفیف کتابخانه نمونه",
                                    code
                                )
                        )

                    Toast
                        .makeText(
                            this,
                            "کد تخفیف کپی شد",
                            Toast
                                .LENGTH_SHORT
                        )
                        .show()

                }

        }

        dialog.show()

    }

    /**
     * Turns a stored delivery JSON string into one summary line, using the same precedence as the
     * dialog. For example, a payload whose only field is freeze_added 1 gives the streak freeze
     * line. A blank payload gives an empty string. A payload that fails to parse is returned
     * unchanged through getOrDefault.
     */
    private fun formatDeliveryPayload(
        payload: String
    ): String {
        if (
            payload
                .isBlank()
        ) {
            return ""
        }

        return runCatching {
            val json =
                JSONObject(
                    payload
                )

            val code =
                json.optString(
                    "coupon_code"
                )

            if (
                code.isNotBlank()
            ) {
                buildString {
                    // This reads coupon_code again. It returns the same value already held in
                    // code.
                    append(
                        "کد: " +
                            json.optString(
                                "coupon_code"
                            )
                    )

                    val percent =
                        json.optInt(
                            "discount_percent"
                        )

                    if (
                        percent > 0
                    ) {
                        append(
                            " • تخفیف " +
                                percent +
                                "٪"
                        )

                    }

                    val expires =
                        json.optString(
                            "expires_at"
                        )

                    if (
                        expires
                            .isNotBlank()
                    ) {
                        append(
                            " • اعتبار تا " +
                                expires
                        )

                    }

                }

            } else if (
                json.optInt(
                    "freeze_added"
                ) > 0
            ) {
                "محافظ زنجیره دریافت شد"

            } else if (
                json.optString(
                    "frame_key"
                ).isNotBlank()
            ) {
                "قاب پروفایل: " +
                    json.optString(
                        "frame_key"
                    )

            } else {
                "جایزه تحویل شده است"
            }

        }.getOrDefault(
            payload
        )

    }

    /**
     * Posts a JSON body naming the action and id. Redirect following is turned off, so a 3xx reply
     * is reported as its own error instead of being followed silently. Like the fetch, any
     * exception becomes a failed Result.
     */
    internal fun postAction(
        phone: String,
        token: String,
        action: String,
        id: Int
    ):
        Result<
            JSONObject
            > = runCatching {
        val connection =
            URL(
                "https://library.example/api/gamification_action.php"
            )
                .openConnection() as
                    HttpURLConnection

        connection.connectTimeout =
            12000

        connection.readTimeout =
            20000

        connection.requestMethod =
            "POST"

        connection.doOutput =
            true

        connection.instanceFollowRedirects =
            false

        connection.setRequestProperty(
            "Content-Type",
            "application/json; charset=utf-8"
        )

        connection.setRequestProperty(
            "Accept",
            "application/json"
        )

        // The idempotency key joins the action, the id and the current millisecond clock, for
        // example redeem_reward:12: followed by the clock value. Two taps in different
        // milliseconds therefore carry different keys.
        val payload =
            JSONObject()
                .put(
                    "phone",
                    phone
                )
                .put(
                    "session_token",
                    token
                )
                .put(
                    "device_id",
                    DeviceUtils
                        .deviceId(this)
                )
                .put(
                    "action",
                    action
                )
                .put(
                    "id",
                    id
                )
                .put(
                    "idempotency_key",
                    action +
                        ":" +
                        id +
                        ":" +
                        System
                            .currentTimeMillis()
                )

        // use closes the output stream after the write and flush. The request body must be
        // complete before responseCode is read below.
        try {
            connection.outputStream.use {
                it.write(
                    payload
                        .toString()
                        .toByteArray(
                            Charsets.UTF_8
                        )
                )

                it.flush()
            }

            val code =
                connection
                    .responseCode

            // As in the fetch, a non-2xx status reads the error stream. A null stream here becomes an
            // empty string instead of throwing, and the empty string then fails the JSON check below.
            val stream =
                if (
                    code in 200..299
                ) {
                    connection.inputStream
                } else {
                    connection.errorStream
                }

            val rawResponse =
                stream
                    ?.bufferedReader(
                        Charsets.UTF_8
                    )
                    ?.use { it.readText() }
                    .orEmpty()

            val contentType =
                connection
                    .contentType
                    .orEmpty()

            val location =
                connection
                    .getHeaderField(
                        "Location"
                    )
                    .orEmpty()

            // The debug log records the status, headers and up to the first 3000 characters of the
            // body.
            Log.d(
                "LIBRARY_ACCOUNT",
                "POST gamification_action action=$action id=$id http=$code contentType=$contentType location=$location body=${rawResponse.take(3000)}"
            )

            // Surrounding whitespace and a leading byte-order mark are removed first. Either would
            // make a valid JSON body fail the brace check below.
            val response =
                rawResponse.trim()
                    .removePrefix(
                        "\uFEFF"
                    )

            // The redirect check runs before the JSON check, so a 3xx with an HTML body is reported as
            // a redirect.
            if (code in 300..399) {
                throw IllegalStateException(
                    "آدرس عملیات به مسیر دیگری هدایت شد. کد HTTP: $code"
                )
            }

            // A body that does not start with a brace, such as an HTML error page, is reported with
            // its whitespace collapsed to single spaces and cut to its first 180 characters.
            if (!response.startsWith("{")) {
                throw IllegalStateException(
                    "سرور پاسخ JSON نداد. HTTP $code: " +
                        response
                            .replace(
                                Regex("""\s+"""),
                                " "
                            )
                            .take(180)
                )
            }

            val json =
                JSONObject(
                    response
                )

            // A false or missing success flag fails the action. A blank server message is replaced
            // with a fallback that includes the HTTP code.
            if (
                !json.optBoolean(
                    "success"
                )
            ) {
                throw IllegalStateException(
                    json.optString(
                        "message"
                    ).ifBlank {
                        "خطای سرور (HTTP $code)"
                    }
                )
            }

            json
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Draws five fixed policy cards followed by a button that opens the full rules in a browser.
     * No session or fetch is involved.
     */
    private fun renderRules() {
        card(
            "حساب و امنیت",
            "کاربر مسئول حفظ اطلاعات ورود و امنیت دستگاه‌های متصل به حساب است."
        )

        card(
            "خرید و دسترسی",
            "دسترسی به آثار دیجیتال مطابق مجوز خرید و شرایط ناشر ارائه می‌شود."
        )

        card(
            "حقوق مؤلف",
            "تکثیر، بازنشر یا حذف نشان‌های حفاظتی بدون مجوز ممنوع است."
        )

        card(
            "حریم خصوصی",
            "اطلاعات حساب فقط برای خدمات، امنیت، پرداخت و پشتیبانی استفاده می‌شود."
        )

        card(
            "همکاری و انتشار",
            "ارسال اثر به معنی پذیرش نهایی نیست و پس از بررسی تعیین تکلیف می‌شود."
        )

        action(
            "مشاهده نسخه آنلاین قوانین"
        ) {
            startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse(
                        "https://library.example/rules"
                    )
                )
            )
        }
    }

    /**
     * Draws a fixed hero card and a button that opens the website in a browser.
     */
    private fun renderAbout() {
        heroStat(
            "کتابخانه نمونه",
            "خانه ماجراجویی‌های مکتوب",
            "مطالعه، خرید و مدیریت آثار متنی، صوتی و مصور"
        )

        action(
            "وب‌سایت کتابخانه نمونه"
        ) {
            startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse(
                        "https://library.example"
                    )
                )
            )
        }
    }

    /**
     * Appends a dark banner with three lines of text: a small gold title, a large bold white value
     * and a light subtitle. It leaves a 14dp gap below. Its colours are fixed rather than taken
     * from AppAppearance.
     */
    private fun heroStat(
        title: String,
        value: String,
        subtitle: String
    ) {
        val box =
            LinearLayout(this)

        box.orientation =
            LinearLayout.VERTICAL

        box.setPadding(
            dp(18),
            dp(18),
            dp(18),
            dp(18)
        )

        box.setBackgroundColor(
            Color.rgb(
                37,
                26,
                63
            )
        )

        box.addView(
            text(
                title,
                14f,
                Color.rgb(
                    244,
                    212,
                    138
                ),
                false
            )
        )

        box.addView(
            text(
                value,
                25f,
                Color.WHITE,
                true
            ).apply {
                setPadding(
                    0,
                    dp(5),
                    0,
                    0
                )
            }
        )

        box.addView(
            text(
                subtitle,
                13f,
                Color.rgb(
                    218,
                    209,
                    230
                ),
                false
            ).apply {
                setPadding(
                    0,
                    dp(7),
                    0,
                    0
                )
            }
        )

        content.addView(
            box,
            margins(
                dp(0),
                dp(0),
                dp(0),
                dp(14)
            )
        )
    }

    /**
     * Appends a labelled horizontal bar. The label prints the raw value and max, while the bar
     * clamps them. For example, value 150 with max 100 shows 150 of 100 with a full bar. A max of
     * 0 gives a bar max of 1, and a negative value gives an empty bar.
     */
    private fun progressCard(
        label: String,
        value: Int,
        max: Int
    ) {
        val box =
            LinearLayout(this)

        box.orientation =
            LinearLayout.VERTICAL

        box.setPadding(
            dp(16),
            dp(14),
            dp(16),
            dp(14)
        )

        box.setBackgroundColor(
            AppAppearance.surface(this)
        )

        box.addView(
            text(
                label +
                    " • " +
                    nf.format(
                        value
                    ) +
                    " از " +
                    nf.format(
                        max
                    ),
                15f,
                AppAppearance.foreground(this, Color.rgb(36, 27, 49)),
                true
            )
        )

        // The horizontal style attribute is passed explicitly because a plain ProgressBar draws a
        // spinner.
        val bar =
            ProgressBar(
                this,
                null,
                android.R.attr
                    .progressBarStyleHorizontal
            )

        bar.max =
            max.coerceAtLeast(
                1
            )

        bar.progress =
            value.coerceIn(
                0,
                bar.max
            )

        box.addView(
            bar,
            LinearLayout
                .LayoutParams(
                    -1,
                    dp(10)
                ).apply {
                    topMargin =
                        dp(10)
                }
        )

        content.addView(
            box,
            margins(
                0,
                0,
                0,
                dp(12)
            )
        )
    }

    /**
     * Renders an array as simple cards. A null or empty array shows the empty text instead.
     * Entries that are not objects are skipped. For the rest, the mapper returns a title and
     * subtitle pair, which is passed to card.
     */
    private fun list(
        array:
        JSONArray?,
        empty: String,
        mapper:
        (JSONObject)
        ->
        Pair<String, String>
    ) {
        if (
            array == null ||
            array.length() == 0
        ) {
            emptyState(
                empty
            )

            return
        }

        for (
            i in
            0 until
            array.length()
        ) {
            array.optJSONObject(
                i
            )
                ?.let {
                    val pair =
                        mapper(it)

                    card(
                        pair.first,
                        pair.second
                    )
                }
        }
    }

    /**
     * Appends a row with a 42dp square glyph and a text column. The column has weight 1, so it
     * takes the rest of the width and wraps long subtitles.
     */
    private fun card(
        title: String,
        subtitle: String
    ) {
        val row =
            LinearLayout(this)

        row.orientation =
            LinearLayout.HORIZONTAL

        row.gravity =
            Gravity.CENTER_VERTICAL

        row.setPadding(
            dp(15),
            dp(14),
            dp(15),
            dp(14)
        )

        row.setBackgroundColor(
            AppAppearance.surface(this)
        )

        row.addView(
            TextView(this).apply {
                text =
                    "✦"

                textSize =
                    18f

                gravity =
                    Gravity.CENTER

                setTextColor(
                    Color.rgb(
                        77,
                        52,
                        113
                    )
                )
            },
            LinearLayout
                .LayoutParams(
                    dp(42),
                    dp(42)
                )
        )

        row.addView(
            LinearLayout(this).apply {
                orientation =
                    LinearLayout.VERTICAL

                addView(
                    text(
                        title,
                        16f,
                        AppAppearance.foreground(this@AccountHubActivity, Color.rgb(36, 27, 49)),
                        true
                    )
                )

                addView(
                    text(
                        subtitle,
                        13f,
                        AppAppearance.foreground(this@AccountHubActivity, Color.rgb(117, 108, 128)),
                        false
                    ).apply {
                        setPadding(
                            0,
                            dp(5),
                            0,
                            0
                        )
                    }
                )
            },
            LinearLayout
                .LayoutParams(
                    0,
                    -2,
                    1f
                )
        )

        content.addView(
            row,
            margins(
                0,
                0,
                0,
                dp(9)
            )
        )
    }

    /**
     * The empty state uses exactly the same styling as message, so the two cannot be told apart on
     * screen.
     */
    private fun emptyState(
        value: String
    ) {
        message(
            value
        )
    }

    /**
     * Appends dark grey, right-aligned text with 20dp vertical padding. This is used for notices,
     * section headings and empty states alike.
     */
    private fun message(
        value: String
    ) {
        content.addView(
            text(
                value,
                15f,
                Color.DKGRAY,
                false
            ).apply {
                setPadding(
                    dp(12),
                    dp(20),
                    dp(12),
                    dp(20)
                )

                gravity =
                    Gravity.RIGHT
            }
        )
    }

    /**
     * Appends a full-width dark button with 8dp of margin above and below. Unlike the actionCard
     * button it cannot be disabled.
     */
    private fun action(
        value: String,
        onClick: () -> Unit
    ) {
        content.addView(
            text(
                value,
                16f,
                Color.WHITE,
                true
            ).apply {
                gravity =
                    Gravity.CENTER

                setPadding(
                    dp(16),
                    dp(15),
                    dp(16),
                    dp(15)
                )

                setBackgroundColor(
                    Color.rgb(
                        37,
                        26,
                        63
                    )
                )

                setOnClickListener {
                    onClick()
                }

            },
            margins(
                0,
                dp(8),
                0,
                dp(8)
            )
        )
    }

    /**
     * Every text view in the page is built here. Size is in sp, and bold keeps the current
     * typeface and only adds the bold style.
     */
    private fun text(
        value: String,
        size: Float,
        color: Int,
        bold: Boolean
    ): TextView {
        return TextView(
            this
        ).apply {
            text =
                value

            textSize =
                size

            setTextColor(
                color
            )

            if (bold) {
                setTypeface(
                    typeface,
                    Typeface.BOLD
                )
            }

        }
    }

    /**
     * Returns full-width, wrap-height params. The start and end arguments are passed to setMargins
     * in the left and right positions.
     */
    private fun margins(
        start: Int,
        top: Int,
        end: Int,
        bottom: Int
    ):
        LinearLayout
        .LayoutParams {
        return LinearLayout
            .LayoutParams(
                -1,
                -2
            ).apply {
                setMargins(
                    start,
                    top,
                    end,
                    bottom
                )
            }
    }

    /**
     * A positive value gets an explicit plus. Zero is printed with no sign, and a negative value
     * keeps the minus sign that nf adds.
     */
    private fun signed(
        value: Long
    ): String {
        return if (value > 0) {
            "+" + nf.format(value)
        } else {
            nf.format(value)
        }
    }

    /**
     * The result is truncated toward zero, so dp(15) at density 2.75 gives 41.25, which becomes 41
     * pixels.
     */
    private fun dp(
        value: Int
    ): Int {
        return (value * resources.displayMetrics.density).toInt()
    }

    /**
     * The lookup table is rebuilt on every call. Any value missing from it falls back to the
     * generic account title.
     */
    private fun titleFor(
        value: String
    ): String {
        return mapOf(
            SECTION_PURCHASES to "خریدهای من",
            SECTION_WALLET to "کیف پول",
            SECTION_CLUB to "امتیازهای باشگاه",
            SECTION_RANK to "رتبه جادوگری",
            SECTION_MISSIONS to "مأموریت‌ها",
            SECTION_CHALLENGES to "چالش‌ها",
            SECTION_STREAK to "زنجیره مطالعه",
            SECTION_BADGES to "نشان‌ها و افتخارات",
            SECTION_REWARDS to "فروشگاه جوایز",
            SECTION_WORKS to "آثار من",
            SECTION_SALES to "گزارش فروش",
            SECTION_REVENUE to "سهم درآمد",
            SECTION_SETTLEMENTS to "تسویه‌حساب‌ها",
            SECTION_FINANCE to "گزارش‌های مالی",
            SECTION_USERS to "مدیریت کاربران",
            SECTION_CONTENT to "مدیریت محتوا",
            SECTION_ACCESS to "نقش‌ها و دسترسی",
            SECTION_AUDIT to "لاگ امنیتی",
            SECTION_EXPORTS to "خروجی گزارش‌ها",
            SECTION_ABOUT to "درباره ما",
            SECTION_RULES to "قوانین و حریم خصوصی"
        )[value] ?: "حساب کاربری"
    }

}
