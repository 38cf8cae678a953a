package com.evsavik.apple.evsavik_mis.model.data.evsavik

import com.google.gson.annotations.SerializedName

//KPI 可管理部門
data class KpiManageDept(
	@SerializedName("DeptID") val deptID: String,
	@SerializedName("DeptName") val deptName: String
)
