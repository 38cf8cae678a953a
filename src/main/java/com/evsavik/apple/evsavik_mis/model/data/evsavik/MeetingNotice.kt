/*
 * Holds one meeting notification read by Gson; each property comes from the JSON key in its
 * SerializedName annotation, with dates and IDs kept as plain strings.
 */
package com.evsavik.apple.evsavik_mis.model.data.evsavik

import com.google.gson.annotations.SerializedName

data class MeetingNotice(
    @SerializedName("MeetingDate") val meetingDate: String,
    @SerializedName("Meeting_Subject") val meeting_Subject: String,
    @SerializedName("NotifyType") val notifyType: String,
    @SerializedName("CreatedDate") val createdDate: String,
    @SerializedName("RefID") val refID: String,
    @SerializedName("EmpImg") val empImg: String,
    @SerializedName("ND_ID") val nd_ID: String
)
