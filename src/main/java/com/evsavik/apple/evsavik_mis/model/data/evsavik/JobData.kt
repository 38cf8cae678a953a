/*
 * Holds one job record as Gson reads or writes it from JSON. Properties tagged with
 * @SerializedName take that exact key, and the untagged ones such as PM_Account or UID use their
 * own names as keys. Every value, dates included, stays the raw string from the data, with no
 * parsing or checking.
 */
package com.evsavik.apple.evsavik_mis.model.data.evsavik

import com.google.gson.annotations.SerializedName

import java.io.Serializable

/**
 * Every parameter has a default, so Kotlin also generates a no-argument constructor, and keys
 * missing from the JSON leave an empty string rather than null. Only item_Context and
 * interrupt_Reason are var, so they alone can change after parsing. Serializable lets a whole
 * instance go through Java serialization.
 */
data class JobData(
    @SerializedName("FileURL") val fileURL: String="",
    @SerializedName("AttFileName_Ori") val attFileName_Ori: String="",
    @SerializedName("AttFileName") val attFileName: String="",
    val PM_Account: String="",
    val PM_Company: String="",
    val JI_ID: String="",
    @SerializedName("Proj_NO") val proj_NO: String="",
    @SerializedName("Item_Name") val item_Name: String="",
    @SerializedName("Item_Context") var item_Context: String="",
    @SerializedName("Proj_Status") val proj_Status: String="",
    @SerializedName("Response_Account") val response_Account: String="",
    @SerializedName("Response_Company") val response_Company: String="",
    @SerializedName("Response_Name") val response_Name: String="",
    val IsAssign: String="",
    val SendDate_ConfNotice: String="",
    val ConfirmDate: String="",
    @SerializedName("Interrupt_Reason") var interrupt_Reason: String="",
    @SerializedName("DateS_Prelim") val  dateS_Prelim: String="",
    @SerializedName("DateE_Prelim") val dateE_Prelim: String="",
    @SerializedName("DateS_Real") val dateS_Real: String="",
    @SerializedName("DateE_Real") val dateE_Real: String="",
    @SerializedName("CreatedDate") val createdDate: String="",
    @SerializedName("CreatedBy") val createdBy: String="",
    @SerializedName("ModifiedDate") val modifiedDate: String="",
    val ModifiedBy: String="",
    val UID: String="",
    @SerializedName("Proj_ID") val proj_ID: String="",
    val FinishDate: String="",
    val CreatedCompany: String= "",
    val MRB_ID: String= ""
):Serializable
