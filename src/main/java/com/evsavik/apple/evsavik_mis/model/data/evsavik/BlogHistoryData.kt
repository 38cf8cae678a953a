/*
 * Holds one blog history entry read by Gson; annotated properties take their JSON key from
 * @SerializedName, while PP_ID, PaperType_NO and Author use their exact property names.
 */
package com.evsavik.apple.evsavik_mis.model.data.evsavik

import com.google.gson.annotations.SerializedName

data class BlogHistoryData(
    @SerializedName("DataMonth") val dataMonth: String,
    val PP_ID: String,
    val PaperType_NO: String,
    @SerializedName("PaperType_Name") val paperType_Name: String,
    @SerializedName("Paper_Subject") val paper_Subject: String,
    val Author: String,
    @SerializedName("PictureFile_Main") val pictureFile_Main: String,
    @SerializedName("PublishDate") val publishDate: String
)
