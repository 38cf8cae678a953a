/*
 * Holds one form awaiting approval as Gson reads it from JSON; annotated properties take
 * capitalized keys, the others must match their names exactly.
 */
package com.evsavik.apple.evsavik_mis.model.data.evsavik

import com.google.gson.annotations.SerializedName

/**
 * No parameter has a default, so there is no no-argument constructor, and a missing JSON key can
 * leave a non-null String property null.
 */
data class WaitForApprovalNotice(
    val num: String,
    @SerializedName("Comp") val comp: String,
    val FRL_ID: String,
    val FR_ID: String,
    @SerializedName("Applicant") val applicant: String,
    @SerializedName("Apply_Date") val apply_Date: String,
    @SerializedName("Form_ID") val form_ID: String,
    @SerializedName("Form_NO") val form_NO: String,
    @SerializedName("Form_Name") val form_Name: String,
    @SerializedName("Description") val description: String,
    val FLow_Status: String,
    val Sign_List: String,
    val IsAgent: String,
    val Agent: String,
    @SerializedName("CreatedDate") val createdDate: String,
    val URL: String
)
