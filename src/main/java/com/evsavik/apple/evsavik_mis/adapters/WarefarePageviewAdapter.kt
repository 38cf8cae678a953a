/*
 * Provides a two-tab pager for the inner and outer discount pages, with tab titles read from
 * resources when the adapter is built.
 */
package com.evsavik.apple.evsavik_mis.adapters

import android.content.Context
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import com.evsavik.apple.evsavik_mis.R
import com.evsavik.apple.evsavik_mis.senses.more.staff_discount.InnerDiscountFragment
import com.evsavik.apple.evsavik_mis.senses.more.staff_discount.OutterDiscountFragment

class WarefarePageviewAdapter(fragmentManager: FragmentManager,
                              context: Context
): FragmentStatePagerAdapter(fragmentManager) {

    val inner = context.resources.getString(R.string.inner_discount)
    val outter = context.resources.getString(R.string.outter_discount)



    override fun getItem(position: Int): Fragment {

        // A new fragment is created on every call, with position 0 giving the inner page and every
        // other position the outer one.
        return when (position) {
            0 -> InnerDiscountFragment()
            else -> OutterDiscountFragment()

        }
    }

    override fun getPageTitle(position: Int): CharSequence? {
        return when(position){
            0 -> inner
            1 -> outter
            else -> null
        }
    }

    override fun getCount(): Int {
        return 2
    }
}
