/*
 * Carries one chat message across Android Parcels, with a nested parent message, the sender,
 * readers and attachments in a fixed order. The parcel constructor reads fields in exactly the
 * sequence writeToParcel writes them, so both must change together. Dialog-related properties are
 * not stored: each access looks up dialog_id through EricDialogHolder.
 */
package com.evsavik.apple.evsavik_mis.model.data.eric

import android.os.Parcel
import android.os.Parcelable
import com.evsavik.apple.evsavik_mis.enums.ChatRoomType
import com.evsavik.apple.evsavik_mis.helper.eric.EricDialogHolder
import java.util.Date

data class EricMessage(
    val id: Int,
    val created_at: Date,
    val revoke_at: Date? = null,
    val user_id: Int,
    val dialog_id: Int,
    var body: String,
    var type: Int,
    val parent_node: EricMessage? = null,
    val user: EricUser,
    val read: ArrayList<EricReader>,
    val attachments: ArrayList<EricAttachments>
) :
    Parcelable {
    /**
     * Looked up on every read, never cached; null when the holder returns nothing for the string
     * form of dialog_id.
     */
    val dialog: EricDialog? get() {
        return EricDialogHolder.getChatDialogById(dialog_id.toString())
    }
    /**
     * Returns an empty string when either the dialog or its name is null.
     */
    fun getAnonymousName():String{
        return EricDialogHolder.getChatDialogById(dialog_id.toString())?.name?:""
    }

    /**
     * Maps the dialog's type code to a ChatRoomType; with no dialog found, falls back to
     * ChatRoomType.Normal.
     */
    val chatRoomType: ChatRoomType get() {
        return EricDialogHolder.getChatDialogById(dialog_id.toString())?.run{
            ChatRoomType.getChatRoomTypeByDialogTypeCode(this.type)
        }?: ChatRoomType.Normal
    }

    /**
     * Reads in write order; a null created_at or body coming back makes the cast or the !! throw.
     */
    constructor(parcel: Parcel) : this(
        parcel.readInt(),
        parcel.readSerializable() as Date,
        parcel.readSerializable() as Date?,
        parcel.readInt(),
        parcel.readInt(),
        parcel.readString()!!,
        parcel.readInt(),
        if (parcel.readInt() == 0) null else EricMessage.CREATOR.createFromParcel(parcel),
        EricUser.CREATOR.createFromParcel(parcel) ,
        arrayListOf<EricReader>().apply {
            // Each list starts with its count, e.g. a 2 means one int followed by two EricReader
            // records; a 0 gives an empty list.
            val size = parcel.readInt()
            repeat(size){
                add(EricReader.CREATOR.createFromParcel(parcel))
            }
        },
        arrayListOf<EricAttachments>().apply {
            val size = parcel.readInt()
            repeat(size){
                add(EricAttachments.CREATOR.createFromParcel(parcel))
            }
        }
        ) {

    }

    /**
     * The order of writes here is the layout the parcel constructor expects.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(id)
        parcel.writeSerializable(created_at)
        parcel.writeSerializable(revoke_at)
        parcel.writeInt(user_id)
        parcel.writeInt(dialog_id)
        parcel.writeString(body)
        parcel.writeInt(type)
        // presence flag followed by the parent message itself
        if (parent_node != null) {
            parcel.writeInt(1)
            // Written recursively, so a chain of replies is laid out depth-first inside the same
            // parcel.
            parent_node.writeToParcel(parcel, 0)
        } else {
            parcel.writeInt(0)
        }
        // Written with no presence flag because user is non-null.
        user.writeToParcel(parcel, 0)
        parcel.writeInt(read.size)
        for (reader in read) {
            reader.writeToParcel(parcel, 0)
        }
        parcel.writeInt(attachments.size)
        for (attachment in attachments) {
            attachment.writeToParcel(parcel, 0)
        }

    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<EricMessage> {
        override fun createFromParcel(parcel: Parcel): EricMessage {
            return EricMessage(parcel)
        }

        override fun newArray(size: Int): Array<EricMessage?> {
            return arrayOfNulls(size)
        }
    }
}
