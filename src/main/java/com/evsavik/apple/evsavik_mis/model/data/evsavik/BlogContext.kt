package com.evsavik.apple.evsavik_mis.model.data.evsavik

/**
 * All three fields default to empty, so a text-only entry needs no image values.
 */
data class BlogContext (
    val Context_Text:String = "",
    val Context_ImgURL: String = "",
    val Context_ImgDesc: String = ""
)
