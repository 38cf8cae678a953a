package com.evsavik.apple.evsavik_mis.model.data.evsavik

/**
 * Every field, counts and dates included, is a non-null String, so callers must parse Cnt_Finish
 * and Cnt_Total before doing arithmetic.
 */
data class ManagerList(
    val Proj_ID: String,
    val Proj_Name: String,
    val JI_ID: String,
    val Item_Name: String,
    val Response_Account: String,
    val Response_Name: String,
    val Response_Company: String,
    val DateS_Prelim: String,
    val DateE_Prelim: String,
    val Proj_Status: String,
    val ModifiedDate : String,
    val Cnt_Finish: String,
    val Cnt_Total: String,
    val EmpImg: String
)
