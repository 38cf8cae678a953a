/*
 * Holds one task row from JSON: item, responder account, name and company, preliminary start and
 * end, project name and status, modified date, image and progress, all as raw strings.
 */
package com.evsavik.apple.evsavik_mis.model.data.evsavik

import com.google.gson.annotations.SerializedName

/**
 * JI_ID and JR_ID have no SerializedName, so Gson matches them by their property names; every
 * other field maps to its annotated key.
 */
data class ManageTaskList(
    val JI_ID: String,
    @SerializedName("Item_Name") val item_Name: String,
    @SerializedName("Response_Account") val response_Account: String,
    @SerializedName("Response_Name") val response_Name: String,
    @SerializedName("Response_Company") val response_Company: String,

    @SerializedName("DateS_Prelim") val dateS_Prelim: String,
    @SerializedName("DateE_Prelim") val dateE_Prelim: String,
    @SerializedName("Proj_Name") val proj_Name: String,
    @SerializedName("Proj_Status") val proj_Status: String,
    @SerializedName("ModifiedDate") val modifiedDate: String,

    val JR_ID: String,
    @SerializedName("EmpImg") val empImg: String,
    @SerializedName("Job_Progress") val job_Progress: String
)
