/*
 * Maps one KPI stage row from JSON; only Stage and ImgURL are renamed, so other JSON keys must
 * match the property names exactly.
 */
package com.evsavik.apple.evsavik_mis.model.data.evsavik

import com.google.gson.annotations.SerializedName

/**
 * Score bounds and user counts stay strings and must be parsed before numeric comparison.
 */
data class MyKpiStage(
                @SerializedName("Stage") val stage:String,
                val stdv_Max:String,
                val stdv_Min:String,
                val users:String,
                val users_no:String,
                val users_Score:String,
                @SerializedName("ImgURL") val imgURL:String
                     )
