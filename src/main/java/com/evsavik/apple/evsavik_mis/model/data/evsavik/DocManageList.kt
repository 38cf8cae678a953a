/*
 * Holds one document-management job entry read from JSON through Gson key names, and is Parcelable
 * so it can travel in Android Intents or Bundles.
 */
package com.evsavik.apple.evsavik_mis.model.data.evsavik

import com.google.gson.annotations.SerializedName

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Suppress("PLUGIN_WARNING")
@Parcelize
data class DocManageList(@SerializedName("JobType") val jobType: String = "",
                         val JI_ID: String = "",
                         @SerializedName("Proj_ID") val proj_ID: String = "",
                         @SerializedName("Proj_NO") val proj_NO: String = "",
                         @SerializedName("Item_Name") val item_Name: String = ""
) : Parcelable
