package com.evsavik.apple.evsavik_mis

import android.widget.Spinner
import androidx.viewpager.widget.ViewPager
import com.evsavik.apple.evsavik_mis.extension.JI_ID
import com.evsavik.apple.evsavik_mis.extension.PROJECT_ID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class WorkListsJobsTest : AreaJobsTest() {

    @Test
    fun myWorkList_statusFilter() {
        val main = login()
        // Renames job 1 with quotes (%22) and a space (%20) in the URL, so the list is expected to
        // show them unescaped.
        post("Job/SaveJob?JI_ID=1&Proj_ID=1&Item_Name=登入畫面設計%20%22v2%22&Response_Account=amy&Response_Company=YD&PrelimDate_S=2026/12/01&PrelimDate_E=2027/01/15")
        tab(main, R.id.task_icon)
        waitText(main, "登入畫面設計 \"v2\""); settled() // quotes in a name reach the list as JSON escapes
        // Position 2 of the status filter must show 資料轉換 and hide job 1.
        main.findViewById<Spinner>(R.id.my_progress_spinner).setSelection(2)
        waitText(main, "資料轉換")
        assertTrue(screenTexts(main).none { "登入畫面設計" in it })
    }

    @Test
    fun workIManage_byStatus_opensWorkAndProject() {
        val main = login()
        tab(main, R.id.task_icon)
        main.findViewById<ViewPager>(R.id.task_viewpager).currentItem = 1
        waitText(main, "API串接"); settled()
        main.findViewById<Spinner>(R.id.my_management_spinner).setSelection(2)
        waitText(main, "客戶拜訪紀錄")
        assertTrue(screenTexts(main).none { "API串接" in it })
        clickRow(main, "舊系統移轉")
        // The rows are checked by their next intent: the project row carries PROJECT_ID 3 and the
        // work row carries JI_ID 5.
        assertEquals("3", next(main).getStringExtra(PROJECT_ID))
        clickRow(main, "客戶拜訪紀錄")
        assertEquals("5", next(main).getStringExtra(JI_ID))
    }
}
