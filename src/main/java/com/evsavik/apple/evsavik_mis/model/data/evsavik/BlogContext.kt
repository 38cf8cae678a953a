/*
 * Holds one block of blog content: its text, an image URL and the image's description, filled in
 * by Gson.
 */
package com.evsavik.apple.evsavik_mis.model.data.evsavik

import com.google.gson.annotations.SerializedName

/**
 * Because every field has a default, an absent key leaves an empty string rather than null.
 */
data class BlogContext (
    @SerializedName("Context_Text") val context_Text:String = "",
    @SerializedName("Context_ImgURL") val context_ImgURL: String = "",
    @SerializedName("Context_ImgDesc") val context_ImgDesc: String = ""
)
