package com.evsavik.apple.evsavik_mis.model.data.evsavik

/**
 * Every field is a non-null String, including dates, times, counts and flags such as IsFinish and
 * SecretLevel, so any parsing or comparison must happen at the use site. Data-class equality and
 * copy() cover all fields, and MeetingContext is the only var, so it is the one field that can
 * change in place after construction.
 */
data class MeetingRecord (
    val SaveStatus: String,
    val MRB_RID: String,//會議紀錄表單唯一值
    var MeetingContext: String,
    val FileURL: String,
    val AttFileName_Ori: String,
    val AttFileName: String,
    val LastModifyDate: String,
    val MRB_ID: String,//申請單id
    val MultiRoom_Booking: String,
    val MR_ID: String,
    val MeetingPurpose_NO: String,
    val MeetingPurpose: String,
    val Lasttime_ID: String,
    val BookingDate: String,
    val StartDate: String,
    val StartTime: String,
    val EndDate: String,
    val EndTime: String,
    val BookingOwner_Account: String,
    val BookingOwner_Name: String,
    val BookingOwner_Company: String,
    val Meeting_Chairman_Account: String,
    val Meeting_Chairman_Name: String,
    val Meeting_Chairman_Company: String,
    val Meeting_Recorder_Account: String,
    val Meeting_Recorder_Name: String,
    val Meeting_Recorder_Company: String,
    val Conferee: String,
    val Temporary_Conferee: String,
    val Conferee_Outside: String,
    val Conferee_Absent: String,
    val Meeting_Subject: String,
    val SendMeetingNotice_Times: String,
    val SendMeetingNotice_Date: String,
    val SendRecordNotice_Times: String,
    val SendRecordNotice_Date: String,
    val SendFinishNotice_Times: String,
    val SendFinishNotice_Date: String,
    val IsFinish: String,
    val CreatedDate: String,
    val CreatedBy: String,
    val ModifiedDate: String,
    val ModifiedBy: String,
    val uid: String,
    val Meeting_Cancel: String,
    val CancelReason: String,
    val Meeting_Type: String,
    val Proj_ID: String,
    val Proj_NO: String,
    val Proj_Name: String,
    val SecretLevel: String)
