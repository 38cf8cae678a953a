/*
 * Holds one meeting record as read from JSON with Gson. Each property takes the value of the JSON
 * key named in its @SerializedName annotation; where no annotation is given, it takes the key
 * spelled exactly like the property name. Every value stays a string, including dates, times,
 * notice send counts and the finish and cancel flags, so any parsing or comparing happens in the
 * code that reads them.
 */
package com.evsavik.apple.evsavik_mis.model.data.evsavik

import com.google.gson.annotations.SerializedName

/**
 * Being a data class, equals, hashCode and copy cover every constructor property. meetingContext
 * is the only var, so it alone can be changed in place, and any other change needs copy. Renaming
 * an unannotated property such as MRB_RID or IsFinish changes the JSON key it binds to, while
 * renaming an annotated one does not.
 */
data class MeetingRecord (
    @SerializedName("SaveStatus") val saveStatus: String,
    val MRB_RID: String,//會議紀錄表單唯一值
    @SerializedName("MeetingContext") var meetingContext: String,
    @SerializedName("FileURL") val fileURL: String,
    @SerializedName("AttFileName_Ori") val attFileName_Ori: String,
    @SerializedName("AttFileName") val attFileName: String,
    @SerializedName("LastModifyDate") val lastModifyDate: String,
    val MRB_ID: String,//申請單id
    val MultiRoom_Booking: String,
    val MR_ID: String,
    val MeetingPurpose_NO: String,
    val MeetingPurpose: String,
    val Lasttime_ID: String,
    val BookingDate: String,
    @SerializedName("StartDate") val startDate: String,
    @SerializedName("StartTime") val startTime: String,
    @SerializedName("EndDate") val endDate: String,
    @SerializedName("EndTime") val endTime: String,
    val BookingOwner_Account: String,
    val BookingOwner_Name: String,
    val BookingOwner_Company: String,
    @SerializedName("Meeting_Chairman_Account") val meeting_Chairman_Account: String,
    @SerializedName("Meeting_Chairman_Name") val meeting_Chairman_Name: String,
    @SerializedName("Meeting_Chairman_Company") val meeting_Chairman_Company: String,
    @SerializedName("Meeting_Recorder_Account") val meeting_Recorder_Account: String,
    @SerializedName("Meeting_Recorder_Name") val meeting_Recorder_Name: String,
    @SerializedName("Meeting_Recorder_Company") val meeting_Recorder_Company: String,
    @SerializedName("Conferee") val conferee: String,
    @SerializedName("Temporary_Conferee") val temporary_Conferee: String,
    @SerializedName("Conferee_Outside") val conferee_Outside: String,
    @SerializedName("Conferee_Absent") val conferee_Absent: String,
    @SerializedName("Meeting_Subject") val meeting_Subject: String,
    val SendMeetingNotice_Times: String,
    val SendMeetingNotice_Date: String,
    val SendRecordNotice_Times: String,
    val SendRecordNotice_Date: String,
    val SendFinishNotice_Times: String,
    val SendFinishNotice_Date: String,
    val IsFinish: String,
    @SerializedName("CreatedDate") val createdDate: String,
    @SerializedName("CreatedBy") val createdBy: String,
    @SerializedName("ModifiedDate") val modifiedDate: String,
    val ModifiedBy: String,
    val uid: String,
    val Meeting_Cancel: String,
    val CancelReason: String,
    val Meeting_Type: String,
    @SerializedName("Proj_ID") val proj_ID: String,
    @SerializedName("Proj_NO") val proj_NO: String,
    @SerializedName("Proj_Name") val proj_Name: String,
    @SerializedName("SecretLevel") val secretLevel: String)
