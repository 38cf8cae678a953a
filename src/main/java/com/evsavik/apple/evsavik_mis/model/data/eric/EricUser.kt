/*
 * Describes a chat user as an id and four strings, parcelled as one int followed by the strings in
 * declaration order; every field has a default, so EricUser() builds an empty user.
 */
package com.evsavik.apple.evsavik_mis.model.data.eric

import android.os.Parcel
import android.os.Parcelable

data class EricUser(
    var id: Int = 0,
    var name: String = "",
    var email: String = "",
    var username: String = "",
    var original_id: String = ""
) :
    Parcelable {
    /**
     * The fields are non-null Strings, so writeString never writes null and these !! checks hold
     * while the layout matches.
     */
    constructor(parcel: Parcel) : this(
        parcel.readInt(),
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!
    ) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(id)
        parcel.writeString(name)
        parcel.writeString(email)
        parcel.writeString(username)
        parcel.writeString(original_id)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<EricUser> {
        override fun createFromParcel(parcel: Parcel): EricUser {
            return EricUser(parcel)
        }

        override fun newArray(size: Int): Array<EricUser?> {
            return arrayOfNulls(size)
        }
    }
}
