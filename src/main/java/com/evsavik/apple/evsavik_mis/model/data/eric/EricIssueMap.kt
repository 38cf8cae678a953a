/*
 * Parcels an issue mapping of five strings and one integer id. Fields are written as account,
 * userName, qbName, id, originalID and QB_ID, an order the Parcel constructor mirrors exactly.
 */
package com.evsavik.apple.evsavik_mis.model.data.eric

import android.os.Parcel
import android.os.Parcelable

data class EricIssueMap(
    var account: String,
    var userName: String,
    var qbName: String,
    var id: Int,
    var originalID: String,
    var QB_ID: String
) : Parcelable {
    /**
     * The readInt for id sits fourth to match writeInt(id); every string read uses !!, so a null
     * string in the parcel throws NullPointerException here.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readInt(),
        parcel.readString()!!,
        parcel.readString()!!
    ) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(account)
        parcel.writeString(userName)
        parcel.writeString(qbName)
        parcel.writeInt(id)
        parcel.writeString(originalID)
        parcel.writeString(QB_ID)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<EricIssueMap> {
        override fun createFromParcel(parcel: Parcel): EricIssueMap {
            return EricIssueMap(parcel)
        }

        override fun newArray(size: Int): Array<EricIssueMap?> {
            return arrayOfNulls(size)
        }
    }
}
