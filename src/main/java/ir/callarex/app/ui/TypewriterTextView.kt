/*
 * Reveals a text one character at a time on the main thread. typeText resets the state and posts
 * characterAdder, which shows a growing prefix every delayMs, then clears typing and calls
 * onFinished. Detaching removes the pending run; reattaching while typing reposts it, so typing
 * resumes at the saved index.
 */
package ir.callarex.app.ui

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet

import androidx.appcompat.widget.AppCompatTextView

/**
 * TypewriterTextView
 * - متن کامل را به‌صورت تایپ‌انیمیشن نمایش می‌دهد.
 * - با typeText(text, charDelayMs, onFinished) فراخوانی می‌شود.
 */
class TypewriterTextView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyle: Int = 0
) : AppCompatTextView(context, attrs, defStyle) {

    private var index = 0
    private var onFinished: (() -> Unit)? = null
    private val handler = Handler(Looper.getMainLooper())
    private var textToType: CharSequence = ""
    private var delayMs = 70L
    private var typing = false

    private val characterAdder = object : Runnable {
        override fun run() {
            // With <=, the full text is shown too. For "ab" at 80 ms, the view shows "", "a" and
            // "ab" at 0, 80 and 160 ms, and onFinished runs at 240 ms.
            if (index <= textToType.length) {
                text = textToType.subSequence(0, index)
                index++
                handler.postDelayed(this, delayMs)
            } else {
                typing = false
                onFinished?.invoke()
            }
        }
    }

    fun typeText(text: CharSequence, charDelayMs: Long = 70L, onFinished: (() -> Unit)? = null) {
        this.text = ""
        this.textToType = text
        this.index = 0
        this.delayMs = charDelayMs
        this.onFinished = onFinished
        this.typing = true
        // Removing the pending run first stops two chains from typing at once if typeText is
        // called again mid-animation.
        handler.removeCallbacks(characterAdder)
        handler.post(characterAdder)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (typing) {
            handler.removeCallbacks(characterAdder)
            handler.post(characterAdder)
        }
    }

    override fun onDetachedFromWindow() {
        handler.removeCallbacks(characterAdder)
        super.onDetachedFromWindow()
    }
}
