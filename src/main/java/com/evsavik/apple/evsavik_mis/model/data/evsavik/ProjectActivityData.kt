package com.evsavik.apple.evsavik_mis.model.data.evsavik

/**
 * All fields are non-null Strings, including both date pairs; equality compares every field, so
 * two records differing only in ImgURL are unequal.
 */
data class ProjectActivityData(
    val DataType: String,
    val RefID: String,
    val Active_Subject: String,
    val CreatedDate: String,
    val CreatedBy: String,

    val ModifiedDate:String,
    val ModifiedBy:String,
     val UID:String,
     val OwnerCompany:String,
    val ImgURL:String,
    val Emp_ImgFile:String
    )
