package com.evsavik.apple.evsavik_mis.model.data.evsavik

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

/**
 * Every field defaults to an empty string, so the no-argument constructor is usable, and all
 * values stay strings, including numeric-looking ones, leaving parsing to callers.
 */
@Parcelize
data class MyKpiData(
                    val BelongYear:String="",
                    val BelongMonth:String="",
                    val KPI_ID:String="",
                    val KPI_Item:String="",
                    val KPI_Desc:String="",
                    val UseQuarter:String="",
                    val PercentOf:String="",
                    val StdValue:String="",
                    val GetValue:String=""
) : Parcelable
