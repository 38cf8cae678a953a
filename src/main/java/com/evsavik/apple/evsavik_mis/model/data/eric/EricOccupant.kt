/*
 * Pairs a user id with a type code and parcels them as two ints, user_id before type, and the
 * constructor reads them back in that same order.
 */
package com.evsavik.apple.evsavik_mis.model.data.eric

import android.os.Parcel
import android.os.Parcelable

data class EricOccupant(
    val user_id:Int,
    val type:Int
):Parcelable{
    constructor(parcel: Parcel) : this(
        parcel.readInt(),parcel.readInt()

    ) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // Both fields are ints, so swapping these writes would silently swap the values on read.
        parcel.writeInt(user_id)
        parcel.writeInt(type)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<EricOccupant> {
        override fun createFromParcel(parcel: Parcel): EricOccupant {
            return EricOccupant(parcel)
        }

        override fun newArray(size: Int): Array<EricOccupant?> {
            return arrayOfNulls(size)
        }
    }
}
