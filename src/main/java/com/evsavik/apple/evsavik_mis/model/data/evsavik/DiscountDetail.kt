package com.evsavik.apple.evsavik_mis.model.data.evsavik

/**
 * DateS and DateE are unparsed strings; every field must be non-null when constructed.
 */
data class DiscountDetail(
   val item_Subject:String,
    val ImgName_Context:String,
    val Context:String,
    val AttachFileName:String,
    val DateS:String,
    val DateE:String,
    val URLPath:String
)
