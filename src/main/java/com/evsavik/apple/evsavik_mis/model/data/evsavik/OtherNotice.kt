package com.evsavik.apple.evsavik_mis.model.data.evsavik

/**
 * Dates are kept as text here too; CreatedDate is never parsed by this class.
 */
data class OtherNotice(
    val NotifySubject:String,
    val NotifyContext:String,
    val CreatedDate:String,
    val RefID:String,
    val ND_ID:String
)
