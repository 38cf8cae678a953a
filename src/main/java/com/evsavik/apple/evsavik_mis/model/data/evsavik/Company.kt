/*
 * Holds one non-nullable string, co_ename0, which has no default.
 */
package com.evsavik.apple.evsavik_mis.model.data.evsavik

data class Company(
        val co_ename0 : String
)
