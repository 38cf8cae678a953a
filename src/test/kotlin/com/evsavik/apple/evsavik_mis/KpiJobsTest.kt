package com.evsavik.apple.evsavik_mis

import android.app.Activity
import android.widget.Spinner
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.evsavik.apple.evsavik_mis.senses.kpi.KpiMonthReviewActivity
import com.evsavik.apple.evsavik_mis.senses.kpi.KpiMyStageReviewActivity
import org.junit.Assert.assertTrue
import org.junit.Test

class KpiJobsTest : AreaJobsTest() {

    private fun myKpi(): Activity = login().also { main ->
        tab(main, R.id.task_icon)
        main.findViewById<ViewPager>(R.id.task_viewpager).currentItem = 2
        waitText(main, "97.1")
    }

    private fun clickAt(a: Activity, pos: Int) {
        waitUntil(what = "row $pos") { a.findViewById<RecyclerView>(R.id.my_kpi_recycler_view).let { it.childCount > pos } }
        a.findViewById<RecyclerView>(R.id.my_kpi_recycler_view).getChildAt(pos).performClick(); waitUntil { true }
    }

    @Test
    fun myKpi_yearScore_monthsAndQuarters_opensMonthItemsAndGradeBands() {
        val main = myKpi()
        clickAt(main, 1)
        val month = start(next(main))
        assertTrue(month is KpiMonthReviewActivity)
        waitText(month, "準時完成的任務比例"); waitText(month, "問卷平均")
        clickAt(main, 0)
        val stages = start(next(main))
        assertTrue(stages is KpiMyStageReviewActivity)
        waitText(stages, "90 ~ 80")
        main.findViewById<Spinner>(R.id.monthly).setSelection(1)
        waitText(main, "Q2")
    }
}
