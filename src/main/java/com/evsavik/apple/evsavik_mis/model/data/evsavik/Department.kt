/*
 * Holds two department ID and name pairs that Gson reads from JSON as strings.
 */
package com.evsavik.apple.evsavik_mis.model.data.evsavik

import com.google.gson.annotations.SerializedName

/**
 * The third ID's JSON key starts in lowercase, unlike the other keys.
 */
data class Department(
    @SerializedName("User_Dept_ID2") val user_Dept_ID2 : String,
    @SerializedName("User_Dept_Name2") val user_Dept_Name2 : String,
    @SerializedName("user_dept_ID3") val user_Dept_ID3 : String,
    @SerializedName("User_Dept_Name3") val user_Dept_Name3 : String
)
