/*
 * Holds one project row decoded by Gson from keys such as Proj_ID; every field defaults to empty.
 */
package com.evsavik.apple.evsavik_mis.model.data.evsavik

import com.google.gson.annotations.SerializedName

import java.io.Serializable

/**
 * Implementing Serializable lets instances pass through Java object serialization.
 */
data class ProjectList (
    @SerializedName("Proj_ID") val proj_ID: String = "",
    @SerializedName("Proj_NO") val proj_NO: String = "",
    @SerializedName("SecretLevel") val secretLevel: String = "",
    @SerializedName("Proj_Name") val proj_Name: String = "",
): Serializable
