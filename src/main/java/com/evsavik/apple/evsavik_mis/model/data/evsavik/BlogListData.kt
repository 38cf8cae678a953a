package com.evsavik.apple.evsavik_mis.model.data.evsavik

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

/**
 * Parcelize generates the Parcelable code from these constructor properties, so adding or
 * reordering them changes the parcel layout. Empty defaults allow construction without arguments.
 */
@Parcelize
data class BlogListData(
    val PP_ID: String = "",
    val PaperType_Name: String = "",
    val Paper_Subject: String = "",
    val Context_Text: String = "",
    val Author: String = "",
    val PictureFile_Main: String = "",
    val PublishDate: String = ""
): Parcelable
