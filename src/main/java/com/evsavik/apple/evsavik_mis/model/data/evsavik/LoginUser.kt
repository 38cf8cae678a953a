package com.evsavik.apple.evsavik_mis.model.data.evsavik

import com.google.gson.annotations.SerializedName

import java.io.Serializable

//登入使用者
data class LoginUser(
	@SerializedName("Comp") val comp: String = "",
	val TalkID: String = "",
	@SerializedName("Token") val token: String = "",
	@SerializedName("User_Name") var user_Name: String = ""
) : Serializable
