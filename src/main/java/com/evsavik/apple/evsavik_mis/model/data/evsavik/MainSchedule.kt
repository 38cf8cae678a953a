package com.evsavik.apple.evsavik_mis.model.data.evsavik

import com.google.gson.annotations.SerializedName

//主行程:排程
data class MainSchedule(
	@SerializedName("DateValue") val dateValue: String,
	@SerializedName("Meeting") val meeting: String,
	@SerializedName("Project") val project: String,
	@SerializedName("Job") val job: String
)
