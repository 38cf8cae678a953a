/*
 * Bundles one dialog with its messages for parceling: the dialog record comes first, then a
 * message count, then each message in list order.
 */
package com.evsavik.apple.evsavik_mis.model.data.eric

import android.os.Parcel
import android.os.Parcelable

data class EricReadComposed(
    val dialog:EricDialog,
    val messages:ArrayList<EricMessage>
):Parcelable{
    constructor(parcel: Parcel) : this(
        EricDialog.CREATOR.createFromParcel(parcel) ,
        messages = ArrayList<EricMessage>()
    .apply {
        // Must be read right after the dialog record, mirroring writeToParcel; a count of zero
        // yields an empty list.
        val size = parcel.readInt()
        repeat(size){
            add(EricMessage.CREATOR.createFromParcel(parcel))
        }
    }) {

    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // Delegates to the nested writers, so their layouts become part of this one.
        dialog.writeToParcel(dest, 0)
        dest.writeInt(messages.size)
        for (message in messages) {
            message.writeToParcel(dest, 0)
        }

    }
    companion object CREATOR : Parcelable.Creator<EricReadComposed> {
        override fun createFromParcel(parcel: Parcel): EricReadComposed {
            return EricReadComposed(parcel)
        }

        override fun newArray(size: Int): Array<EricReadComposed?> {
            return arrayOfNulls(size)
        }
    }
}
