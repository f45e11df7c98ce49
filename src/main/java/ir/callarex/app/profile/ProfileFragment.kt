/*
 * Shows the signed-in user's profile screen: the identity, rank, stats and role-dependent menu
 * rows, drawn from the "user_session" shared preferences. On creation the fragment wires the
 * appearance and guide settings, fills the static text of each menu row, attaches navigation to
 * other activities and renders the cached preference values. On every resume it renders the cache
 * again, then asks the server for the current profile access, writes the answer back into the same
 * preferences and renders once more. renderProfile only reads preferences and refreshIdentity only
 * writes them, so the preferences are the single source both rely on.
 */
package ir.callarex.app.profile

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope

import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.switchmaterial.SwitchMaterial

import ir.callarex.app.AppAppearance
import ir.callarex.app.R
import ir.callarex.app.auth.ProfileActivity
import ir.callarex.app.commerce.CommerceHubActivity
import ir.callarex.app.diagnostics.CrashReports
import ir.callarex.app.guide.GuidePreferences
import ir.callarex.app.guide.GuideUi
import ir.callarex.app.midgard.cards.CardCenterActivity
import ir.callarex.app.remote.ApiProvider

import java.text.NumberFormat
import java.util.Locale

import kotlinx.coroutines.launch

import org.json.JSONArray
import org.json.JSONObject

class ProfileFragment : Fragment(R.layout.fragment_profile) {
    /**
     * The "fa"/"IR" locale sets the digits and grouping used for every XP, wallet, point, book and
     * streak figure shown below.
     */
    private val numberFormat = NumberFormat.getNumberInstance(Locale("fa", "IR"))

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<View>(R.id.profileAppearance).setOnClickListener {
            val context = requireContext()
            // The three labels follow the order of the indices AppAppearance uses, so the current
            // choice is pre-checked and tapping item 0, 1 or 2 dismisses the dialog and hands that
            // index to AppAppearance.select.
            MaterialAlertDialogBuilder(context).setTitle("ظاهر برنامه").setSingleChoiceItems(arrayOf("هماهنگ با سیستم", "روشن", "تاریک"), AppAppearance.selected(context)) { dialog, index -> dialog.dismiss(); AppAppearance.select(context, index) }.setNegativeButton("بستن", null).show()
        }
        // The crash-report row is looked up as nullable and only acts when the host is an
        // AppCompatActivity.
        view.findViewById<View?>(R.id.profileCrashReport)?.setOnClickListener { (activity as? AppCompatActivity)?.let(CrashReports::show) }
        configureGuide(view)
        configureRows(view)
        bindActions(view)
        // Renders from cached preferences right away, so the screen has values before any network
        // answer arrives.
        renderProfile(view)
    }

    override fun onResume() {
        super.onResume()
        view?.let(::renderProfile)
        // Runs after the cached render, so the server answer replaces values already on screen.
        refreshIdentity()
    }

    private fun renderProfile(root: View) {
        // Mode 0 is the private mode; the same file and keys are written by refreshIdentity.
        val preferences = requireContext().getSharedPreferences("user_session", 0)
        val rawName = usableName(preferences.getString("name", null))
        val phone = preferences.getString("phone", null).orEmpty().ifBlank { getString(R.string.profile_phone_missing) }
        // The saved access flags are used only when they were stored for the phone now logged in;
        // otherwise an empty object makes every optBoolean below false and every role row hidden.
        val access = if (preferences.getString("profile_access_phone", "") == preferences.getString("phone", null)) runCatching { JSONObject(preferences.getString("profile_access", "{}").orEmpty()) }.getOrDefault(JSONObject()) else JSONObject()
        val levelTitle = preferences.getString("wizard_rank_title", null).orEmpty().ifBlank { "رهگذر کتابستان خیال" }
        val xp = preferences.getInt("wizard_xp", 0).coerceAtLeast(0)
        // The floor of 1 keeps the progress bar max above zero even when the stored target is 0 or
        // negative.
        val nextXp = preferences.getInt("wizard_next_xp", 100).coerceAtLeast(1)
        val points = preferences.getLong("club_points", 0L)
        val wallet = preferences.getLong("wallet_balance_toman", 0L)
        val purchases = preferences.getInt("purchases_count", 0)
        val streak = preferences.getInt("reading_streak_days", 0)
        root.findViewById<TextView>(R.id.profileName).text = rawName ?: getString(R.string.profile_guest_name)
        root.findViewById<TextView>(R.id.profilePhone).text = phone
        // The avatar shows the first character of a usable name, or a fixed symbol for a guest.
        root.findViewById<TextView>(R.id.profileAvatar).text = rawName?.firstOrNull()?.toString() ?: "✦"
        root.findViewById<TextView>(R.id.profileRole).text = levelTitle
        root.findViewById<TextView>(R.id.profileXpLabel).text = "${numberFormat.format(xp)} از ${numberFormat.format(nextXp)} تجربه تا رتبه بعد"
        // Progress is capped at the max, so xp 150 against nextXp 100 fills the bar while the
        // label still reads 150 of 100.
        root.findViewById<ProgressBar>(R.id.profileXpProgress).apply { max = nextXp; progress = xp.coerceAtMost(nextXp) }
        root.findViewById<TextView>(R.id.profileWalletStat).text = "کیف پول\n${numberFormat.format(wallet)} تومان"
        root.findViewById<TextView>(R.id.profilePointStat).text = "امتیاز\n${numberFormat.format(points)}"
        root.findViewById<TextView>(R.id.profileBookStat).text = "کتاب\u200cها\n${numberFormat.format(purchases)}"
        root.findViewById<TextView>(R.id.profileStreakStat).text = "زنجیره\n${numberFormat.format(streak)} روز"
        root.findViewById<View>(R.id.profilePartnerSection).isVisible = access.optBoolean("can_view_partner")
        // The four sales rows share the can_view_sales flag, while the shipping row depends on
        // can_edit_works.
        listOf(R.id.profilePartnerDashboard, R.id.profileSales, R.id.profileRevenue, R.id.profileSettlements).forEach { root.findViewById<View>(it).isVisible = access.optBoolean("can_view_sales") }; root.findViewById<View>(R.id.profilePartnerShipping).isVisible = access.optBoolean("can_edit_works")
        val adminSections = access.optJSONArray("admin_sections") ?: JSONArray()
        // Converting to a set drops duplicate entries; a missing or empty array gives an empty set
        // and hides the whole admin section.
        val sections = (0 until adminSections.length()).map { adminSections.optString(it) }.toSet()
        root.findViewById<View>(R.id.profileAdminSection).isVisible = sections.isNotEmpty()
        // Each admin row shows only when its key is in the set; keys without a row here are
        // ignored.
        mapOf(R.id.profileFinance to "finance", R.id.profileUsers to "users", R.id.profileContent to "content", R.id.profileAccess to "access", R.id.profileAudit to "audit", R.id.profileExports to "exports").forEach { (id, key) -> root.findViewById<View>(id).isVisible = key in sections }
    }

    private fun refreshIdentity() {
        // Captures the current view so a late response can tell whether it still belongs to the
        // same screen.
        val root = view ?: return
        val prefs = requireContext().getSharedPreferences("user_session", 0)
        val phone = prefs.getString("phone", null)?.trim().orEmpty()
        val token = prefs.getString("session_token", null)?.trim().orEmpty()
        // Without both a phone and a session token no request is made and the cached access stays
        // as it is.
        if (phone.isBlank() || token.isBlank()) return
        viewLifecycleOwner.lifecycleScope.launch {
            val result = runCatching { ApiProvider.deviceApi.profileAccess(phone, DeviceUtils.deviceId(requireContext()), token) }
            result.onSuccess { response ->
                if (view !== root || prefs.getString("phone", null) != phone || prefs.getString("session_token", null) != token) return@onSuccess
                val access = response.access
                // A reply that reports failure or carries no access block is treated like a
                // network error and offers the retry row.
                if (!response.success || access == null) { showAccessRetry(root); return@onSuccess }
                root.findViewById<View>(R.id.profileAccessStatus).isVisible = false
                val user = response.user
                // Name sources are tried in order: top-level display_name, top-level name, then
                // the nested user's display_name and name; placeholder names are skipped at each
                // step.
                val name = usableName(response.display_name) ?: usableName(response.name) ?: usableName(user?.display_name) ?: usableName(user?.name)
                // The role falls back to the nested user's profile_type and is only written when
                // non-blank.
                val role = response.profile_type?.trim().orEmpty().ifBlank { user?.profile_type?.trim().orEmpty() }
                prefs.edit().apply {
                    // A usable server name overwrites the stored one; with none, a stored name is
                    // kept if usable and removed otherwise.
                    name?.let { putString("name", it) } ?: if (usableName(prefs.getString("name", null)) == null) remove("name") else Unit
                    if (role.isNotBlank()) putString("role", role)
                    putString("profile_access_phone", phone)
                    // Stores the flags in the exact JSON shape renderProfile reads, paired with
                    // the phone written on the line above so they are ignored after a different
                    // login.
                    putString("profile_access", JSONObject().put("can_view_partner", access.can_view_partner).put("can_view_sales", access.can_view_sales).put("can_edit_works", access.can_edit_works).put("admin_sections", JSONArray(access.admin_sections?.toList().orEmpty())).toString())
                    apply()
                }
                // Re-renders from the preferences just written, so the screen and the cache show
                // the same values.
                renderProfile(root)
            }
            // A failed request only needs the same view and phone to offer a retry
            if (result.isFailure && view === root && prefs.getString("phone", null) == phone) showAccessRetry(root)
        }
    }

    private fun showAccessRetry(root: View) {
        // The status row becomes a retry button; a later successful refresh hides it again.
        root.findViewById<TextView>(R.id.profileAccessStatus).apply { text = "اطلاعات حساب دریافت نشد؛ برای تلاش دوباره بزنید."; isVisible = true; setOnClickListener { refreshIdentity() } }
    }

    /**
     * Trims the value and returns null for null, blank, or any of the three generic names in the
     * set, so callers fall through to their next source or the guest label.
     */
    private fun usableName(value: String?) = value?.trim()?.takeIf { it.isNotBlank() && it !in setOf("کاربر", "کاربر مهمان", "کاربر ناشناس") }

    private fun configureGuide(root: View) {
        // Both views are looked up as nullable so a layout lacking either one skips guide settings
        // instead of crashing; the help view is hidden if it alone exists.
        val toggle = root.findViewById<SwitchMaterial?>(R.id.guideEnabled)
        val help = root.findViewById<View?>(R.id.profileGuideHelp)
        if (toggle == null || help == null) {
            Log.w("KetabestanGuide", "Profile layout is missing guideEnabled or profileGuideHelp; guide settings skipped.")
            help?.visibility = View.GONE
            return
        }
        toggle.isChecked = GuidePreferences.enabled(requireContext())
        // The help entry is visible only while the guide is enabled, both at start and after each
        // toggle.
        help.isVisible = toggle.isChecked
        toggle.setOnCheckedChangeListener { _, checked ->
            GuidePreferences.setEnabled(requireContext(), checked)
            help.isVisible = checked
        }
        help.setOnClickListener { (activity as? AppCompatActivity)?.let(GuideUi::showHub) }
    }

    private fun configureRows(root: View) {
        row(root, R.id.profileMissions, "✦", "مأموریت‌های من", "مأموریت‌های روزانه، هفتگی و داستانی", "فعال")
        row(root, R.id.profileChallenges, "⚔", "چالش‌ها", "در پویش‌های زمان‌دار و رقابتی شرکت کنید")
        row(root, R.id.profileStreak, "◈", "زنجیره مطالعه", "تقویم مطالعه و رکورد روزهای متوالی")
        row(root, R.id.profileBadges, "◆", "نشان‌ها و افتخارات", "نشان‌های آزادشده، قفل و مخفی")
        row(root, R.id.profileRank, "♜", "رتبه جادوگری", "سطح، تجربه و مزایای رتبه فعلی")
        row(root, R.id.profilePurchases, "▣", "خریدهای من", "آثار خریداری‌شده و وضعیت دسترسی")
        row(root, R.id.profilePhysicalOrders, "▣", "سفارش‌های چاپی و تأیید دریافت", "پیگیری ارسال؛ پس از تحویل، دریافت کتاب را اینجا تأیید کنید")
        row(root, R.id.profilePartnerShipping, "⇧", "ارسال سفارش‌های چاپی", "ثبت ارسال، وضعیت دریافت و یادآوری به خریدار")
        row(root, R.id.profileWallet, "◉", "کیف پول", "موجودی، شارژ و گردش مالی")
        row(root, R.id.profileClub, "✧", "امتیازهای باشگاه", "تاریخچه دریافت و مصرف امتیاز")
        row(root, R.id.profileRewards, "♢", "فروشگاه جوایز", "تبدیل امتیاز به تخفیف و هدیه")
        row(root, R.id.profileCards, "▥", "دفتر کارت‌های من", "کارت\u200cهای مالک\u200cشده، سریال و تاریخچه\u0654 مالکیت")
        row(root, R.id.profileCardMarket, "◈", "مارکت کارت‌ها", "خرید از کتابستان خیال یا خریدوفروش میان کاربران")
        row(root, R.id.profileCardVerify, "⌁", "استعلام اصالت کارت", "بررسی کد اصالت، سریال یا محتوای QR")
        row(root, R.id.profileWorks, "▤", "آثار من", "مدیریت آثار ثبت‌شده و وضعیت انتشار")
        row(root, R.id.profilePartnerDashboard, "▥", "نمای کلی همکاری", "نمودار فروش، مانده حساب و درخواست تسویه")
        row(root, R.id.profileSales, "↗", "گزارش فروش", "آمار فروش بر اساس اثر و تاریخ")
        row(root, R.id.profileRevenue, "◐", "سهم درآمد", "درآمد قابل پرداخت و تسویه‌شده")
        row(root, R.id.profileSettlements, "✓", "تسویه‌حساب‌ها", "ثبت و پیگیری درخواست تسویه")
        row(root, R.id.profileFinance, "▦", "گزارش‌های مالی", "گزارش جامع فروش، درآمد و پرداخت")
        row(root, R.id.profileUsers, "♙", "مدیریت کاربران", "کاربران، نقش‌ها و وضعیت حساب")
        row(root, R.id.profileContent, "▥", "مدیریت محتوا", "آثار، کاتالوگ و جایگاه‌های نمایشی")
        row(root, R.id.profileAccess, "⌘", "نقش‌ها و دسترسی", "سطوح دسترسی اعضای تیم")
        row(root, R.id.profileAudit, "⌁", "لاگ امنیتی", "تغییرات حساس و فعالیت مدیران")
        row(root, R.id.profileExports, "⇩", "خروجی گزارش‌ها", "دریافت فایل گزارش‌های مدیریتی")
    }

    /**
     * Each id points at a row layout holding actionIcon, actionTitle, actionSubtitle and
     * actionBadge; the badge is hidden when null or blank, which here leaves only the missions row
     * with a badge.
     */
    private fun row(root: View, id: Int, icon: String, title: String, subtitle: String, badge: String? = null) {
        val row = root.findViewById<View>(id)
        row.findViewById<TextView>(R.id.actionIcon).text = icon
        row.findViewById<TextView>(R.id.actionTitle).text = title
        row.findViewById<TextView>(R.id.actionSubtitle).text = subtitle
        row.findViewById<TextView>(R.id.actionBadge).apply {
            text = badge.orEmpty()
            isVisible = !badge.isNullOrBlank()
        }
    }

    private fun bindActions(root: View) {
        root.findViewById<View>(R.id.profileAccountButton).setOnClickListener { startActivity(Intent(requireContext(), ProfileActivity::class.java)) }
        // The card rows open the same card activity and differ only by the mode string passed to
        // createIntent.
        root.findViewById<View>(R.id.profileCards).setOnClickListener { startActivity(CardCenterActivity.createIntent(requireContext(), "mine")) }
        root.findViewById<View>(R.id.profileCardMarket).setOnClickListener { startActivity(CardCenterActivity.createIntent(requireContext(), "market")) }
        root.findViewById<View>(R.id.profileCardVerify).setOnClickListener { startActivity(CardCenterActivity.createIntent(requireContext(), "verify")) }
        // Commerce rows choose their screen through the mode extra, with section added for the
        // partner shipping view.
        root.findViewById<View>(R.id.profilePhysicalOrders).setOnClickListener { startActivity(Intent(requireContext(), CommerceHubActivity::class.java).putExtra("mode", "orders")) }
        root.findViewById<View>(R.id.profilePartnerShipping).setOnClickListener { startActivity(Intent(requireContext(), CommerceHubActivity::class.java).putExtra("mode", "partner").putExtra("section", "shipping")) }
        // The keys here pass unchanged to openSection; the admin keys match those checked in
        // renderProfile, so a visible admin row opens its matching section.
        mapOf(
            R.id.profilePurchases to "purchases",
            R.id.profileWallet to "wallet",
            R.id.profileClub to "club",
            R.id.profileRank to "rank",
            R.id.profileMissions to "missions",
            R.id.profileChallenges to "challenges",
            R.id.profileStreak to "streak",
            R.id.profileBadges to "badges",
            R.id.profileRewards to "rewards",
            R.id.profileWorks to "works",
            R.id.profilePartnerDashboard to "overview",
            R.id.profileSales to "sales",
            R.id.profileRevenue to "revenue",
            R.id.profileSettlements to "settlements",
            R.id.profileFinance to "finance",
            R.id.profileUsers to "users",
            R.id.profileContent to "content",
            R.id.profileAccess to "access",
            R.id.profileAudit to "audit",
            R.id.profileExports to "exports"
        ).forEach { (id, section) -> root.findViewById<View>(id).setOnClickListener { openSection(section) } }
    }

    private fun openSection(section: String) {
        // Every account section opens in one activity, told which section to show by the section
        // extra.
        startActivity(Intent(requireContext(), AccountHubActivity::class.java).putExtra("section", section))
    }
}
