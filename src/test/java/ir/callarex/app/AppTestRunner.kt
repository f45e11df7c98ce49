package ir.callarex.app

import android.media.AudioTrack
import android.os.Looper
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.lifecycle.ViewModelProvider
import ir.callarex.app.reader.tts.voice.VoiceModelManager
import ir.callarex.stubs.keystore.AndroidKeyStoreStandIn
import java.lang.reflect.Method
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import org.junit.runners.model.FrameworkMethod
import org.robolectric.DefaultTestLifecycle
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.TestLifecycle
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.internal.AndroidSandbox
import org.robolectric.internal.bytecode.Sandbox
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowWebView

/**
 * Robolectric with the device's part of the app's start in place: the key store stand-in, the
 * manifest's content providers (Picasso's, the FileProvider), which the device creates as the
 * process starts, before Application.onCreate, 16-bit PCM playback and WebViews that report the
 * pages they load.
 */
class AppTestRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    companion object {
        init {
            AndroidKeyStoreStandIn.install()
            // The app's crash handler (CrashReports) chains to the handler it finds, or else ends
            // the process; this one does what the JVM does with none, so a stray background
            // exception cannot end the test run.
            if (Thread.getDefaultUncaughtExceptionHandler() == null) {
                Thread.setDefaultUncaughtExceptionHandler { t, e -> System.err.print("Exception in thread \"${t.name}\" "); e.printStackTrace() }
            }
        }
    }

    /** Robolectric's environment can install the manifest's providers, in the device's order, but only when asked. */
    override fun beforeTest(sandbox: Sandbox, method: FrameworkMethod, bootstrappedMethod: Method) {
        val environment = (sandbox as AndroidSandbox).testEnvironment
        environment.javaClass.getMethod("setInstallContentProviders", Boolean::class.javaPrimitiveType).invoke(environment, true)
        super.beforeTest(sandbox, method, bootstrappedMethod)
    }

    override fun getTestLifecycleClass(): Class<out TestLifecycle> = Lifecycle::class.java

    override fun getExtraShadows(frameworkMethod: FrameworkMethod): Array<Class<*>> =
        super.getExtraShadows(frameworkMethod) + PcmAudioTrack::class.java + LoadingWebView::class.java

    /**
     * Robolectric's AudioTrack plays bytes and byte buffers only; read-aloud writes 16-bit samples,
     * which a device plays as those bytes.
     */
    @Implements(AudioTrack::class)
    class PcmAudioTrack : ShadowAudioTrack() {
        @Implementation
        protected fun native_write_short(data: ShortArray, offset: Int, size: Int, format: Int, blocking: Boolean): Int {
            val bytes = ByteBuffer.allocate(size * 2).order(ByteOrder.nativeOrder())
            bytes.asShortBuffer().put(data, offset, size)
            return native_write_byte(bytes.array(), 0, size * 2, format, blocking) / 2
        }
    }

    /** A device tells a WebView's client when each page it loads has loaded; Robolectric does so when asked. */
    @Implements(WebView::class)
    class LoadingWebView : ShadowWebView() {
        @Implementation
        override fun setWebViewClient(client: WebViewClient) {
            performSuccessfulPageLoadClientCallbacks()
            super.setWebViewClient(client)
        }
    }

    /**
     * Each test gets its own Application, so the singletons made from the previous one (the default
     * ViewModel factory, the voice model manager with its files and choice) are dropped.
     */
    class Lifecycle : DefaultTestLifecycle() {
        override fun beforeTest(method: Method) {
            super.beforeTest(method)
            ViewModelProvider.AndroidViewModelFactory::class.java.declaredFields
                .filter { it.type == ViewModelProvider.AndroidViewModelFactory::class.java }
                .forEach { it.isAccessible = true; it.set(null, null) }
            VoiceModelManager::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        }

        /** Replies still on their way when a test ends would otherwise land in the next test's main looper. */
        override fun afterTest(method: Method) {
            repeat(5) { Thread.sleep(50); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)) }
            super.afterTest(method)
        }
    }
}
