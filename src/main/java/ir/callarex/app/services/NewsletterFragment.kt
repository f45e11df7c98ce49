/*
 * Shows a paged list of news articles and the latest app release fetched from AppMessagingClient,
 * with buttons for a chat bot and an APK download. Each load runs client.newsletter on the IO
 * dispatcher inside the view lifecycle scope, then rebuilds the article cards, paging cursor,
 * status text and release panel on the main thread. The loading flag, set through busy, is shared
 * by load and downloadLatest, so neither starts while the other runs. Article images go through a
 * Volley queue whose requests all carry imageTag, so a reload or view teardown cancels them
 * together.
 */
package ir.callarex.app.services

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope

import com.android.volley.RequestQueue
import com.android.volley.toolbox.ImageRequest
import com.android.volley.toolbox.Volley
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView

import ir.callarex.app.AppAppearance
import ir.callarex.app.R
import ir.callarex.app.messaging.AppMessagingClient
import ir.callarex.app.messaging.AppUpdate

import java.util.LinkedHashSet
import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONObject

class NewsletterFragment : Fragment(R.layout.fragment_newsletter) {
    /**
     * Created in onViewCreated, so it must not be touched before the view exists.
     */
    private lateinit var client: AppMessagingClient
    /**
     * Nullable because onDestroyView stops and drops the queue; a new one is built with each new
     * view.
     */
    private var images: RequestQueue? = null
    /**
     * Replaced with each new view so cancelAll only targets requests made for the current cards.
     */
    private var imageTag: Any = Any()
    /**
     * Ids of the cards now on screen; it guards against duplicate ids within one page and, when
     * empty, selects the empty-page and first-failure messages.
     */
    private val renderedIds = LinkedHashSet<Long>()
    /**
     * Zero means there is no older page; otherwise it is the id passed as before when the More
     * button is tapped.
     */
    private var nextBefore = 0L
    /**
     * Reset here because a coroutine cancelled with the old view skips busy(false) in its finally
     * block, which would leave this stuck at true.
     */
    private var loading = false

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        client = AppMessagingClient(requireContext())
        images = Volley.newRequestQueue(requireContext().applicationContext)
        imageTag = Any()
        loading = false
        nextBefore = 0L
        renderedIds.clear()
        view.findViewById<View>(R.id.newsletterRefresh).setOnClickListener { load(view) }
        view.findViewById<View>(R.id.newsletterMore).setOnClickListener { load(view, nextBefore) }
        view.findViewById<View>(R.id.newsletterDownload).setOnClickListener { downloadLatest(view) }
        view.findViewById<View>(R.id.newsletterOpenBale)
            .setOnClickListener { openHttps(BALE_BOT_URL) }
        view.findViewById<View>(R.id.newsletterCopyUsername).setOnClickListener {
            val clipboard = requireContext().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            clipboard.setPrimaryClip(ClipData.newPlainText(
                getString(R.string.newsletter_bot_username_label),
                BALE_BOT_USERNAME,
            ))
            Toast.makeText(
                requireContext(),
                R.string.newsletter_username_copied,
                Toast.LENGTH_SHORT,
            ).show()
        }
        load(view)
    }

    override fun onResume() {
        super.onResume()
        // On the first resume the load started in onViewCreated has already set loading, so this
        // skips a duplicate request; later resumes refresh the first page.
        view?.takeIf { !loading }?.let { load(it) }
    }

    /**
     * A before of 0 asks for the newest page; a positive value asks for articles older than that
     * id.
     */
    private fun load(root: View, before: Long = 0L) {
        if (loading) return
        busy(root, true)
        val status = root.findViewById<TextView>(R.id.newsletterStatus)
        status.visibility = View.GONE

        viewLifecycleOwner.lifecycleScope.launch {
            try {
                val payload = withContext(Dispatchers.IO) {
                    client.newsletter(before)
                }
                // The old cards are removed only after the fetch succeeds, so a failed request
                // leaves the previous page visible.
                val container = root.findViewById<LinearLayout>(R.id.newsletterArticles)
                // Pending image requests for the cards about to be removed are cancelled so their
                // callbacks do not set bitmaps on detached views.
                images?.cancelAll(imageTag)
                container.removeAllViews()
                renderedIds.clear()

                val articles = payload.optJSONArray("articles")
                for (index in 0 until (articles?.length() ?: 0)) {
                    val article = articles?.optJSONObject(index) ?: continue
                    val articleId = article.optLong("id")
                    // optLong yields 0 for a missing or non-numeric id, so such articles are
                    // skipped, and add returns false for a repeated id, which drops the second
                    // copy.
                    if (articleId > 0L && renderedIds.add(articleId)) {
                        container.addView(articleCard(article))
                    }
                }

                // Only keep a paging cursor that moves further back than the current page.
                val nextCursor = payload.optLong("next_before_id")
                // Example: the first page returns has_more with next_before_id 120, so nextBefore
                // becomes 120; the next page with before 120 returning 80 gives 80, while a
                // returned 150 is not older and resets it to 0, hiding More.
                nextBefore = if (
                    payload.optBoolean("has_more") &&
                    nextCursor > 0L &&
                    (before == 0L || nextCursor < before)
                ) nextCursor else 0L
                root.findViewById<View>(R.id.newsletterMore).visibility =
                    if (nextBefore > 0L) View.VISIBLE else View.GONE

                // An empty page that still has an older cursor gets a different message from a
                // feed with nothing at all.
                if (renderedIds.isEmpty()) {
                    status.text = if (nextBefore > 0L) {
                        "در این صفحه خبری برای تو نیست؛ «خبرهای قدیمی‌تر» را بزن."
                    } else {
                        "هنوز خبری برای نمایش نداریم؛ خبرهای بعدی همین‌جا منتظرت هستند."
                    }
                    status.visibility = View.VISIBLE
                } else if (before > 0L) {
                    status.text = "خبرهای قدیمی‌تر؛ برای برگشت به تازه‌ترین خبرها، «تازه‌سازی» را بزن."
                    status.visibility = View.VISIBLE
                }

                renderRelease(
                    root,
                    payload.optJSONObject("release")?.let(AppUpdate::fromJson),
                )

                // Posted so the scroll runs after the new cards have been laid out; it only
                // happens when the root itself is a ScrollView.
                if (before > 0L) {
                    root.post { (root as? ScrollView)?.smoothScrollTo(0, container.top) }
                }
            } catch (e: CancellationException) {
                // Rethrown so cancellation from the view lifecycle ends the coroutine instead of
                // showing the network error.
                throw e
            } catch (_: Exception) {
                status.text = "دریافت خبرنامه انجام نشد. اتصال اینترنت را بررسی کن و «تازه‌سازی» را بزن."
                status.visibility = View.VISIBLE
                // The version line is only replaced when nothing is shown, since renderRelease was
                // not reached for this failed response.
                if (renderedIds.isEmpty()) {
                    root.findViewById<TextView>(R.id.newsletterVersion).text =
                        "برای بررسی آخرین نسخه، دوباره تازه‌سازی کن."
                }
            } finally {
                // If the view was recreated, the old root is left alone and onViewCreated has
                // already reset loading.
                if (view == root) busy(root, false)
            }
        }
    }

    /**
     * Sets the shared loading flag and disables Refresh and More while a request runs; the
     * download button is handled by its callers.
     */
    private fun busy(root: View, value: Boolean) {
        loading = value
        root.findViewById<View>(R.id.newsletterProgress).visibility =
            if (value) View.VISIBLE else View.GONE
        root.findViewById<View>(R.id.newsletterRefresh).isEnabled = !value
        root.findViewById<View>(R.id.newsletterMore).isEnabled = !value
    }

    /**
     * Three outcomes: no release disables the button, a release older than the installed
     * versionCode disables it, and an equal or newer one enables it, labelled as an update only
     * when strictly newer.
     */
    private fun renderRelease(root: View, release: AppUpdate?) {
        val version = root.findViewById<TextView>(R.id.newsletterVersion)
        val button = root.findViewById<MaterialButton>(R.id.newsletterDownload)
        if (release == null) {
            version.text = "هنوز نسخهٔ فعالی برای دریافت منتشر نشده است."
            button.text = "دریافت آخرین نسخه"
            button.isEnabled = false
            return
        }
        if (release.versionCode < client.versionCode) {
            version.text = "نسخهٔ نصب‌شدهٔ تو از آخرین نسخهٔ عرضه‌شده جدیدتر است."
            button.text = "نسخهٔ نصب‌شده جدیدتر است"
            button.isEnabled = false
            return
        }
        version.text = "نسخهٔ عرضه‌شده: ${release.versionName}\n${release.changelog}"
        val action = if (release.versionCode > client.versionCode) "به‌روزرسانی به نسخهٔ" else "دریافت نسخهٔ"
        button.text = "$action ${release.versionName}"
        button.isEnabled = true
    }

    /**
     * Fetches the first page again so the release shown and opened is the current one rather than
     * what was rendered earlier.
     */
    private fun downloadLatest(root: View) {
        if (loading) return
        val button = root.findViewById<MaterialButton>(R.id.newsletterDownload)
        button.isEnabled = false
        busy(root, true)
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                val result = withContext(Dispatchers.IO) {
                    client.newsletter()
                }
                val release = result.optJSONObject("release")?.let(AppUpdate::fromJson)
                renderRelease(root, release)
                // renderRelease has already disabled the button in both of these cases, so only a
                // toast is needed here.
                if (release == null || release.versionCode < client.versionCode) {
                    Toast.makeText(
                        requireContext(),
                        "نسخهٔ تازه‌ای برای دریافت در دسترس نیست.",
                        Toast.LENGTH_SHORT,
                    ).show()
                    return@launch
                }
                val opened = openHttps(release.apkUrl)
                // The event is reported only when openHttps validated the URL and an activity
                // accepted it.
                if (opened) withContext(Dispatchers.IO) {
                    client.updateEvent(release, "download_clicked")
                }
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                // Re-enabled only on failure; on success renderRelease decides the button state.
                button.isEnabled = true
                Toast.makeText(
                    requireContext(),
                    "بررسی لینک دانلود انجام نشد؛ دوباره تلاش کن.",
                    Toast.LENGTH_LONG,
                ).show()
            } finally {
                if (view == root) busy(root, false)
            }
        }
    }

    /**
     * Builds one card with a header, title, optional image with a hidden fallback label, and
     * selectable body text.
     */
    private fun articleCard(article: JSONObject): View {
        val context = requireContext()
        val card = MaterialCardView(context).apply {
            radius = dp(20).toFloat()
            cardElevation = 0f
            strokeWidth = dp(1)
            setStrokeColor(
                AppAppearance.outline(context, Color.parseColor("#DED6E7")),
            )
            setCardBackgroundColor(AppAppearance.surface(context))
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
            ).apply { topMargin = dp(14) }
        }
        val body = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(18), dp(18), dp(18), dp(18))
        }
        body.addView(
            label(context, "✦ خبرهای کتابستان", 11f, "#92702A", bold = false),
        )
        val title = article.optString("title")
        body.addView(
            label(context, title, 19f, "#241C2C", bold = true).apply {
                setPadding(0, dp(6), 0, dp(12))
            },
        )
        // Images load only for https URLs with a host and no user info; any other value skips the
        // image views entirely.
        val imageUrl = article.optString("image_url").takeIf(::validHttps)
        if (imageUrl != null) {
            val image = ImageView(context).apply {
                adjustViewBounds = true
                maxHeight = dp(320)
                scaleType = ImageView.ScaleType.FIT_CENTER
                contentDescription = article.optString("title")
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                ).apply { bottomMargin = dp(12) }
            }
            val fallback = label(
                context,
                "تصویر این خبر بارگیری نشد.",
                11f,
                "#6F6675",
                bold = false,
            ).apply { visibility = View.GONE }
            body.addView(image)
            body.addView(fallback)
            // The decoded bitmap is limited to 1000 by 1000 and uses RGB_565, two bytes per pixel,
            // to reduce memory; the error listener swaps the image for the fallback label.
            val request = ImageRequest(
                imageUrl,
                { bitmap -> image.setImageBitmap(bitmap) },
                1_000,
                1_000,
                ImageView.ScaleType.FIT_CENTER,
                Bitmap.Config.RGB_565,
            ) {
                image.visibility = View.GONE
                fallback.visibility = View.VISIBLE
            }.apply { tag = imageTag }
            images?.add(request)
        }
        body.addView(
            label(context, article.optString("body"), 15f, "#4D4552", bold = false).apply {
                setTextIsSelectable(true)
            },
        )
        card.addView(body)
        return card
    }

    /**
     * Truncates toward zero: at density 2.75, dp(20) is 55 and dp(1) is 2.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    private fun label(context: Context, value: String, size: Float, color: String, bold: Boolean) =
        TextView(context).apply {
            text = value
            textSize = size
            setTextColor(AppAppearance.foreground(context, Color.parseColor(color)))
            // Adds dp(3) of extra spacing and multiplies line height by 1.1.
            setLineSpacing(dp(3).toFloat(), 1.1f)
            if (bold) setTypeface(typeface, Typeface.BOLD)
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
            )
        }

    /**
     * Any parse exception yields false; for example, a URL with an http scheme or a user@ part
     * before the host is rejected.
     */
    private fun validHttps(value: String): Boolean = runCatching {
        val uri = Uri.parse(value)
        uri.scheme == "https" && !uri.host.isNullOrBlank() && uri.userInfo == null
    }.getOrDefault(false)

    /**
     * Returns true only if the URL passed validHttps and startActivity did not throw; a missing
     * handler shows a toast and returns false.
     */
    private fun openHttps(value: String): Boolean {
        if (!validHttps(value)) return false
        return runCatching {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(value)))
            true
        }.getOrElse {
            Toast.makeText(
                requireContext(),
                "برنامه‌ای برای بازکردن این نشانی پیدا نشد.",
                Toast.LENGTH_SHORT,
            ).show()
            false
        }
    }

    /**
     * The queue is stopped and dropped with the view, so image requests added afterwards are
     * ignored until a new view creates a new queue.
     */
    override fun onDestroyView() {
        images?.cancelAll(imageTag)
        images?.stop()
        images = null
        super.onDestroyView()
    }

    private companion object {
        const val BALE_BOT_URL = "https://ble.ir/example_news_bot"
        const val BALE_BOT_USERNAME = "@example_news_bot"
    }
}
