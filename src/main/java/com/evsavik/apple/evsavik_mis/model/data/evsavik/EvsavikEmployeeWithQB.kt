/*
 * Holds one employee's account, names, chat identifier and picture as Gson reads them from JSON,
 * and can be Java-serialized or used as TransferChatContent.
 */
package com.evsavik.apple.evsavik_mis.model.data.evsavik

import com.google.gson.annotations.SerializedName

import com.evsavik.apple.evsavik_mis.model.data.eric.TransferChatContent
import java.io.Serializable

/**
 * Every parameter defaults to an empty string, so a missing JSON key stays empty rather than null;
 * User_EName, unannotated, needs that exact key.
 */
data class EvsavikEmployeeWithQB(
    val company: String = "",
    @SerializedName("User_Account") val user_Account: String = "",
    @SerializedName("User_Name") val user_Name: String = "",
    val User_EName: String = "",
    @SerializedName("QuickBlox_ID") val quickBlox_ID: String = "",
    @SerializedName("EmpPic") val empPic: String = "") : Serializable, TransferChatContent
