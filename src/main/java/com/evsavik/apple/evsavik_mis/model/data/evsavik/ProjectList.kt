package com.evsavik.apple.evsavik_mis.model.data.evsavik

import java.io.Serializable

/**
 * Every field defaults to an empty string, so a no-argument instance exists; Serializable lets it
 * travel in a Bundle or Intent extra.
 */
data class ProjectList (
    val Proj_ID: String = "",
    val Proj_NO: String = "",
    val SecretLevel: String = "",
    val Proj_Name: String = "",
): Serializable
