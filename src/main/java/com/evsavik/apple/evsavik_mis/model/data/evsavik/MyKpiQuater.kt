package com.evsavik.apple.evsavik_mis.model.data.evsavik

/**
 * No defaults here, so every field must be supplied at construction; not Parcelable.
 */
data class MyKpiQuater(
                val Item:String,
                val Score:String,
                val Rate:String
                       )
