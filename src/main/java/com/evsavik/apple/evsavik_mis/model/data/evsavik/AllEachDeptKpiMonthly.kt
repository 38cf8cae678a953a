/*
 * Gson maps one monthly KPI row onto strings, and fields without annotations match JSON keys by
 * their own names.
 */
package com.evsavik.apple.evsavik_mis.model.data.evsavik

import com.google.gson.annotations.SerializedName

/**
 * Every field defaults to an empty string, so Kotlin generates a no-argument constructor and keys
 * missing from the JSON keep that default.
 */
data class AllEachDeptKpiMonthly(
    val BelongYear: String = "",
    @SerializedName("BelongMonth") val belongMonth: String = "",
    val KPI_ID: String = "",
    val KPI_Item: String = "",
    val KPI_Desc: String = "",
    val UseQuarter: String = "",
    @SerializedName("PercentOf") val percentOf: String = "",
    val StdValue: String = "",
    @SerializedName("GetValue") val getValue: String = "",
)
