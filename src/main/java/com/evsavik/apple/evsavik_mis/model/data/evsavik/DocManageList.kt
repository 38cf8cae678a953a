package com.evsavik.apple.evsavik_mis.model.data.evsavik

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

/**
 * Every field defaults to an empty string, so the class also has a no-argument constructor.
 * Parcelize generates the Parcelable code from the constructor properties.
 */
@Suppress("PLUGIN_WARNING")
@Parcelize
data class DocManageList(val JobType: String = "",
                         val JI_ID: String = "",
                         val Proj_ID: String = "",
                         val Proj_NO: String = "",
                         val Item_Name: String = ""
) : Parcelable
