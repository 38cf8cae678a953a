/*
 * Serves three project pages, each bound to the project id given at construction. getItem creates
 * a fresh fragment on every call rather than caching one, so when the pager drops pages after a
 * data-set change it builds new ones for the same id. Titles are looked up from resources once
 * when the adapter is made.
 */
package com.evsavik.apple.evsavik_mis.adapters

import android.content.Context
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import com.evsavik.apple.evsavik_mis.R
import com.evsavik.apple.evsavik_mis.senses.project.ProjectInfoFragment
import com.evsavik.apple.evsavik_mis.senses.project.ProjectMeetingFragment
import com.evsavik.apple.evsavik_mis.senses.project.ProjectWorkFragment

class ProjectsPageViewAdapter(fragmentManager: FragmentManager, context: Context, val projId: String): FragmentStatePagerAdapter(fragmentManager) {

    val projectInfo = context.resources.getString(R.string.project_info)
    val workProgress = context.resources.getString(R.string.work_progress)
    val projectMeeting = context.resources.getString(R.string.project_meeting)

    /**
     * Position 2 and anything above it produce the meeting page, whereas getPageTitle returns null
     * past 2.
     */
    override fun getItem(position: Int): Fragment {
        return when (position) {
            0 -> ProjectInfoFragment().setProjectId(projId)
            1 -> ProjectWorkFragment().setProjectId(projId)
            else -> ProjectMeetingFragment().setProjectId(projId)

        }
    }

    override fun getPageTitle(position: Int): CharSequence? {
        return when (position) {
            0 -> projectInfo
            1 -> workProgress
            2 -> projectMeeting
            else -> null
        }
    }

    override fun getCount(): Int { return 3 }

    // Pages are always rebuilt when the data set changes
    override fun getItemPosition(`object`: Any): Int { return POSITION_NONE }
}
