package com.evsavik.apple.evsavik_mis.model.data.evsavik

import com.evsavik.apple.evsavik_mis.model.data.eric.TransferChatContent
import java.io.Serializable

/**
 * Every field defaults to an empty string, so an instance can be built without arguments;
 * Serializable lets it travel inside a Bundle or Intent.
 */
data class EvsavikEmployeeWithQB(
    val company: String = "",
    val User_Account: String = "",
    val User_Name: String = "",
    val User_EName: String = "",
    val QuickBlox_ID: String = "",
    val EmpPic: String = "") : Serializable, TransferChatContent
