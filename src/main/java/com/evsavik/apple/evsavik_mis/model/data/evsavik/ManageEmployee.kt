package com.evsavik.apple.evsavik_mis.model.data.evsavik

/**
 * Every field is a non-null String, including EmpPic; a missing picture must be supplied as some
 * string value.
 */
data class ManageEmployee(
    val User_Account: String,
    val User_Name: String,
    val EmpPic: String
)
