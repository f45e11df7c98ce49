/*
 * Shows a full-screen game page in a locked-down WebView, under a tappable label that closes the
 * activity. On create it builds the layout, fetches credentials off the main thread, merges them
 * with the launch intent's stage, book, href and progress extras, and POSTs them as a form body to
 * the game runtime. Later lifecycle callbacks pause, resume and tear down the single WebView held
 * in web.
 */
package ir.callarex.app.midgard

import android.annotation.SuppressLint
import android.graphics.Color
import android.media.AudioManager
import android.os.Bundle
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ScenarioGameActivity : AppCompatActivity() {
    private var web: WebView? = null
    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // FLAG_SECURE keeps the game out of screenshots, screen recordings and non-secure
        // displays.
        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        window.statusBarColor = Color.rgb(10, 12, 24)
        window.navigationBarColor = Color.rgb(10, 12, 24)
        // Volume keys adjust the music stream, the one the game audio plays on.
        volumeControlStream = AudioManager.STREAM_MUSIC
        val host = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setBackgroundColor(Color.rgb(10, 12, 24)) }
        TextView(this).apply { text = "‹  بازگشت به کتابستان خیال"; setTextColor(Color.rgb(240,204,123)); setPadding(24,22,24,22); setOnClickListener { finish() }; host.addView(this) }
        val gameView = WebView(this).also { webView ->
            web = webView
            webView.setBackgroundColor(Color.rgb(10,12,24))
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, false)
            webView.settings.apply { javaScriptEnabled = true; allowFileAccess = false; allowContentAccess = false; domStorageEnabled = false; cacheMode = android.webkit.WebSettings.LOAD_NO_CACHE; mixedContentMode = android.webkit.WebSettings.MIXED_CONTENT_NEVER_ALLOW; mediaPlaybackRequiresUserGesture = true }
            // Only the game runtime endpoint may load inside the WebView; every other navigation is blocked.
            webView.webViewClient = object : WebViewClient() { override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean { val uri=request?.url ?: return true; return uri.scheme != "https" || uri.host != "gamehost.example" || uri.path != "/api/game_runtime.php" } }
            // Height 0 with weight 1 makes the WebView fill all space left below the back label.
            host.addView(webView, LinearLayout.LayoutParams(-1,0,1f))
        }
        setContentView(host)
        lifecycleScope.launch {
            val body = withContext(Dispatchers.IO) {
                val c = GameRuntimeClient(this@ScenarioGameActivity).credentials()
                // Missing extras fall back to stage_id "0", an empty book or href, and progress
                // "-1.0".
                val extra = mapOf("action" to "portal", "stage_id" to intent.getLongExtra("stage_id", 0L).toString(), "book" to (intent.getStringExtra("book") ?: ""), "href" to (intent.getStringExtra("href") ?: ""), "progress" to intent.getDoubleExtra("progress", -1.0).toString())
                (c + extra).entries.joinToString("&") { "${URLEncoder.encode(it.key,"UTF-8")}=${URLEncoder.encode(it.value,"UTF-8")}" }.toByteArray()
            }
            // Runs back on the main thread after withContext returns, as WebView calls require.
            gameView.postUrl("https://gamehost.example/api/game_runtime.php", body)
        }
    }
    /**
     * The WebView is paused first, then page script pauses every audio element.
     */
    override fun onPause() { web?.onPause(); web?.evaluateJavascript("document.querySelectorAll('audio').forEach(function(a){a.pause()})", null); super.onPause() }
    override fun onResume() { super.onResume(); web?.onResume() }
    /**
     * The page is stopped and blanked before destroy; nulling web afterwards turns any later pause
     * or resume call into a no-op.
     */
    override fun onDestroy() { web?.run { stopLoading(); loadUrl("about:blank"); clearHistory(); removeAllViews(); destroy() }; web = null; super.onDestroy() }
}
