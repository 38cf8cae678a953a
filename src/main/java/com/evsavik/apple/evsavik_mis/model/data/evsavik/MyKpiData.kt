/*
 * Holds one KPI record decoded by Gson and, through @Parcelize, lets it be passed between Android
 * components. Every value, including year and standard, is kept as a String.
 */
package com.evsavik.apple.evsavik_mis.model.data.evsavik

import com.google.gson.annotations.SerializedName

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

/**
 * Every constructor parameter has a default, so Kotlin adds a no-argument constructor and a key
 * missing from the JSON leaves that property as an empty string.
 */
@Parcelize
data class MyKpiData(
                    val BelongYear:String="",
                    @SerializedName("BelongMonth") val belongMonth:String="",
                    val KPI_ID:String="",
                    val KPI_Item:String="",
                    val KPI_Desc:String="",
                    val UseQuarter:String="",
                    @SerializedName("PercentOf") val percentOf:String="",
                    val StdValue:String="",
                    @SerializedName("GetValue") val getValue:String=""
) : Parcelable
