/*
 * Maps one project item row from JSON, linking project, item and responsible account.
 */
package com.evsavik.apple.evsavik_mis.model.data.evsavik

import com.google.gson.annotations.SerializedName

data class ProjectTempToWait(
    @SerializedName("Proj_ID") val proj_ID: String,
    @SerializedName("Proj_Name") val proj_Name	: String,
    val JI_ID: String,
    @SerializedName("Item_Name") val item_Name	: String,
    @SerializedName("Response_Account") val response_Account: String,
    val QB_ID	: String
)
