/*
 * Holds a user id, name and access token, each defaulting to empty.
 */
package com.evsavik.apple.evsavik_mis.model.data.eric

data class EricAuth(
    val user_id : String = "",
    val name : String = "",
    val access_token: String = "" )
