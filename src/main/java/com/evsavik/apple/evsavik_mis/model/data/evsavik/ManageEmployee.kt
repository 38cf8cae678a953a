/*
 * Gson fills this immutable record from a JSON object with User_Account, User_Name and EmpPic
 * keys.
 */
package com.evsavik.apple.evsavik_mis.model.data.evsavik

import com.google.gson.annotations.SerializedName

data class ManageEmployee(
    @SerializedName("User_Account") val user_Account: String,
    @SerializedName("User_Name") val user_Name: String,
    @SerializedName("EmpPic") val empPic: String
)
