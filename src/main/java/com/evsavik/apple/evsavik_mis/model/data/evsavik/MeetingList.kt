package com.evsavik.apple.evsavik_mis.model.data.evsavik

/**
 * Every field is a String, so dates, times and ids are kept as text and no parsing or validation
 * happens here.
 */
data class MeetingList(
    val num: String ,
    val MRB_ID: String ,
    val StartDate: String ,
    val StartTime: String ,
    val EndTime: String ,
    val Meeting_Subject: String ,
    val MR_Name: String
)
