/*
 * Feeds a pager one HistoryYearContentFragment per entry in a fixed list of five years, and titles
 * each page with its year as text; the page count and the title branches both assume exactly five
 * entries.
 */
package com.evsavik.apple.evsavik_mis.adapters

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

import com.evsavik.apple.evsavik_mis.senses.more.blog.HistoryYearContentFragment

class BlogPageviewAdapter(fragmentManager: FragmentManager) : FragmentStatePagerAdapter(fragmentManager) {

    private val years = listOf(
        2015, 2016, 2017, 2018, 2019
    )

    override fun getItem(position: Int): Fragment {
        return HistoryYearContentFragment.newInstance(years[position])
    }

    override fun getCount(): Int {
        return 5
    }

    /**
     * Positions outside 0 to 4 get a null title.
     */
    override fun getPageTitle(position: Int): CharSequence? {
        when(position){
            0 -> return years[0].toString()
            1 -> return years[1].toString()
            2 -> return years[2].toString()
            3 -> return years[3].toString()
            4 -> return years[4].toString()
        }
        return null
    }
}
