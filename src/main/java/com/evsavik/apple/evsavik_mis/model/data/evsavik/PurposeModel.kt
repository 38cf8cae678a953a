/*
 * Pairs a purpose text with its English form, both read by Gson.
 */
package com.evsavik.apple.evsavik_mis.model.data.evsavik

import com.google.gson.annotations.SerializedName

data class PurposeModel(
    @SerializedName("PurposeTxt") val purposeTxt: String,
    @SerializedName("PurposeEn") val purposeEn: String,
)
