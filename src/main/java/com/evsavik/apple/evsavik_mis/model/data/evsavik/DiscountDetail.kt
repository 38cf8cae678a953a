/*
 * Holds a discount's text, image and attachment names, date range and URL path, all as strings
 * read by Gson.
 */
package com.evsavik.apple.evsavik_mis.model.data.evsavik

import com.google.gson.annotations.SerializedName

data class DiscountDetail(
   val item_Subject:String,
    @SerializedName("ImgName_Context") val imgName_Context:String,
    @SerializedName("Context") val context:String,
    @SerializedName("AttachFileName") val attachFileName:String,
    @SerializedName("DateS") val dateS:String,
    @SerializedName("DateE") val dateE:String,
    val URLPath:String
)
