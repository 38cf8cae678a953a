package com.evsavik.apple.evsavik_mis.model.data.evsavik

/**
 * No defaults here, so every constructor call must supply all four strings.
 */
data class FileList(val JF_ID:String, val FileURL:String, val FileName: String, val FileName_Ori:String)
