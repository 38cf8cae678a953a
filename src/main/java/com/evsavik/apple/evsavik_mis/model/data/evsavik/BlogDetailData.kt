/*
 * Gson builds a blog post's header fields and its ordered list of BlogContext blocks from a single
 * JSON object.
 */
package com.evsavik.apple.evsavik_mis.model.data.evsavik

import com.google.gson.annotations.SerializedName

/**
 * These fields have no defaults, so there is no no-argument constructor, and Gson can leave absent
 * keys null despite the non-null types.
 */
data class BlogDetailData(
    @SerializedName("PaperType_Name") val paperType_Name: String,
    @SerializedName("Paper_Subject") val paper_Subject: String,
    val Author: String,
    @SerializedName("PublishDate") val publishDate: String,
    @SerializedName("PictureFile_Main") val pictureFile_Main: String,
    @SerializedName("Context") val context: List<BlogContext>,
)
