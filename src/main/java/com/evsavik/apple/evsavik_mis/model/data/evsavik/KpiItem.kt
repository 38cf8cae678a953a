package com.evsavik.apple.evsavik_mis.model.data.evsavik

import com.google.gson.annotations.SerializedName

//KPI 項目
data class KpiItem(
	val KPI_ID: String,
	val KPI_Item: String,
	val KPI_Desc: String,
	val BelongTo: String,
	@SerializedName("PercentOf") val percentOf: String,
	val StdValue: String
)
