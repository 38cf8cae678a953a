/*
 * Supplies a four-page pager with notice fragments and their localized tab titles. Titles are read
 * from resources once at construction, while the four fragments are built by create and then
 * reused on every getItem call. create must run before the pager first asks for an item, or
 * getItem reads lateinit fields that were never set. Pages 0 and 2 get the parent fragment
 * attached through setParent both when built and again each time they are handed out.
 */
package com.evsavik.apple.evsavik_mis.adapters

import android.content.Context
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import com.evsavik.apple.evsavik_mis.R
import com.evsavik.apple.evsavik_mis.senses.notice.fragment.MeetingNoticeFragment
import com.evsavik.apple.evsavik_mis.senses.notice.fragment.OtherNoticeFragment
import com.evsavik.apple.evsavik_mis.senses.notice.fragment.TaskNoticeFragment
import com.evsavik.apple.evsavik_mis.senses.notice.fragment.WaitForApproveNoticeFragment

class NoticePageViewAdapter(fragmentManager: FragmentManager,
                            context: Context,
                            val parent: Fragment
): FragmentStatePagerAdapter(fragmentManager) {

    /**
     * Tab titles are resolved once here, so they reflect the resources of the context passed at
     * construction.
     */
    val taskNotice = context.resources.getString(R.string.task_notice)
    val meetingNotice = context.resources.getString(R.string.meeting_notice)
    val waitForApprove = context.resources.getString(R.string.wait_for_approve_notice)
    val otherNotice = context.resources.getString(R.string.other_notice)


    lateinit var _taskFragment: TaskNoticeFragment
    lateinit var _meetingFragment: MeetingNoticeFragment
    lateinit var _waitForApproveFragment: WaitForApproveNoticeFragment
    lateinit var _otherFragment: OtherNoticeFragment

    /**
     * Builds one fragment per page; calling it again replaces all four instances held by the
     * adapter.
     */
    fun create(){
        _taskFragment               = TaskNoticeFragment().setParent(parent)
        _meetingFragment            = MeetingNoticeFragment()
        _waitForApproveFragment     = WaitForApproveNoticeFragment().setParent(parent)
        _otherFragment              = OtherNoticeFragment()
    }

    override fun getItem(position: Int): Fragment {
        // Positions 0 to 2 map to fixed pages, and any other position, including 3, falls through
        // to the other-notice fragment.
        return when (position) {
            0 -> _taskFragment.setParent(parent)
            1 -> _meetingFragment
            2 -> _waitForApproveFragment.setParent(parent)
            else -> _otherFragment
        }
    }

    override fun getPageTitle(position: Int): CharSequence? {
        return when (position) {
            0 -> taskNotice
            1 -> meetingNotice
            2 -> waitForApprove
            3 -> otherNotice
            else -> null
        }
    }

    override fun getCount(): Int { return 4 }
}
