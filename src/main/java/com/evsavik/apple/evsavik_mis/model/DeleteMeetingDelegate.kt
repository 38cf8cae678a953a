/*
 * Declares a single callback that receives a list position and a MeetingList.
 */
package com.evsavik.apple.evsavik_mis.model

import com.evsavik.apple.evsavik_mis.model.data.evsavik.MeetingList

interface DeleteMeetingDelegate {
    fun removeHistoryMeeting(position: Int, meetingList: MeetingList)
}
