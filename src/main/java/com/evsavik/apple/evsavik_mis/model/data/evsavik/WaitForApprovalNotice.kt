package com.evsavik.apple.evsavik_mis.model.data.evsavik

/**
 * Every field is a non-null String with no default, so each value must be supplied at
 * construction, including dates and flags.
 */
data class WaitForApprovalNotice(
    val num: String,
    val Comp: String,
    val FRL_ID: String,
    val FR_ID: String,
    val Applicant: String,
    val Apply_Date: String,
    val Form_ID: String,
    val Form_NO: String,
    val Form_Name: String,
    val Description: String,
    val FLow_Status: String,
    val Sign_List: String,
    val IsAgent: String,
    val Agent: String,
    val CreatedDate: String,
    val URL: String
)
