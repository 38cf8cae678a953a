/*
 * Carries one meeting record from JSON, keeping date and times as unparsed strings.
 */
package com.evsavik.apple.evsavik_mis.model.data.evsavik

import com.google.gson.annotations.SerializedName

data class ProjectMeetingData(
    val MRB_ID: String,
    @SerializedName("StartDate") val startDate: String,
    @SerializedName("StartTime") val startTime: String,
    @SerializedName("EndTime") val endTime: String,
    @SerializedName("Meeting_Subject") val meeting_Subject: String,
    val MR_NO: String
)
