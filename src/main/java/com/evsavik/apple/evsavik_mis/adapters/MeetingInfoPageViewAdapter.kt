/*
 * Builds the three tabs of one meeting's detail view, passing the same MeetingData into every
 * fragment. The first tab always shows meeting info. The record and assignment tabs pick their
 * fragment from the meeting's recordStatus string, and the record tab also checks whether the
 * current user is the recorder. Titles come from string resources read at construction.
 */
package com.evsavik.apple.evsavik_mis.adapters

import android.content.Context

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

import com.evsavik.apple.evsavik_mis.R
import com.evsavik.apple.evsavik_mis.model.data.evsavik.MeetingData
import com.evsavik.apple.evsavik_mis.senses.meeting.fragments.DraftFragment
import com.evsavik.apple.evsavik_mis.senses.meeting.fragments.JobAssignmentFragment
import com.evsavik.apple.evsavik_mis.senses.meeting.fragments.MeetingInfoFragment
import com.evsavik.apple.evsavik_mis.senses.meeting.fragments.MeetingRecordFragment
import com.evsavik.apple.evsavik_mis.senses.meeting.fragments.MeetingWorkAssignFragment
import com.evsavik.apple.evsavik_mis.senses.meeting.fragments.RecordDetailFragment

class MeetingInfoPageViewAdapter(
    fragmentManager: FragmentManager,
    val meetingData: MeetingData,
    context: Context
) : FragmentStatePagerAdapter(fragmentManager) {
    val meetingInfo = context.resources.getString(
        R.string.meeting_info
    )
    val meetingRecrod = context.resources.getString(
        R.string.meeting_record
    )
    val jobAssignment = context.resources.getString(
        R.string.job_assignment
    )

    override fun getItem(position: Int): Fragment {
        return when (position) {
            0 -> MeetingInfoFragment(meetingData)
            // On the record tab, status "Temp" gives the recorder an editable draft and anyone
            // else a read view. "Save" shows the saved record's details, and any other status
            // falls back to the read view.
            1 -> {
                when (meetingData.recordStatus) {
                    "Temp" -> {
                        if (meetingData.amIRecorder()) {
                            //record
                            DraftFragment(meetingData)
                        } else {
                            //Read
                            MeetingRecordFragment(meetingData)
                        }
                    }
                    "Save" -> RecordDetailFragment(meetingData)
                    else -> MeetingRecordFragment(meetingData)
                }
            }
            else -> {
                // For positions 2 and beyond, a saved record shows the assignments read-only.
                // Every other status, "Temp" included, opens the assignment creation fragment.
                when (meetingData.recordStatus) {
                    "Save" -> {
                        //Read
                        MeetingWorkAssignFragment(meetingData)
                    }
                    else -> {
                        //Create
                        JobAssignmentFragment(meetingData)
                    }
                }
            }
        }
    }

    override fun getCount(): Int {
        return 3
    }

    override fun getPageTitle(position: Int): CharSequence? {
        return when (position) {
            0 -> meetingInfo
            1 -> meetingRecrod
            2 -> jobAssignment
            else -> null
        }
    }
}
