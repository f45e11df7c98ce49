/*
 * Runs the about screen against the stub server in two cases. In the first, the screen loads its
 * text from the server: the test waits for the server's title, then checks the e-mail button, the
 * toolbar title and the guide's strip. In the second, the server can't be reached: the test
 * changes the process-wide default SSL socket factory of HttpsURLConnection, so every HTTPS
 * request fails during the TLS handshake. It then expects a toast and the bundled title.
 */
package ir.callarex.app.about

import android.widget.TextView
import ir.callarex.app.AppTestRunner
import ir.callarex.app.R
import ir.callarex.app.Screen
import java.security.KeyStore
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast

@RunWith(AppTestRunner::class)
class AboutActivityTest {
    private val app get() = RuntimeEnvironment.getApplication()

    private fun title(a: AboutActivity) = a.findViewById<TextView>(R.id.aboutTitle).text.toString()

    @Test
    fun showsTheServersPage() {
        val about = Screen.start(AboutActivity::class.java)
        // The text comes from a background request, so it can only be read once the title has
        // changed.
        Screen.waitFor("server text") { title(about) == "دربارهٔ کتابستان" }
        assertEquals("ایمیل: support@books.example", about.findViewById<TextView>(R.id.aboutEmailButton).text.toString())
        assertEquals("درباره ما", about.findViewById<com.google.android.material.appbar.MaterialToolbar>(R.id.aboutToolbar).title)
        // The screen has no action bar, so the guide puts its strip on top.
        assertTrue(Screen.has(about, "از پیر دانا بپرس"))
    }

    @Test
    fun fallsBackToBundledTextWhenTheServerFails() {
        // A trust store that trusts nothing makes the request fail as an unreachable server would.
        val before = HttpsURLConnection.getDefaultSSLSocketFactory()
        // An empty KeyStore (load(null) creates one with no entries) gives trust managers that
        // reject every certificate chain.
        val none = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
            .apply { init(KeyStore.getInstance(KeyStore.getDefaultType()).apply { load(null) }) }
        HttpsURLConnection.setDefaultSSLSocketFactory(SSLContext.getInstance("TLS").apply { init(null, none.trustManagers, null) }.socketFactory)
        try {
            val about = Screen.start(AboutActivity::class.java)
            Screen.waitFor("fallback toast") { ShadowToast.getTextOfLatestToast() != null }
            assertEquals(app.getString(R.string.about_fallback_to_local), ShadowToast.getTextOfLatestToast())
            assertEquals(app.getString(R.string.about_default_title), title(about))
        } finally {
            HttpsURLConnection.setDefaultSSLSocketFactory(before)
        }
    }
}
