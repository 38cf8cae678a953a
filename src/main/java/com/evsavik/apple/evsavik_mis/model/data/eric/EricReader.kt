/*
 * Holds the id of a user who has read a message and parcels it as a single int; EricMessage writes
 * a list of these after their count.
 */
package com.evsavik.apple.evsavik_mis.model.data.eric

import android.os.Parcel
import android.os.Parcelable

data class EricReader(
    val user_id:Int
):Parcelable{

    /**
     * Reads the one int written below.
     */
    constructor(parcel: Parcel) : this(
        parcel.readInt()

    ) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(user_id)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<EricReader> {
        override fun createFromParcel(parcel: Parcel): EricReader {
            return EricReader(parcel)
        }

        override fun newArray(size: Int): Array<EricReader?> {
            return arrayOfNulls(size)
        }
    }
}
