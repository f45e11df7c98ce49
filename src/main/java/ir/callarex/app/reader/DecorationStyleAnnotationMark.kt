package ir.callarex.app.reader

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.ColorInt
import org.readium.r2.navigator.Decoration
import org.readium.r2.navigator.html.HtmlDecorationTemplate

/** The margin mark of a highlight that carries a note; a tap on it opens the note. */
data class DecorationStyleAnnotationMark(@ColorInt val tint: Int) : Decoration.Style {
    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = dest.writeInt(tint)

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<DecorationStyleAnnotationMark> {
            override fun createFromParcel(source: Parcel) = DecorationStyleAnnotationMark(source.readInt())
            override fun newArray(size: Int) = arrayOfNulls<DecorationStyleAnnotationMark>(size)
        }

        /** Draws the mark as a bar of its tint in the page's margin, beside the highlighted lines. */
        fun template() = HtmlDecorationTemplate(
            layout = HtmlDecorationTemplate.Layout.BOUNDS,
            width = HtmlDecorationTemplate.Width.PAGE,
            element = { decoration ->
                val tint = (decoration.style as DecorationStyleAnnotationMark).tint
                """<div><div class="annotation-mark" style="background-color:#%06X"></div></div>""".format(0xFFFFFF and tint)
            },
            stylesheet = ".annotation-mark{position:absolute;top:0;inset-inline-start:1px;width:8px;height:100%;border-radius:4px}",
        )
    }
}
