package com.evsavik.apple.evsavik_mis.model.data.evsavik

/**
 * Holds two department levels as ID/name pairs; every field is a non-null String, so absent values
 * must arrive as text.
 */
data class ManageDept (
    val User_Dept_ID2: String,
    val User_Dept_Name2: String,

    val User_Dept_ID3: String,
    val User_Dept_Name3: String
)
