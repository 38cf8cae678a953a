package com.evsavik.apple.evsavik_mis.model.data.evsavik

/**
 * Both fields are non-null strings, so numeric totals must be parsed by the caller.
 */
data class AllDeptKpiMonthly(
    val BelongMonth: String,
    val Total: String
)
