package ir.callarex.app.reader

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.ColorInt
import org.readium.r2.navigator.Decoration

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
    }
}
