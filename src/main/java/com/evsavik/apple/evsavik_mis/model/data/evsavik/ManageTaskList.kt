package com.evsavik.apple.evsavik_mis.model.data.evsavik

/**
 * All fields, including dates, status and Job_Progress, are kept as Strings; any parsing or
 * ordering by date or progress happens outside this class.
 */
data class ManageTaskList(
    val JI_ID: String,
    val Item_Name: String,
    val Response_Account: String,
    val Response_Name: String,
    val Response_Company: String,

    val DateS_Prelim: String,
    val DateE_Prelim: String,
    val Proj_Name: String,
    val Proj_Status: String,
    val ModifiedDate: String,

    val JR_ID: String,
    val EmpImg: String,
    val Job_Progress: String
)
