package com.evsavik.apple.evsavik_mis.model.data.evsavik

/**
 * Score and Rate stay strings; callers parse them before any arithmetic or comparison.
 */
data class AllDeptKpiQuater(
    val Item: String,
    val Score: String,
    val Rate: String,
)
