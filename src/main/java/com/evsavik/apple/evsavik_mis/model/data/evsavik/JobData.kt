package com.evsavik.apple.evsavik_mis.model.data.evsavik

import java.io.Serializable

/**
 * Every field defaults to an empty string, so the no-argument constructor exists and absent values
 * read as "" rather than null. Item_Context and Interrupt_Reason are the only mutable fields;
 * Serializable lets instances travel in Bundles or Intents.
 */
data class JobData(
    val FileURL: String="",
    val AttFileName_Ori: String="",
    val AttFileName: String="",
    val PM_Account: String="",
    val PM_Company: String="",
    val JI_ID: String="",
    val Proj_NO: String="",
    val Item_Name: String="",
    var Item_Context: String="",
    val Proj_Status: String="",
    val Response_Account: String="",
    val Response_Company: String="",
    val Response_Name: String="",
    val IsAssign: String="",
    val SendDate_ConfNotice: String="",
    val ConfirmDate: String="",
    var Interrupt_Reason: String="",
    val  DateS_Prelim: String="",
    val DateE_Prelim: String="",
    val DateS_Real: String="",
    val DateE_Real: String="",
    val CreatedDate: String="",
    val CreatedBy: String="",
    val ModifiedDate: String="",
    val ModifiedBy: String="",
    val UID: String="",
    val Proj_ID: String="",
    val FinishDate: String="",
    val CreatedCompany: String= "",
    val MRB_ID: String= ""
):Serializable
