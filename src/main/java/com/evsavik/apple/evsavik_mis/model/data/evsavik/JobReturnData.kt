/*
 * Holds one job return record with its attachment's URL and names, read from JSON via Gson and
 * passable through Java serialization.
 */
package com.evsavik.apple.evsavik_mis.model.data.evsavik

import com.google.gson.annotations.SerializedName

import java.io.Serializable

/**
 * Every parameter defaults to an empty string, so Kotlin also generates a no-argument constructor
 * and keys missing from the JSON stay empty; unannotated properties use their own names as keys.
 */
data class JobReturnData(
     @SerializedName("FileURL") val fileURL : String ="",
     @SerializedName("AttFileName_Ori") val attFileName_Ori : String ="",
     @SerializedName("AttFileName") val attFileName : String ="",
     val JR_ID : String ="",
     @SerializedName("RefID") val refID : String ="",
     @SerializedName("Return_Subject") val return_Subject : String ="",
     @SerializedName("Return_Context") val return_Context : String ="",
     @SerializedName("Return_Progress") val return_Progress : String ="",
     @SerializedName("CreatedDate") val createdDate : String ="",
     @SerializedName("CreatedBy") val createdBy : String ="",
     @SerializedName("ModifiedDate") val modifiedDate : String ="",
     val ModifiedBy : String ="",
     val UID : String ="",
     val JobOwner : String =""
): Serializable
