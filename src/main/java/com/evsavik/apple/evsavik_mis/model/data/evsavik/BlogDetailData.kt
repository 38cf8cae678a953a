package com.evsavik.apple.evsavik_mis.model.data.evsavik

/**
 * No defaults here, unlike BlogContext, so every field including Context must be supplied.
 */
data class BlogDetailData(
    val PaperType_Name: String,
    val Paper_Subject: String,
    val Author: String,
    val PublishDate: String,
    val PictureFile_Main: String,
    val Context: List<BlogContext>,
)
