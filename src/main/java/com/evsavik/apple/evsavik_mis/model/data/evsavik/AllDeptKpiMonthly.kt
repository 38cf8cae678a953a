/*
 * Gson maps the JSON keys BelongMonth and Total onto string fields, without conversion.
 */
package com.evsavik.apple.evsavik_mis.model.data.evsavik

import com.google.gson.annotations.SerializedName

data class AllDeptKpiMonthly(
    @SerializedName("BelongMonth") val belongMonth: String,
    val Total: String
)
