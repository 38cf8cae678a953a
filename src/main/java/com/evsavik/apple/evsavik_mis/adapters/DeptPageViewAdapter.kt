/*
 * Backs a two-page pager for department work. Page 0 shows projects and any other position shows
 * task items, with both titles read from string resources when the adapter is constructed.
 */
package com.evsavik.apple.evsavik_mis.adapters

import android.content.Context

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

import com.evsavik.apple.evsavik_mis.R
import com.evsavik.apple.evsavik_mis.senses.more.department_work.DeptProjectFragment
import com.evsavik.apple.evsavik_mis.senses.more.department_work.DeptTaskItemFragment

class DeptPageViewAdapter(fragmentManager: FragmentManager, context: Context) : FragmentStatePagerAdapter(fragmentManager) {

    val project = context.resources.getString(
        R.string.project_icon)
    val item = context.resources.getString(
        R.string.dept_item)

    /**
     * A fresh fragment is created on every call.
     */
    override fun getItem(position: Int): Fragment {
        return when(position){
            0 -> DeptProjectFragment()
            else -> DeptTaskItemFragment()
        }
    }

    override fun getCount(): Int {
        return 2
    }

    /**
     * Only 0 and 1 have titles, matching the getCount of 2; other positions return null.
     */
    override fun getPageTitle(position: Int): CharSequence? {
        return when(position){
            0 -> project
            1 -> item
            else -> null
        }
    }


}
