/*
 * Holds one notice record that Gson reads from JSON. Each @SerializedName binds a property to its
 * server key, so the Kotlin names can differ from the wire names. All values, dates included, stay
 * as raw strings and are never parsed.
 */
package com.evsavik.apple.evsavik_mis.model.data.evsavik

import com.google.gson.annotations.SerializedName

data class NoticeList(@SerializedName("JobType") val jobType:String,
                      @SerializedName("Proj_Name") val proj_Name:String,
                      @SerializedName("Item_Name") val item_Name:String,
                      @SerializedName("DateS_Prelim") val dateS_Prelim:String,
                      @SerializedName("DateE_Prelim") val dateE_Prelim:String,
                      @SerializedName("RecordDate") val recordDate:String,
                      @SerializedName("CreatedBy") val createdBy:String,
                      val CreatedCompany:String,
                      @SerializedName("NotifySubject") val notifySubject:String,
                      @SerializedName("NotifyContext") val notifyContext:String,
                      @SerializedName("RefID") val refID: String,
                      @SerializedName("EmpImg") val empImg: String,
                      @SerializedName("ND_ID") val nd_ID: String,
                      @SerializedName("NotifyItem_Detail") val notifyItem_Detail:String)
