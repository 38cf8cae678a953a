/*
 * Holds an ID, a logo image name and an item string for one entry, which Gson maps from JSON.
 */
package com.evsavik.apple.evsavik_mis.model.data.evsavik

import com.google.gson.annotations.SerializedName

data class DiscountInner(
    val WF_ID:String,
    @SerializedName("ImgName_Logo") val imgName_Logo:String,
    @SerializedName("DataItem") val dataItem:String
    )
