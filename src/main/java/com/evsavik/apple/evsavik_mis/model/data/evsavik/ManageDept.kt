/*
 * Holds two department ID and name pairs, suffixed 2 and 3, which Gson fills from the JSON keys
 * named in SerializedName.
 */
package com.evsavik.apple.evsavik_mis.model.data.evsavik

import com.google.gson.annotations.SerializedName

data class ManageDept (
    @SerializedName("User_Dept_ID2") val user_Dept_ID2: String,
    @SerializedName("User_Dept_Name2") val user_Dept_Name2: String,

    @SerializedName("User_Dept_ID3") val user_Dept_ID3: String,
    @SerializedName("User_Dept_Name3") val user_Dept_Name3: String
)
