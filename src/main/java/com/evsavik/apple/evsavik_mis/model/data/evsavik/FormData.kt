/*
 * Holds one form record decoded by Gson, with every value, dates included, kept as a String.
 */
package com.evsavik.apple.evsavik_mis.model.data.evsavik

import com.google.gson.annotations.SerializedName

/**
 * Annotated properties read capitalized JSON keys, while the others match keys spelled exactly as
 * the property.
 */
data class FormData(
    val num: String,
    val comp: String,
    val FRL_ID: String,
    val FR_ID: String,
    @SerializedName("Applicant") val applicant: String,
    @SerializedName("Apply_Date") val apply_Date: String,
    @SerializedName("Form_ID") val form_ID: String,
    @SerializedName("Form_NO") val form_NO: String,
    @SerializedName("Form_Name") val form_Name: String,
    val context: String,
    val sign_Status: String,

    @SerializedName("CreatedDate") val createdDate: String,
    val URL: String


)
