package com.evsavik.apple.evsavik_mis.model.data.evsavik

import java.io.Serializable

//登入使用者
data class LoginUser(
	val Comp: String = "",
	val TalkID: String = "",
	val Token: String = "",
	var User_Name: String = ""
) : Serializable
