package com.evsavik.apple.evsavik_mis.model.data.evsavik

/**
 * Every field is a non-null String with no default, so a missing value fails construction instead
 * of becoming empty.
 */
data class BlogHistoryData(
    val DataMonth: String,
    val PP_ID: String,
    val PaperType_NO: String,
    val PaperType_Name: String,
    val Paper_Subject: String,
    val Author: String,
    val PictureFile_Main: String,
    val PublishDate: String
)
