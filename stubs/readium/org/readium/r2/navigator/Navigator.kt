// Stands in for Readium's navigator (a renderer), for local runs and tests: the navigator
// interfaces the reader screens call, decorations and the WebView type.
package org.readium.r2.navigator

import android.content.Context
import android.graphics.PointF
import android.graphics.RectF
import android.os.Parcel
import android.os.Parcelable
import android.util.AttributeSet
import android.webkit.WebView
import androidx.annotation.ColorInt
import kotlinx.coroutines.flow.StateFlow
import org.readium.r2.navigator.input.InputListener
import org.readium.r2.shared.publication.Link
import org.readium.r2.shared.publication.Locator

/** Shows a publication and moves through it. */
interface Navigator {
    /** The location shown now; emits on every page or position change. */
    val currentLocator: StateFlow<Locator>

    fun go(locator: Locator, animated: Boolean = false): Boolean

    fun go(link: Link, animated: Boolean = false): Boolean

    /** Callbacks to the host; all optional. */
    interface Listener {
        /** The navigator moved to [locator] on its own (e.g. an internal link). */
        fun onJumpToLocator(locator: Locator) {}
    }
}

/** A navigator that renders pages and takes taps. */
interface VisualNavigator : Navigator {
    /** Listeners are asked in the order they were added; the first returning true consumes the event. */
    fun addInputListener(listener: InputListener)

    fun removeInputListener(listener: InputListener)

    interface Listener : Navigator.Listener
}

/** A visual navigator with more content than one screen: it steps a page at a time. */
interface OverflowableNavigator : VisualNavigator {
    fun goForward(animated: Boolean = false): Boolean

    fun goBackward(animated: Boolean = false): Boolean
}

/** A navigator whose text the user can select. */
interface SelectableNavigator : Navigator {
    suspend fun currentSelection(): Selection?

    fun clearSelection()
}

/** The selected text ([Locator.text] highlight) and where it is on screen. */
data class Selection(val locator: Locator, val rect: RectF?)

/** A navigator that draws [Decoration]s, in named groups, and reports taps on them. */
interface DecorableNavigator : Navigator {
    /** Replaces the decorations of [group] with [decorations]. */
    suspend fun applyDecorations(decorations: List<Decoration>, group: String)

    fun addDecorationListener(group: String, listener: Listener)

    fun removeDecorationListener(listener: Listener)

    interface Listener {
        fun onDecorationActivated(event: OnActivatedEvent): Boolean
    }

    data class OnActivatedEvent(val decoration: Decoration, val group: String, val rect: RectF?, val point: PointF?)
}

/** A mark drawn over the text of [locator], e.g. a highlight. */
data class Decoration(
    val id: String,
    val locator: Locator,
    val style: Style,
    val extras: Map<String, Any> = emptyMap(),
) : Parcelable {

    /** How a decoration looks; apps may add their own styles. */
    interface Style : Parcelable {
        data class Highlight(@ColorInt val tint: Int, val isActive: Boolean = false) : Style {
            override fun describeContents() = 0
            override fun writeToParcel(dest: Parcel, flags: Int) {
                dest.writeInt(tint)
                dest.writeInt(if (isActive) 1 else 0)
            }

            companion object {
                @JvmField
                val CREATOR = creator { Highlight(it.readInt(), it.readInt() == 1) }
            }
        }

        data class Underline(@ColorInt val tint: Int, val isActive: Boolean = false) : Style {
            override fun describeContents() = 0
            override fun writeToParcel(dest: Parcel, flags: Int) {
                dest.writeInt(tint)
                dest.writeInt(if (isActive) 1 else 0)
            }

            companion object {
                @JvmField
                val CREATOR = creator { Underline(it.readInt(), it.readInt() == 1) }
            }
        }
    }

    override fun describeContents() = 0

    // Extras are kept as plain values (the app stores a highlight id in them).
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(id)
        dest.writeParcelable(locator, flags)
        dest.writeParcelable(style, flags)
        dest.writeMap(extras)
    }

    companion object {
        @JvmField
        val CREATOR = creator { p ->
            val loader = Decoration::class.java.classLoader
            @Suppress("DEPRECATION", "UNCHECKED_CAST")
            Decoration(
                p.readString()!!,
                p.readParcelable<Locator>(loader)!!,
                p.readParcelable<Style>(loader)!!,
                HashMap<String, Any>().also { p.readMap(it as MutableMap<Any?, Any?>, loader) },
            )
        }
    }
}

internal inline fun <reified T> creator(crossinline read: (Parcel) -> T): Parcelable.Creator<T> =
    object : Parcelable.Creator<T> {
        override fun createFromParcel(source: Parcel): T = read(source)
        override fun newArray(size: Int): Array<T?> = arrayOfNulls(size)
    }

/** The WebView showing one EPUB resource. */
open class R2WebView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : WebView(context, attrs)
