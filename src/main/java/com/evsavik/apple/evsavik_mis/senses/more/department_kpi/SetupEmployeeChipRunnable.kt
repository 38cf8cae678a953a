package com.evsavik.apple.evsavik_mis.senses.more.department_kpi

import com.evsavik.apple.evsavik_mis.Brook.get_companyList

/**
 * Rebuilds the activity's companyPopupMenu from get_companyList, clearing old entries first so
 * repeated runs don't duplicate them, then shows it; it is posted to the UI thread by the click
 * listener.
 */
internal class SetupEmployeeChipRunnable(private val listener: SetupEmployeeChipClickListener) : Runnable {
    override fun run() {
        listener.activity.companyPopupMenu.menu.clear()

        get_companyList().forEach{
            listener.activity.companyPopupMenu.menu.add(it)
        }

        listener.activity.companyPopupMenu.show()
    }

}
