package com.evsavik.apple.evsavik_mis.model.data.evsavik

/**
 * Every field is a non-null String, so parsed data missing any key must be defaulted before
 * construction.
 */
data class FormData(
    val num: String,
    val comp: String,
    val FRL_ID: String,
    val FR_ID: String,
    val Applicant: String,
    val Apply_Date: String,
    val Form_ID: String,
    val Form_NO: String,
    val Form_Name: String,
    val context: String,
    val sign_Status: String,

    val CreatedDate: String,
    val URL: String


)
