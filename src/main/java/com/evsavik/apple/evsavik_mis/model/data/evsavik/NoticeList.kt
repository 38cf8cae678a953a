package com.evsavik.apple.evsavik_mis.model.data.evsavik

/**
 * Every field is a non-null String, dates included, so values arrive as text and callers must
 * parse dates themselves; a missing field in incoming data cannot be represented as null here.
 */
data class NoticeList(val JobType:String,
                      val Proj_Name:String,
                      val Item_Name:String,
                      val DateS_Prelim:String,
                      val DateE_Prelim:String,
                      val RecordDate:String,
                      val CreatedBy:String,
                      val CreatedCompany:String,
                      val NotifySubject:String,
                      val NotifyContext:String,
                      val RefID: String,
                      val EmpImg: String,
                      val ND_ID: String,
                      val NotifyItem_Detail:String)
