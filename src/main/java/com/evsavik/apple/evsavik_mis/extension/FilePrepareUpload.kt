/*
 * Serializable bundle of an optional file with its filename and url strings.
 */
package com.evsavik.apple.evsavik_mis.extension

import java.io.File
import java.io.Serializable

data class FilePrepareUpload(
    val file: File?,
    val filename: String = "",
    val url : String = ""): Serializable
