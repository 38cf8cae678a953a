/*
 * Holds one job row that Gson fills from JSON, each annotated property reading the key its
 * annotation names, with every value kept as a String.
 */
package com.evsavik.apple.evsavik_mis.model.data.evsavik

import com.google.gson.annotations.SerializedName

/**
 * JI_ID and JR_ID have no annotation, so their JSON keys must match these names exactly; counts
 * arrive as strings and need parsing before arithmetic.
 */
data class JobList( @SerializedName("JobType") val jobType: String,
                    val JI_ID: String,
                    @SerializedName("Proj_ID") val proj_ID: String,
                    @SerializedName("Proj_NO") val proj_NO: String,
                    @SerializedName("Item_Name") val item_Name: String,
                    @SerializedName("DateS_Prelim") val dateS_Prelim: String,
                    @SerializedName("DateE_Prelim") val dateE_Prelim: String,
                    @SerializedName("Cnt_Finish") val cnt_Finish: String,
                    @SerializedName("Cnt_Total") val cnt_Total: String,
                    val JR_ID: String,
                    @SerializedName("Proj_Status") val proj_Status: String,
                    @SerializedName("Job_Progress") val job_Progress: String

) {
}
