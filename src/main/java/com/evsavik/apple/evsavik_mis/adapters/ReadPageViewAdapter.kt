/*
 * Shows two tabs, one listing users who have read a message and one listing users who have not yet
 * read it. Each tab title carries its list's size and is rebuilt on every getPageTitle call from
 * the lists' current sizes.
 */
package com.evsavik.apple.evsavik_mis.adapters

import android.content.Context
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentStatePagerAdapter
import com.evsavik.apple.evsavik_mis.R
import com.evsavik.apple.evsavik_mis.model.data.eric.EricUser
import com.evsavik.apple.evsavik_mis.senses.BasicActivity
import com.evsavik.apple.evsavik_mis.senses.chat.ReadListFragment

class ReadPageViewAdapter(
    val activity: BasicActivity,
    private val readList: List<EricUser>,
    private val readYetList: List<EricUser>
): FragmentStatePagerAdapter(activity.supportFragmentManager) {

    override fun getPageTitle(position: Int): CharSequence? {
        return when (position) {
            // For example, three read users give the read label followed by "(3)".
            0 -> activity.resources.getString(R.string.message_read) + getCountToTitle(readList.size)
            1 -> activity.resources.getString(R.string.message_read_yet) + getCountToTitle(readYetList.size)
            else -> ""
        }
    }

    override fun getItem(position: Int): Fragment {
        // Any other position gets a ReadListFragment with no data set, matching the empty title
        // getPageTitle gives there.
        return  when (position) {
            0 -> ReadListFragment().setData(activity as Context, readList)
            1 -> ReadListFragment().setData(activity as Context, readYetList)
            else -> ReadListFragment()
        }
    }

    private fun getCountToTitle(count: Int): String { return "($count)" }

    override fun getCount(): Int { return 2 }
}
