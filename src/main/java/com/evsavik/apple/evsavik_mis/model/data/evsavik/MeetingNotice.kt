package com.evsavik.apple.evsavik_mis.model.data.evsavik

/**
 * All fields are plain Strings; dates and ids stay unparsed text, and no value is checked here.
 */
data class MeetingNotice(
    val MeetingDate: String,
    val Meeting_Subject: String,
    val NotifyType: String,
    val CreatedDate: String,
    val RefID: String,
    val EmpImg: String,
    val ND_ID: String
)
