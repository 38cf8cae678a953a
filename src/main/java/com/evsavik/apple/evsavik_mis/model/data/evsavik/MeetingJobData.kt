/*
 * Holds one job record parsed by Gson. Shared fields use the same key names as ManagerList, and it
 * adds real start and end dates, a JR_ID and a progress value.
 */
package com.evsavik.apple.evsavik_mis.model.data.evsavik

import com.google.gson.annotations.SerializedName

/**
 * JI_ID and JR_ID carry no annotation, so Gson reads keys spelled exactly as those field names.
 */
data class MeetingJobData(
    val JI_ID: String,
    @SerializedName("Item_Name") val item_Name: String,
    @SerializedName("Response_Company") val response_Company: String,
    @SerializedName("Response_Account") val response_Account: String,
    @SerializedName("Response_Name") val response_Name: String,
    @SerializedName("Proj_Status") val proj_Status: String,
    @SerializedName("DateS_Prelim") val dateS_Prelim: String,
    @SerializedName("DateE_Prelim") val dateE_Prelim: String,
    @SerializedName("DateS_Real") val dateS_Real: String,
    @SerializedName("DateE_Real") val dateE_Real: String,
    val JR_ID: String,
    @SerializedName("Job_Progress") val job_Progress: String,
    @SerializedName("EmpImg") val empImg: String
)
