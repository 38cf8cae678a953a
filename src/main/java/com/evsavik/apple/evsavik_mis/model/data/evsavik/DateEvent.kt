package com.evsavik.apple.evsavik_mis.model.data.evsavik

/**
 * Dates and times stay as raw strings; all eleven fields are non-null and compared for equality.
 */
data class DateEvent(
    val ItemType:String,
    val Ref_ID : String,
    val StartDate : String,
    val EndDate : String,
    val StartTime : String,
    val EndTime: String,
    val Subject: String,
    val MR_NO: String,
    val MR_Name: String,
    val Proj_Name: String,
    val Permission: String
)
