/*
 * The Meeting tab: two pages in a tabbed pager, my meetings and my bookings. Selecting a tab or
 * init() reloads that page; an intent routed here with FROM_BOOKING_MEETING (after a booking is
 * saved) opens the booking page once.
 */
package com.evsavik.apple.evsavik_mis.senses.main

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.google.android.material.tabs.TabLayout
import com.evsavik.apple.evsavik_mis.R
import com.evsavik.apple.evsavik_mis.adapters.MeetingPageViewAdapter
import com.evsavik.apple.evsavik_mis.extension.FROM_BOOKING_MEETING
import kotlinx.android.synthetic.main.fragment_meeting.view.*

class MeetingFragment : Fragment() {

    private var _position: Int = 0
    private var _meetingPageViewAdapter: MeetingPageViewAdapter? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_meeting, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        _meetingPageViewAdapter = MeetingPageViewAdapter(childFragmentManager, requireContext())
        view.meeting_viewpager.adapter = _meetingPageViewAdapter
        view.meeting_tabbar.setupWithViewPager(view.meeting_viewpager)
        view.meeting_tabbar.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabReselected(tab: TabLayout.Tab?) {}
            override fun onTabUnselected(tab: TabLayout.Tab?) {}
            override fun onTabSelected(tab: TabLayout.Tab?) {
                _position = tab!!.position
                init()
            }
        })
    }

    override fun onResume() {
        super.onResume()
        arguments?.apply {
            if (getBoolean(FROM_BOOKING_MEETING, false)) {
                requireView().meeting_viewpager.currentItem = 1
                init()
                remove(FROM_BOOKING_MEETING)
            }
        }
    }

    // Reloads the page of the last selected tab, once that page has its view.
    fun init() {
        val adapter = _meetingPageViewAdapter ?: return
        when (_position) {
            0 -> if (adapter._myMeetingFragment.view != null) adapter._myMeetingFragment.fetchMyMeetingData()
            else -> if (adapter._myBookingFragment.view != null) adapter._myBookingFragment.fetchMyBookingData()
        }
    }
}
