/*
 * A Gson-mapped meeting record whose JSON keys come from @SerializedName. MRB_ID and MR_Name have
 * no annotation, so their keys are the property names themselves. Being Serializable, a whole
 * record can be put into a Bundle or Intent extra. amIRecorder checks the record against the
 * profile stored in MainActivity.
 */
package com.evsavik.apple.evsavik_mis.model.data.evsavik

import com.evsavik.apple.evsavik_mis.senses.main.MainActivity
import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * One meeting booking as Meeting/GetMeetingData sends it (keys as in MeetingRecord). Dates are
 * yyyy/MM/dd, times HH:mm; meeting_Cancel "0" is an active booking, recordStatus "Temp" or "Save".
 */
data class MeetingData(
    val MRB_ID: String,
    val MR_Name: String,
    @SerializedName("Meeting_Subject") val meeting_Subject: String,
    @SerializedName("MeetingPurpose") val meetingPurpose: String,
    @SerializedName("MeetingPurpose_NO") val meetingPurpose_NO: String,
    @SerializedName("StartDate") val startDate: String,
    @SerializedName("StartTime") val startTime: String,
    @SerializedName("EndTime") val endTime: String,
    @SerializedName("BookingOwner_Account") val bookingOwner_Account: String,
    @SerializedName("Meeting_Chairman_Account") val meeting_Chairman_Account: String,
    @SerializedName("Meeting_Chairman_Name") val meeting_Chairman_Name: String,
    @SerializedName("Meeting_Chairman_Company") val meeting_Chairman_Company: String,
    @SerializedName("Meeting_Recorder_Account") val meeting_Recorder_Account: String,
    @SerializedName("Meeting_Recorder_Name") val meeting_Recorder_Name: String,
    @SerializedName("Meeting_Recorder_Company") val meeting_Recorder_Company: String,
    @SerializedName("Conferee") val conferee: String,
    @SerializedName("Temporary_Conferee") val temporary_Conferee: String,
    @SerializedName("Conferee_Outside") val conferee_Outside: String,
    @SerializedName("Proj_ID") val proj_ID: String,
    @SerializedName("Proj_Name") val proj_Name: String,
    @SerializedName("Meeting_Cancel") val meeting_Cancel: String,
    @SerializedName("CancelReason") val cancelReason: String,
    @SerializedName("RecordStatus") val recordStatus: String,
    @SerializedName("RecordLastModifyDate") val recordLastModifyDate: String,
    @SerializedName("FileURL") val fileURL: String,
    @SerializedName("AttFileName") val attFileName: String,
    @SerializedName("AttFileName_Ori") val attFileName_Ori: String
) : Serializable {
    // Case-sensitive string equality between MainActivity's current user_Account and
    // meeting_Recorder_Account. The profile is read on each call, so the answer follows whichever
    // employee is current at that moment.
    fun amIRecorder() = MainActivity.currentEmployeeProfile.user_Account == meeting_Recorder_Account
}
