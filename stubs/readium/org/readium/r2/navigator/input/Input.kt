// Stands in for Readium's navigator (a renderer), for local runs and tests: input events the
// visual navigators pass to the app.
package org.readium.r2.navigator.input

import android.content.Context
import android.graphics.PointF
import android.util.AttributeSet
import android.view.View

/** A tap at [point], in the navigator view's coordinates. */
data class TapEvent(val point: PointF)

/** Receives the navigator's input events; returns true when it consumed one. */
interface InputListener {
    fun onTap(event: TapEvent): Boolean = false
}

/** A focusable view placed over the navigator's content to catch key presses. */
class KeyInterceptorView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs)
