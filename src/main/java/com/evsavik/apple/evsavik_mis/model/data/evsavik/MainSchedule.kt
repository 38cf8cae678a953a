package com.evsavik.apple.evsavik_mis.model.data.evsavik

//主行程:排程
data class MainSchedule(
	val DateValue: String,
	val Meeting: String,
	val Project: String,
	val Job: String
)
