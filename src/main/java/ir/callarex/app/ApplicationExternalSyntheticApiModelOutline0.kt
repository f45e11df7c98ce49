/*
 * Static helpers that each wrap one platform call: building a notification channel, creating audio
 * focus request builders, setting a window's display cutout mode and toggling default focus
 * highlighting on two Readium view types.
 */
package ir.callarex.app

import android.app.NotificationChannel
import android.media.AudioFocusRequest
import android.view.WindowManager

import org.readium.r2.navigator.R2WebView
import org.readium.r2.navigator.input.KeyInterceptorView

/**
 * JvmStatic lets Java callers invoke these as plain static methods without the INSTANCE field.
 */
object ApplicationExternalSyntheticApiModelOutline0 {
    @JvmStatic
    fun m(id: String, name: CharSequence, importance: Int): NotificationChannel =
        NotificationChannel(id, name, importance)

    @JvmStatic
    fun m(focusGain: Int): AudioFocusRequest.Builder =
        AudioFocusRequest.Builder(focusGain)

    /**
     * This builder starts from all the fields of the given request.
     */
    @JvmStatic
    fun m(request: AudioFocusRequest): AudioFocusRequest.Builder =
        AudioFocusRequest.Builder(request)

    @JvmStatic
    fun m() {}

    @JvmStatic
    fun m(params: WindowManager.LayoutParams, layoutInDisplayCutoutMode: Int) {
        params.layoutInDisplayCutoutMode = layoutInDisplayCutoutMode
    }

    @JvmStatic
    fun m(view: R2WebView, enabled: Boolean) {
        view.setDefaultFocusHighlightEnabled(enabled)
    }

    @JvmStatic
    fun m(view: KeyInterceptorView, enabled: Boolean) {
        view.setDefaultFocusHighlightEnabled(enabled)
    }

    @JvmStatic
    fun `m$1`() {}
}
