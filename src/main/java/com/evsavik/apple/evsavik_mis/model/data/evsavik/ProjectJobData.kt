package com.evsavik.apple.evsavik_mis.model.data.evsavik

/**
 * 專案工項資料
 */
data class ProjectJobData(
    val JI_ID: String,
    val Item_Name: String,
    val Response_Company: String,
    val Response_Account: String,
    val Response_Name: String,
    val Proj_Status: String,
    val DateS_Prelim: String,
    val DateE_Prelim: String,
    val DateS_Real: String,
    val DateE_Real: String,
    val JR_ID: String,
    val Job_Progress: String,
    val EmpImg: String,
    val QB_ID: String
)
