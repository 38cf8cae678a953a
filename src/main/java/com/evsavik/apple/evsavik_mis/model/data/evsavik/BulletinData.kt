/*
 * Holds one bulletin record as string fields, which Gson reads from JSON and Android components
 * pass to each other as a Parcelable.
 */
package com.evsavik.apple.evsavik_mis.model.data.evsavik

import com.google.gson.annotations.SerializedName

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

/**
 * Parcelize generates the parcel code, and every field defaults to an empty string.
 */
@Parcelize
data class BulletinData(
    val num:String="",
    val bu_no:String="",
    val bu_subject:String="",
    val bu_context:String="",
    val bu_date:String="",
    val bu_sdate:String="",
    val bu_edate:String="",
    val bu_target:String="",
    val bu_file:String="",
    @SerializedName("bu_fileName") val bu_FileName:String="",
    val bu_PublishDept:String=""
) : Parcelable
