/*
 * Drives a pager whose pages and titles follow the declaration order of MyJobEnums, so the page
 * count equals the number of enum constants. The three fragments are created with the adapter, and
 * getItem returns the same instances on every call. setBundle marks a shared Bundle with
 * CANCEL_PROJECT, which the management fragment receives as its arguments whenever getItem hands
 * it out.
 */
package com.evsavik.apple.evsavik_mis.adapters

import android.content.Context
import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import com.evsavik.apple.evsavik_mis.enums.MyJobEnums
import com.evsavik.apple.evsavik_mis.extension.CANCEL_PROJECT
import com.evsavik.apple.evsavik_mis.senses.work.fragments.MyKPIFragment
import com.evsavik.apple.evsavik_mis.senses.work.fragments.MyManagementFragment
import com.evsavik.apple.evsavik_mis.senses.work.fragments.MyProgressFragment

class TaskPageViewAdapter(fragmentManager: FragmentManager,
                          val context: Context
): FragmentStatePagerAdapter(fragmentManager) {

    private val bundle = Bundle()
    var _myProgress         = MyProgressFragment()
    var _myManagement       = MyManagementFragment()
    var _myKPIFragment      = MyKPIFragment()

    override fun getItem(position: Int): Fragment {
        return when {
            // Progress gets a reference back to this adapter, and any position matching neither
            // Progress nor Management yields the KPI fragment.
            position == MyJobEnums.Progress.ordinal -> {
                _myProgress.taskPageViewAdapter = this
                _myProgress
            }
            position == MyJobEnums.Management.ordinal  -> {
                _myManagement.setArguments(bundle)
                _myManagement
            }
            else -> _myKPIFragment
        }
    }

    fun setBundle(){
        // The flag is only ever set to true here, and nothing in this class clears it.
        bundle.putBoolean(CANCEL_PROJECT, true)
    }

    override fun getCount(): Int {
        return MyJobEnums.values().size
    }
    override fun getPageTitle(position: Int): CharSequence? {
        // position must lie within 0 until getCount, since it indexes the enum array directly.
        val titleId: Int = MyJobEnums.values()[position].titleId
        return context.resources.getString(titleId)
    }



}
