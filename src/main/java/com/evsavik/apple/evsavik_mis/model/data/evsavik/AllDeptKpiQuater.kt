/*
 * Gson fills one KPI item's score and rate from the JSON keys Item, Score and Rate, and keeps them
 * as strings.
 */
package com.evsavik.apple.evsavik_mis.model.data.evsavik

import com.google.gson.annotations.SerializedName

data class AllDeptKpiQuater(
    @SerializedName("Item") val item: String,
    @SerializedName("Score") val score: String,
    @SerializedName("Rate") val rate: String,
)
