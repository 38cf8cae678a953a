/*
 * Plain holder of three Strings, with equality and copying generated by the data class.
 */
package com.evsavik.apple.evsavik_mis.model.data.evsavik

data class FormType(
        val WT_Type: String,
        val WT_NO: String,
        val WT_Name_TC: String

)
