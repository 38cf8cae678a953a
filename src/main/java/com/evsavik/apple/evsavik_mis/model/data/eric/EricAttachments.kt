/*
 * Carries four attachment strings across Android Parcel boundaries. writeToParcel emits path,
 * name, size and mime_type in that order, and the Parcel constructor reads them back in the same
 * order.
 */
package com.evsavik.apple.evsavik_mis.model.data.eric

import android.os.Parcel
import android.os.Parcelable

data class EricAttachments(
    val path: String,
    val name: String,
    val size: String,
    val mime_type: String
) : Parcelable {
    /**
     * Each readString()!! throws NullPointerException if the parcel holds a null string at that
     * position, so the reads depend on all four fields having been written non-null.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!
    ) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(path)
        parcel.writeString(name)
        parcel.writeString(size)
        parcel.writeString(mime_type)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<EricAttachments> {
        override fun createFromParcel(parcel: Parcel): EricAttachments {
            return EricAttachments(parcel)
        }

        override fun newArray(size: Int): Array<EricAttachments?> {
            return arrayOfNulls(size)
        }
    }
}
