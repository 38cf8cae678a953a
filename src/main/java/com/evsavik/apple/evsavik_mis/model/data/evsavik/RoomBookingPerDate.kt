package com.evsavik.apple.evsavik_mis.model.data.evsavik

import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlinx.android.parcel.Parcelize

/**
 * One booking of a room on one date, as Meeting/GetMeetingData_OneDay_EachRoom sends it. Times are
 * HH:mm steps (keys of numbersMap); BookingOwner ends with "-" and the owner's name.
 */
@Parcelize
data class RoomBookingPerDate(
    val MRB_ID: String = "",
    val MR_NO: String = "",
    val MR_Company: String = "",
    @SerializedName("BookingOwner") val bookingOwner: String = "",
    @SerializedName("MeetingPurpose") val meetingPurpose: String = "",
    @SerializedName("StartDate") val startDate: String = "",
    @SerializedName("StartTime") val startTime: String = "",
    @SerializedName("EndTime") val endTime: String = "",
    @SerializedName("EmpPic") val empPic: String = ""
) : Parcelable
