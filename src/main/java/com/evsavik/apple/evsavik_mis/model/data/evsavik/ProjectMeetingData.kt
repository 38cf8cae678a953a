package com.evsavik.apple.evsavik_mis.model.data.evsavik

/**
 * All fields are non-null strings with no defaults, so each must be supplied when constructing.
 */
data class ProjectMeetingData(
    val MRB_ID: String,
    val StartDate: String,
    val StartTime: String,
    val EndTime: String,
    val Meeting_Subject: String,
    val MR_NO: String
)
