/*
 * Maps one attached file's JSON entry, with its URL, stored name and original name, onto Kotlin
 * properties through Gson.
 */
package com.evsavik.apple.evsavik_mis.model.data.evsavik

import com.google.gson.annotations.SerializedName

data class FileList(val JF_ID:String, @SerializedName("FileURL") val fileURL:String, @SerializedName("FileName") val fileName: String, @SerializedName("FileName_Ori") val fileName_Ori:String)
