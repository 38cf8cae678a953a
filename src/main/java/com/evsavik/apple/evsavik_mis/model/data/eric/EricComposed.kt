/*
 * Pairs a dialog with a message and parcels them as one record, writing the dialog's fields
 * followed directly by the message's fields.
 */
package com.evsavik.apple.evsavik_mis.model.data.eric

import android.os.Parcel
import android.os.Parcelable

data class EricComposed(val dialog: EricDialog, val message: EricMessage) : Parcelable {
    // Nested objects are written inline, without class name headers
    constructor(parcel: Parcel) : this(
        EricDialog.createFromParcel(parcel),
        EricMessage.createFromParcel(parcel)) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        dialog.writeToParcel(parcel, 0)
        message.writeToParcel(parcel, 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<EricComposed> {
        override fun createFromParcel(parcel: Parcel): EricComposed {
            return EricComposed(parcel)
        }

        override fun newArray(size: Int): Array<EricComposed?> {
            return arrayOfNulls(size)
        }
    }
}
