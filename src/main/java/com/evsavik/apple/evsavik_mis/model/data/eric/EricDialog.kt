/*
 * Parcels a chat dialog's summary, including its occupant list and last-message details, writing
 * fields in a fixed order that createFromParcel reads back in the same sequence.
 */
package com.evsavik.apple.evsavik_mis.model.data.eric

import android.os.Parcel
import android.os.Parcelable
import java.util.Date

data class EricDialog (

    val id: Int,
    var name: String?,
    val type: Int,
    var photo: String?,
    var occupant: ArrayList<EricOccupant>,

    var unread_messages_count: Int,

    var last_message_date_sent: Date?,
    var last_message: String?,
    var last_message_user_id: Int

) : Parcelable, TransferChatContent {
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(id)
        parcel.writeString(name)
        parcel.writeInt(type)
        parcel.writeString(photo)
        // The occupant count is written before the occupant records so the reader knows how many
        // to read; with three occupants the parcel holds 3 followed by three records.
        parcel.writeInt(occupant.size)
        for (item in occupant) {
            item.writeToParcel(parcel, 0)
        }
        parcel.writeInt(unread_messages_count)
        // writeSerializable accepts a null date, which readSerializable returns as null and the
        // Date? cast keeps.
        parcel.writeSerializable(last_message_date_sent)
        parcel.writeString(last_message)
        parcel.writeInt(last_message_user_id)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<EricDialog> {
        override fun createFromParcel(parcel: Parcel): EricDialog {
            val id = parcel.readInt()
            val name = parcel.readString()
            val type = parcel.readInt()
            val photo = parcel.readString()
            val occupantSize = parcel.readInt()
            val occupant = ArrayList<EricOccupant>(occupantSize)
            // For a count of zero the range 1..0 is empty, so no occupant is read and the list
            // stays empty.
            for (occupantItem in 1..occupantSize) {
                occupant.add(EricOccupant.createFromParcel(parcel))
            }
            val unread_messages_count = parcel.readInt()
            val last_message_date_sent = parcel.readSerializable() as Date?
            val last_message = parcel.readString()
            val last_message_user_id = parcel.readInt()

            return EricDialog(id, name, type, photo, occupant, unread_messages_count,
                last_message_date_sent, last_message, last_message_user_id)
        }

        override fun newArray(size: Int): Array<EricDialog?> {
            return arrayOfNulls(size)
        }
    }
}
