/*
 * Describes a meeting room that Gson fills from JSON and that can pass between Android components
 * as either Serializable or Parcelable. writeToParcel flattens the twelve properties in
 * declaration order, and the CREATOR companion rebuilds a room by reading them back in that same
 * order, so the two lists must change together.
 */
package com.evsavik.apple.evsavik_mis.model.data.evsavik

import com.google.gson.annotations.SerializedName

import android.os.Parcel
import android.os.Parcelable
import java.io.Serializable

/**
 * Every property defaults to an empty string, so MeetingRoom() builds an instance without
 * arguments.
 */
data class MeetingRoom(
    val MR_ID: String = "",
    val MR_NO: String = "",
    val MR_Name: String = "",
    val MR_Company: String = "",
    @SerializedName("VideoEqu") val videoEqu: String = "",
    @SerializedName("CapacityCnt") val capacityCnt: String = "",
    @SerializedName("Wireless_Network") val wireless_Network: String = "",
    @SerializedName("Wired_Network") val wired_Network: String = "",
    @SerializedName("ProjectorType") val projectorType: String = "",
    @SerializedName("WhiteboardType") val whiteboardType:String = "",
    @SerializedName("Computer") val computer: String = "",
    @SerializedName("RoomImgPath") val roomImgPath: String =""
):Serializable, Parcelable {
    /**
     * Adding or reordering a property here without the same change in createFromParcel shifts
     * every later value into the wrong field.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(MR_ID)
        parcel.writeString(MR_NO)
        parcel.writeString(MR_Name)
        parcel.writeString(MR_Company)
        parcel.writeString(videoEqu)
        parcel.writeString(capacityCnt)
        parcel.writeString(wireless_Network)
        parcel.writeString(wired_Network)
        parcel.writeString(projectorType)
        parcel.writeString(whiteboardType)
        parcel.writeString(computer)
        parcel.writeString(roomImgPath)
    }

    /**
     * Returns 0 because no file descriptors are written into the Parcel.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Naming the companion CREATOR makes Kotlin emit the static CREATOR field that Android looks
     * up to unparcel this class.
     */
    companion object CREATOR : Parcelable.Creator<MeetingRoom> {
        override fun createFromParcel(parcel: Parcel): MeetingRoom {
            // fields are read back in the order writeToParcel wrote them
            return MeetingRoom(
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!
            )
        }

        /**
         * Used when a Parcel reads an array of rooms, and every slot starts as null.
         */
        override fun newArray(size: Int): Array<MeetingRoom?> {
            return arrayOfNulls(size)
        }
    }
}
