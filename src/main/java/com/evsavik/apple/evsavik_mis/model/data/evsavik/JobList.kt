package com.evsavik.apple.evsavik_mis.model.data.evsavik

/**
 * Every field is a non-null String with no default, so each value must be supplied; counts and
 * dates stay text, not numbers.
 */
data class JobList( val JobType: String,
                    val JI_ID: String,
                    val Proj_ID: String,
                    val Proj_NO: String,
                    val Item_Name: String,
                    val DateS_Prelim: String,
                    val DateE_Prelim: String,
                    val Cnt_Finish: String,
                    val Cnt_Total: String,
                    val JR_ID: String,
                    val Proj_Status: String,
                    val Job_Progress: String

) {
}
