package com.evsavik.apple.evsavik_mis.model.data.evsavik

//KPI 項目
data class KpiItem(
	val KPI_ID: String,
	val KPI_Item: String,
	val KPI_Desc: String,
	val BelongTo: String,
	val PercentOf: String,
	val StdValue: String
)
