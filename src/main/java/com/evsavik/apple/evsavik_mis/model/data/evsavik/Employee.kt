/*
 * Describes one employee record parsed from JSON by Gson, and is Serializable so it can pass
 * through Java serialization.
 */
package com.evsavik.apple.evsavik_mis.model.data.evsavik

import com.google.gson.annotations.SerializedName

import java.io.Serializable

/**
 * Only three properties name their JSON keys; the rest match their property names under Gson's
 * default naming. Every field defaults to an empty string, and user_ename is the only mutable one.
 */
data class Employee(@SerializedName("User_Account") val user_Account:String="",
                    val user_mail:String="",
                    val user_name:String="",
                    var user_ename :String = "",
                    val user_dept_name1:String = "",
                    val user_dept_name2:String = "",
                    val user_ext:String = "",
                    @SerializedName("User_HRNO") val user_HRNO: String = "",
                    @SerializedName("EmpPic") val empPic:String ="") : Serializable
