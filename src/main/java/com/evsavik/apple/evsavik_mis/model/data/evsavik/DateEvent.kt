/*
 * Holds one dated item read from JSON by Gson, with its start and end dates and times kept as
 * unparsed strings.
 */
package com.evsavik.apple.evsavik_mis.model.data.evsavik

import com.google.gson.annotations.SerializedName

data class DateEvent(
    @SerializedName("ItemType") val itemType:String,
    @SerializedName("Ref_ID") val ref_ID : String,
    @SerializedName("StartDate") val startDate : String,
    @SerializedName("EndDate") val endDate : String,
    @SerializedName("StartTime") val startTime : String,
    @SerializedName("EndTime") val endTime: String,
    @SerializedName("Subject") val subject: String,
    val MR_NO: String,
    val MR_Name: String,
    @SerializedName("Proj_Name") val proj_Name: String,
    val Permission: String
)
