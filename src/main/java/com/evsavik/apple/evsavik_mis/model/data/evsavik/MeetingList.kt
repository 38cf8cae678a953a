/*
 * Holds one meeting entry read by Gson; annotated properties take capitalized JSON keys, and the
 * others match JSON keys by their own names.
 */
package com.evsavik.apple.evsavik_mis.model.data.evsavik

import com.google.gson.annotations.SerializedName

data class MeetingList(
    val num: String ,
    val MRB_ID: String ,
    @SerializedName("StartDate") val startDate: String ,
    @SerializedName("StartTime") val startTime: String ,
    @SerializedName("EndTime") val endTime: String ,
    @SerializedName("Meeting_Subject") val meeting_Subject: String ,
    val MR_Name: String
)
