/*
 * Holds the same bulletin fields as BulletinData, but reads the file name from the JSON key
 * "Bu_FileName" instead of "bu_fileName".
 */
package com.evsavik.apple.evsavik_mis.model.data.evsavik

import com.google.gson.annotations.SerializedName

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

/**
 * Parcelize writes and restores every field, and each field defaults to an empty string.
 */
@Parcelize
data class BulletinDataNew(
        val num:String="",
        val bu_no:String="",
        val bu_subject:String="",
        val bu_context:String="",
        val bu_date:String="",
        val bu_sdate:String="",
        val bu_edate:String="",
        val bu_target:String="",
        val bu_file:String="",
        @SerializedName("Bu_FileName") val bu_FileName:String="",
        val bu_PublishDept:String=""
) :Parcelable
