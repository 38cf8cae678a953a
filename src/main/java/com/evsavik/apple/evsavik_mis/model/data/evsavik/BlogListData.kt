/*
 * Holds one blog list entry that Gson fills from JSON and that Android can pass between components
 * as a Parcelable.
 */
package com.evsavik.apple.evsavik_mis.model.data.evsavik

import com.google.gson.annotations.SerializedName

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

/**
 * Every property defaults to an empty string, so Kotlin also generates a no-argument constructor.
 */
@Parcelize
data class BlogListData(
    val PP_ID: String = "",
    @SerializedName("PaperType_Name") val paperType_Name: String = "",
    @SerializedName("Paper_Subject") val paper_Subject: String = "",
    @SerializedName("Context_Text") val context_Text: String = "",
    val Author: String = "",
    @SerializedName("PictureFile_Main") val pictureFile_Main: String = "",
    @SerializedName("PublishDate") val publishDate: String = ""
): Parcelable
