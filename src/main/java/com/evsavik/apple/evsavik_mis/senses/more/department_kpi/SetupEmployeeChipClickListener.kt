package com.evsavik.apple.evsavik_mis.senses.more.department_kpi

import android.view.View

import com.evsavik.apple.evsavik_mis.Brook.get_companyList

/**
 * Opens the company popup on click only when get_companyList is non-empty; otherwise it asks the
 * activity to fetch companies, so a tap with an empty list shows nothing.
 */
internal class SetupEmployeeChipClickListener(val activity: DeptKpiManageActivity) : View.OnClickListener
{
    override fun onClick(v: View) {
        //未取得目錄的結構前，就不能顯現下拉式選單
        if (get_companyList().size == 0 )
        {
            activity.fetchCompany()
        }
        else
        {
            activity.runOnUiThread(SetupEmployeeChipRunnable(this))
        }
    }
}
