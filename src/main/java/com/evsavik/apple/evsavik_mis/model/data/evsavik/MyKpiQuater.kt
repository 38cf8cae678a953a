/*
 * Maps one quarterly KPI row from JSON through Gson, keeping Item, Score and Rate as strings.
 */
package com.evsavik.apple.evsavik_mis.model.data.evsavik

import com.google.gson.annotations.SerializedName

data class MyKpiQuater(
                @SerializedName("Item") val item:String,
                @SerializedName("Score") val score:String,
                @SerializedName("Rate") val rate:String
                       )
