/*
 * Holds one record parsed by Gson from JSON. Each property is filled from the key named in its
 * SerializedName annotation, so the Kotlin name can change freely, but the annotation string must
 * match the incoming key.
 */
package com.evsavik.apple.evsavik_mis.model.data.evsavik

import com.google.gson.annotations.SerializedName

/**
 * Counts and dates stay as text. JI_ID has no annotation, so Gson matches it by its own field
 * name.
 */
data class ManagerList(
    @SerializedName("Proj_ID") val proj_ID: String,
    @SerializedName("Proj_Name") val proj_Name: String,
    val JI_ID: String,
    @SerializedName("Item_Name") val item_Name: String,
    @SerializedName("Response_Account") val response_Account: String,
    @SerializedName("Response_Name") val response_Name: String,
    @SerializedName("Response_Company") val response_Company: String,
    @SerializedName("DateS_Prelim") val dateS_Prelim: String,
    @SerializedName("DateE_Prelim") val dateE_Prelim: String,
    @SerializedName("Proj_Status") val proj_Status: String,
    @SerializedName("ModifiedDate") val modifiedDate : String,
    @SerializedName("Cnt_Finish") val cnt_Finish: String,
    @SerializedName("Cnt_Total") val cnt_Total: String,
    @SerializedName("EmpImg") val empImg: String
)
