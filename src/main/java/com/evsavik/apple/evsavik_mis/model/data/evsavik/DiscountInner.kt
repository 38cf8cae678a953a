package com.evsavik.apple.evsavik_mis.model.data.evsavik

/**
 * DataItem is a plain string; equals and hashCode compare all three fields.
 */
data class DiscountInner(
    val WF_ID:String,
    val ImgName_Logo:String,
    val DataItem:String
    )
