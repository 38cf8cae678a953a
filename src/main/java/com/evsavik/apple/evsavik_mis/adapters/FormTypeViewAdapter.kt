/*
 * Supplies a three-page pager whose pages are catalog, status and date fragments, each created
 * anew on request. Titles are built from string resources plus a trailing down-triangle marker.
 */
package com.evsavik.apple.evsavik_mis.adapters

import android.content.Context

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

import com.evsavik.apple.evsavik_mis.R
import com.evsavik.apple.evsavik_mis.senses.more.approval.CatalogFragment
import com.evsavik.apple.evsavik_mis.senses.more.approval.DateFragment
import com.evsavik.apple.evsavik_mis.senses.more.approval.StatusFragment

class FormTypeViewAdapter(fragmentManager : FragmentManager, context: Context) : FragmentStatePagerAdapter(fragmentManager) {

    /**
     * This marker is appended after a space to every title.
     */
    private val triangle = "▾"
    val catalog = context.resources.getString(
        R.string.catalog)
    val status = context.resources.getString(
        R.string.status)
    val date = context.resources.getString(
        R.string.date)

    override fun getItem(position: Int): Fragment {
        return when(position){
            0 -> CatalogFragment()
            1 -> StatusFragment()
            else ->DateFragment()

        }
    }

    override fun getCount(): Int {
        return 3
    }

    /**
     * For example, position 1 yields the status string, a space, then the triangle; positions past
     * 2 get null.
     */
    override fun getPageTitle(position: Int): CharSequence? {

        return when(position){
            0 -> catalog + " " + triangle
            1 -> status + " " + triangle
            2 -> date + " " + triangle
            else -> null
        }

    }
}
