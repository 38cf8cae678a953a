package com.evsavik.apple.evsavik_mis.model.data.evsavik

//KPI 可管理部門
data class KpiManageDept(
	val DeptID: String,
	val DeptName: String
)
