package com.evsavik.apple.evsavik_mis.model.data.evsavik

/**
 * Every field defaults to an empty string, so an instance can be built with no arguments.
 */
data class AllEachDeptKpiMonthly(
    val BelongYear: String = "",
    val BelongMonth: String = "",
    val KPI_ID: String = "",
    val KPI_Item: String = "",
    val KPI_Desc: String = "",
    val UseQuarter: String = "",
    val PercentOf: String = "",
    val StdValue: String = "",
    val GetValue: String = "",
)
