/*
 * The Notice tab: task, meeting, waiting-for-approval and other notices in a tabbed pager. It
 * listens for the pages' changes and keeps the bottom bar's badge (index 2) on while any notice
 * list or form waiting for approval holds something.
 */
package com.evsavik.apple.evsavik_mis.senses.main

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.google.android.material.tabs.TabLayout
import com.evsavik.apple.evsavik_mis.Brook._apiClass
import com.evsavik.apple.evsavik_mis.R
import com.evsavik.apple.evsavik_mis.adapters.NoticePageViewAdapter
import com.evsavik.apple.evsavik_mis.api.YAMANIAPI
import com.evsavik.apple.evsavik_mis.senses.notice.fragment.TaskNoticeFragment
import com.evsavik.apple.evsavik_mis.senses.notice.fragment.WaitForApproveNoticeFragment
import kotlinx.android.synthetic.main.fragment_notice.view.*
import org.json.JSONArray

/**
 * The child pages call back through the two listener interfaces when their lists change, and both
 * callbacks recount the badge.
 */
class NoticeFragment : Fragment(), TaskNoticeFragment.TaskNoticeListener,
    WaitForApproveNoticeFragment.WaitApprovalNoticeListener {

    /**
     * Assigned in onViewCreated; the tab listener reads it only after that.
     */
    private lateinit var _noticePageViewAdapter: NoticePageViewAdapter

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_notice, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        _noticePageViewAdapter = NoticePageViewAdapter(childFragmentManager, requireContext(), this)
        _noticePageViewAdapter.create()
        view.notice_viewpager.adapter = _noticePageViewAdapter
        view.notice_tabbar.setupWithViewPager(view.notice_viewpager)
        view.notice_tabbar.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabReselected(tab: TabLayout.Tab?) {}
            override fun onTabUnselected(tab: TabLayout.Tab?) {}
            override fun onTabSelected(tab: TabLayout.Tab?) {
                // Each tab position refetches its own page's list; reselecting a tab does nothing,
                // and a null tab throws.
                when (tab!!.position) {
                    0 -> _noticePageViewAdapter._taskFragment.fetchTaskNotice()
                    1 -> _noticePageViewAdapter._meetingFragment.fetchMeetingNotice()
                    2 -> _noticePageViewAdapter._waitForApproveFragment.fetchWaitForApproveNotice()
                    3 -> _noticePageViewAdapter._otherFragment.fetchOtherNotice()
                }
            }
        })
    }

    override fun onResume() {
        super.onResume()
        // Recounting on every resume lets the badge follow changes made on other screens.
        fetchUnreadNotice()
    }

    override fun noticeTrigger() = fetchUnreadNotice()

    override fun approvalNoticeTrigger() = fetchUnreadNotice()

    /**
     * Counts what the four notice lists hold; the badge shows while the count is above zero.
     */
    fun fetchUnreadNotice() {
        // The badge only needs to know whether the total is above zero, so each list's length is
        // simply added up.
        val urls = listOf(
            "$YAMANIAPI/api/Notification/GetNotifyList_Job?StartRowIndex=1&EndRowIndex=50&returnJSON=true",
            "$YAMANIAPI/api/Notification/GetNotifyList_Meeting?StartRowIndex=1&EndRowIndex=50&returnJSON=true",
            "$YAMANIAPI/api/Notification/GetNotifyList_Others?returnJSON=true",
            "$YAMANIAPI/api/Form/GetFormUnSignData?StartRowIndex=1&EndRowIndex=20&returnJSON=true")
        // These counters are shared by the four response callbacks and start from zero on each
        // call.
        var answered = 0
        var unread = 0
        // A body that does not start with "[" adds nothing but still counts as an answer, e.g.
        // lists of 0, 3, 0 and 0 give a badge.
        urls.forEach { url ->
            _apiClass.get(url, { body ->
                if (body.startsWith("[")) unread += JSONArray(body).length()
                // Only the fourth answer updates the badge, so a request whose callback never runs
                // leaves the badge unchanged; a host other than MainActivity gets no badge.
                if (++answered == urls.size) (activity as? MainActivity)?.let {
                    // Removed first so that a total of zero clears the badge.
                    it.removeBadge(2)
                    if (unread > 0) it.addBadge(2)
                }
            }, null)
        }
    }
}
