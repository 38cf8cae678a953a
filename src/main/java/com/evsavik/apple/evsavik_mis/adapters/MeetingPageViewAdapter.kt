/*
 * Backs a two-page pager for the user's meetings and bookings, with titles from string resources.
 */
package com.evsavik.apple.evsavik_mis.adapters

import android.content.Context

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

import com.evsavik.apple.evsavik_mis.R
import com.evsavik.apple.evsavik_mis.senses.meeting.fragments.MyBookingFragment
import com.evsavik.apple.evsavik_mis.senses.meeting.fragments.MyMeetingFragment

class MeetingPageViewAdapter(fragmentManager : FragmentManager, context: Context) : FragmentStatePagerAdapter(fragmentManager) {

    val myMeeting = context.resources.getString(
        R.string.my_meeting)
    val myBooking = context.resources.getString(
        R.string.my_booking)
    /**
     * Both fragments are made once per adapter and handed back on every getItem call, so the pager
     * gets the same instance for a position each time it asks.
     */
    val _myMeetingFragment =
        MyMeetingFragment()
    val _myBookingFragment=
        MyBookingFragment()


    override fun getItem(position: Int): Fragment {
        return when(position){
            0 -> _myMeetingFragment
            else -> _myBookingFragment
        }
    }

    override fun getCount(): Int {
        return 2
    }

    /**
     * Titles exist for positions 0 and 1 only.
     */
    override fun getPageTitle(position: Int): CharSequence? {
        return when(position){
            0 -> myMeeting
            1 -> myBooking
            else -> null
        }
    }
}
