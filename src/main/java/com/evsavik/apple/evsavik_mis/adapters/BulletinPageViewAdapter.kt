/*
 * Backs a two-page pager. Page 0 shows the latest bulletin, and every other position shows a
 * previous-bulletin page. Both titles are read from string resources once, when the adapter is
 * built.
 */
package com.evsavik.apple.evsavik_mis.adapters

import android.content.Context

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

import com.evsavik.apple.evsavik_mis.R
import com.evsavik.apple.evsavik_mis.senses.more.bulletin.LastestBulletinFragment
import com.evsavik.apple.evsavik_mis.senses.more.bulletin.PreviousBulletinFragment

class BulletinPageViewAdapter(fragmentManager : FragmentManager, context: Context) : FragmentStatePagerAdapter(fragmentManager) {

    /**
     * Holds the most recent PreviousBulletinFragment made by getItem. It stays unset until the
     * pager asks for a position other than 0, so reading it earlier throws.
     */
    lateinit var _previousFragment : PreviousBulletinFragment
    val latest = context.resources.getString(
        R.string.lastest_bulletin)
    val previouse = context.resources.getString(
        R.string.previouse_bulletin)

    override fun getItem(position: Int): Fragment {
        return when(position){
            0 -> {
                LastestBulletinFragment()
            }
            else -> {
                // Each call builds a new fragment and replaces the stored reference with it.
                _previousFragment = PreviousBulletinFragment()
                _previousFragment
            }
        }
    }

    override fun getCount(): Int {
        return 2
    }

    override fun getPageTitle(position: Int): CharSequence? {
        return when (position) {
            0 -> {
                latest
            }
            1 -> {
                previouse
            }
            else -> {
                null
            }
        }
    }

}
