package com.evsavik.apple.evsavik_mis.model.data.evsavik

/**
 * Names are kept exactly as written, including lowercase user_dept_ID3; no field is nullable.
 */
data class Department(
    val User_Dept_ID2 : String,
    val User_Dept_Name2 : String,
    val user_dept_ID3 : String,
    val User_Dept_Name3 : String
)
