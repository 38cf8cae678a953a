package com.evsavik.apple.evsavik_mis.model.data.evsavik

/**
 * Both fields are required strings; neither has a default value.
 */
data class PurposeModel(
    val PurposeTxt: String,
    val PurposeEn: String,
)
