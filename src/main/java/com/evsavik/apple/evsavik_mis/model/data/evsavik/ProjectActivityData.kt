/*
 * Describes one project activity entry read by Gson, with the creator, modifier, owner and image
 * fields kept as strings.
 */
package com.evsavik.apple.evsavik_mis.model.data.evsavik

import com.google.gson.annotations.SerializedName

data class ProjectActivityData(
    val DataType: String,
    @SerializedName("RefID") val refID: String,
    @SerializedName("Active_Subject") val active_Subject: String,
    @SerializedName("CreatedDate") val createdDate: String,
    @SerializedName("CreatedBy") val createdBy: String,

    @SerializedName("ModifiedDate") val modifiedDate:String,
    val ModifiedBy:String,
     val UID:String,
     val OwnerCompany:String,
    @SerializedName("ImgURL") val imgURL:String,
    @SerializedName("Emp_ImgFile") val emp_ImgFile:String
    )
