package com.evsavik.apple.evsavik_mis.model.data.evsavik

/**
 * Every field is a required String; none has a default, so all six must be given.
 */
data class ProjectTempToWait(
    val Proj_ID: String,
    val Proj_Name	: String,
    val JI_ID: String,
    val Item_Name	: String,
    val Response_Account: String,
    val QB_ID	: String
)
