/*
 * Makes the catalog Parcelable by hand, so writeToParcel and createFromParcel must agree on the
 * order id, title, href, type.
 */
package ir.callarex.app.data.model

import android.os.Parcel
import android.os.Parcelable

/** An OPDS feed to open; handed between screens in navigation arguments. */
data class Catalog(
    val id: Int? = null,
    val title: String,
    val href: String,
    val type: Int
) : Parcelable {

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // writeValue records a null id as well, which readValue restores as null.
        dest.writeValue(id)
        dest.writeString(title)
        dest.writeString(href)
        dest.writeInt(type)
    }

    companion object CREATOR : Parcelable.Creator<Catalog> {
        /**
         * A null title or href read back becomes an empty string.
         */
        override fun createFromParcel(source: Parcel): Catalog = Catalog(
            source.readValue(Int::class.java.classLoader) as Int?,
            source.readString().orEmpty(),
            source.readString().orEmpty(),
            source.readInt()
        )

        override fun newArray(size: Int): Array<Catalog?> = arrayOfNulls(size)
    }
}
